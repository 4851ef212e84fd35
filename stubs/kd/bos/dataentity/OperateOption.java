package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class OperateOption {

    protected final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOptionPrivate();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public boolean tryGetVariableValue(String name, RefObject<String> value) {
        value.setValue(variables.get(name));
        return variables.containsKey(name);
    }
}
