package kd.bos.dataentity;

import java.util.Map;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class OperateOptionPrivate extends OperateOption {

    public Map<String, String> getVariables() {
        return variables;
    }
}
