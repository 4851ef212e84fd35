package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
