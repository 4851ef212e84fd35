package kd.bos.stub.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Stand-in (not the platform): the connected ERP behind the integration gateway, reached through
 * DispatchServiceHelper.invokeBizService("isc", "iscb", "ErpGatewayService", "execute", apiNumber, param).
 * It keeps its own orders. For any apiNumber, every number in param {"data": {"billno": [...]}} must be an
 * order it knows, else it answers {"status":"500","error":"..."} naming the unknown ones and records nothing;
 * otherwise it records the apiNumber against each order and answers {"status":"200"}.
 */
public class ErpGatewayService {

    private static final Map<String, List<String>> ORDERS = new LinkedHashMap<>();

    /** Makes an order known to the ERP (tests). */
    public static synchronized void addOrder(String billno) {
        ORDERS.putIfAbsent(billno, new ArrayList<>());
    }

    /** The apiNumbers received for an order, oldest first (empty for an unknown order). */
    public static synchronized List<String> events(String billno) {
        List<String> events = ORDERS.get(billno);
        return events == null ? Collections.<String>emptyList() : new ArrayList<>(events);
    }

    /** Forgets every order and event. */
    public static synchronized void reset() {
        ORDERS.clear();
    }

    @SuppressWarnings("unchecked")
    public synchronized String execute(String apiNumber, Map<String, Object> param) {
        Object data = param == null ? null : param.get("data");
        Object billnos = data instanceof Map ? ((Map<String, Object>) data).get("billno") : null;
        List<String> numbers = new ArrayList<>();
        if (billnos instanceof Collection) {
            for (Object billno : (Collection<Object>) billnos) {
                numbers.add(String.valueOf(billno));
            }
        } else if (billnos != null) {
            numbers.add(String.valueOf(billnos));
        }
        if (numbers.isEmpty()) {
            return answer("500", apiNumber + ": no data.billno given");
        }
        List<String> unknown = new ArrayList<>();
        for (String number : numbers) {
            if (!ORDERS.containsKey(number) && !unknown.contains(number)) {
                unknown.add(number);
            }
        }
        if (!unknown.isEmpty()) {
            return answer("500", apiNumber + ": unknown order " + String.join(", ", unknown));
        }
        for (String number : numbers) {
            ORDERS.get(number).add(apiNumber);
        }
        return answer("200", null);
    }

    private static String answer(String status, String error) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        if (error != null) {
            answer.put("error", error);
        }
        return SerializationUtils.toJsonString(answer);
    }
}
