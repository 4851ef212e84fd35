package kd.bos.servicehelper.workflow;

import java.util.HashSet;
import java.util.Set;

/** Stand-in for the platform's workflow: a bill is in a process only once marked so. */
public class WorkflowServiceHelper {

    private static final Set<String> IN_PROCESS = new HashSet<>();

    public static boolean inProcess(String businessKey) {
        return IN_PROCESS.contains(businessKey);
    }

    public static void markInProcess(String businessKey) {
        IN_PROCESS.add(businessKey);
    }

    public static void clear() {
        IN_PROCESS.clear();
    }
}
