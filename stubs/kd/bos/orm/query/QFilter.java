/*
 * Evaluates filter conditions in Java against bills held in memory, whereas the platform's QFilter
 * is handed to its ORM to be turned into a database query, so which rows match here follows only
 * the rules coded in this class.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform (kd.bos): a filter condition. Fields are paths through entries and
 * base data; a bill matches when some row on the path does, unless the row is bound (a query
 * row). A filter made by of(text) is parsed from its text (dotted paths, numbers, quoted text,
 * true/false, + and -, ABS, comparisons, and/or, brackets); a bill matches when one row of the
 * entry the text names makes the whole text true.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final String text;
    private final List<Object[]> nested = new ArrayList<>();
    private List<String> tokens;
    private int pos;
    private String entry;
    private Expr expr;

    private interface Expr {
        Object eval(DynamicObject bill, Map<String, DynamicObject> bound);
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.text = null;
    }

    private QFilter(String text) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.text = text;
        this.tokens = new ArrayList<>();
        Matcher m = Pattern.compile("\\s*(>=|<=|!=|<>|[=<>()+\\-]|'[^']*'|[A-Za-z_][\\w.]*|\\d+(\\.\\d+)?)").matcher(text);
        while (m.lookingAt()) {
            tokens.add(m.group(1));
            m.region(m.end(), text.length());
        }
        this.expr = parseOr();
        if (pos < tokens.size() || !text.substring(m.regionStart()).trim().isEmpty()) {
            throw new IllegalArgumentException("无法解析过滤条件：" + text);
        }
    }

    public static QFilter of(String text) {
        return new QFilter(text);
    }

    public QFilter and(QFilter filter) {
        nested.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nested.add(new Object[] {"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    private Expr parseOr() {
        Expr left = parseAnd();
        while (accept("or")) {
            Expr a = left;
            Expr b = parseAnd();
            left = (bill, bound) -> Boolean.TRUE.equals(a.eval(bill, bound)) || Boolean.TRUE.equals(b.eval(bill, bound));
        }
        return left;
    }

    private Expr parseAnd() {
        Expr left = parseCompare();
        while (accept("and")) {
            Expr a = left;
            Expr b = parseCompare();
            left = (bill, bound) -> Boolean.TRUE.equals(a.eval(bill, bound)) && Boolean.TRUE.equals(b.eval(bill, bound));
        }
        return left;
    }

    private Expr parseCompare() {
        Expr a = parseSum();
        String op = pos < tokens.size() && tokens.get(pos).matches("[=<>!]+") ? tokens.get(pos++) : null;
        if (op == null) {
            return a;
        }
        Expr b = parseSum();
        return (bill, bound) -> compare(op, a.eval(bill, bound), b.eval(bill, bound));
    }

    private Expr parseSum() {
        Expr left = parseTerm();
        while (pos < tokens.size() && ("+".equals(tokens.get(pos)) || "-".equals(tokens.get(pos)))) {
            boolean plus = "+".equals(tokens.get(pos++));
            Expr a = left;
            Expr b = parseTerm();
            left = (bill, bound) -> plus ? number(a.eval(bill, bound)).add(number(b.eval(bill, bound)))
                : number(a.eval(bill, bound)).subtract(number(b.eval(bill, bound)));
        }
        return left;
    }

    private Expr parseTerm() {
        if (pos >= tokens.size()) {
            throw new IllegalArgumentException("无法解析过滤条件：" + text);
        }
        String token = tokens.get(pos++);
        if ("(".equals(token) || "abs".equalsIgnoreCase(token) && accept("(")) {
            Expr inner = parseOr();
            if (!accept(")")) {
                throw new IllegalArgumentException("无法解析过滤条件：" + text);
            }
            return "(".equals(token) ? inner : (bill, bound) -> number(inner.eval(bill, bound)).abs();
        }
        if (token.startsWith("'")) {
            String s = token.substring(1, token.length() - 1);
            return (bill, bound) -> s;
        }
        if (Character.isDigit(token.charAt(0))) {
            BigDecimal n = new BigDecimal(token);
            return (bill, bound) -> n;
        }
        if ("true".equalsIgnoreCase(token) || "false".equalsIgnoreCase(token)) {
            Boolean b = Boolean.valueOf(token.toLowerCase());
            return (bill, bound) -> b;
        }
        String[] path = token.split("\\.");
        if (entry == null && path.length > 1) {
            entry = path[0];
        }
        return (bill, bound) -> {
            List<Object> found = values(bill, path, 0, bound);
            return found.isEmpty() ? null : found.get(0);
        };
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && token.equalsIgnoreCase(tokens.get(pos))) {
            pos++;
            return true;
        }
        return false;
    }

    private static BigDecimal number(Object v) {
        v = norm(v);
        return v instanceof BigDecimal ? (BigDecimal) v : "".equals(v) ? BigDecimal.ZERO : new BigDecimal(v.toString().trim());
    }

    /** Whether the bill matches; bound maps an entry name to the row a query row stands on. */
    public boolean test(DynamicObject bill, Map<String, DynamicObject> bound) {
        boolean result = text != null ? matchesText(bill, bound) : matchesSelf(bill, bound);
        for (Object[] part : nested) {
            boolean next = ((QFilter) part[1]).test(bill, bound);
            result = "and".equals(part[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean matchesText(DynamicObject bill, Map<String, DynamicObject> bound) {
        DynamicProperty prop = entry == null ? null : bill.getDynamicObjectType().getProperty(entry);
        if (prop == null || !"entry".equals(prop.getKind()) || bound.containsKey(entry)) {
            return Boolean.TRUE.equals(expr.eval(bill, bound));
        }
        Map<String, DynamicObject> one = new HashMap<>(bound);
        for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
            one.put(entry, row);
            if (Boolean.TRUE.equals(expr.eval(bill, one))) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesSelf(DynamicObject bill, Map<String, DynamicObject> bound) {
        for (Object actual : values(bill, property.split("\\."), 0, bound)) {
            if (compare(cp, actual, value)) {
                return true;
            }
        }
        return false;
    }

    /** The values a path reaches from obj: one per row on the path. */
    public static List<Object> values(DynamicObject obj, String[] path, int i, Map<String, DynamicObject> bound) {
        List<Object> found = new ArrayList<>();
        if (obj == null) {
            return found;
        }
        DynamicProperty prop = obj.getDynamicObjectType().getProperty(path[i]);
        if (prop == null) {
            throw new IllegalArgumentException("实体类型" + obj.getDynamicObjectType().getName() + "中不存在名为" + path[i] + "的属性");
        }
        if (i == path.length - 1) {
            found.add("base".equals(prop.getKind()) ? obj.get(path[i] + "_id") : obj.get(path[i]));
        } else if ("entry".equals(prop.getKind())) {
            Collection<DynamicObject> rows = bound.containsKey(path[i]) ? Arrays.asList(bound.get(path[i])) : obj.getDynamicObjectCollection(path[i]);
            for (DynamicObject row : rows) {
                found.addAll(values(row, path, i + 1, bound));
            }
        } else {
            found.addAll(values(obj.getDynamicObject(path[i]), path, i + 1, bound));
        }
        return found;
    }

    private static boolean compare(String cp, Object actual, Object value) {
        switch (cp) {
            case "=":
                return equal(actual, value);
            case "!=":
            case "<>":
                return !equal(actual, value);
            case "in":
                return in(actual, value);
            case "not in":
                return value != null && !in(actual, value);
            default:
                int c = order(actual, value);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
        }
    }

    private static boolean in(Object actual, Object value) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : value == null ? new ArrayList<>() : Arrays.asList(value);
        for (Object v : values) {
            if (equal(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v == null ? "" : v;
    }

    private static boolean equal(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        a = norm(a);
        b = norm(b);
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        return ((Comparable) a.toString()).compareTo(b.toString());
    }

    @Override
    public String toString() {
        return text != null ? text : property + " " + cp + " " + value;
    }
}
