package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
