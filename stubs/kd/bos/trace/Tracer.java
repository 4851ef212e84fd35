package kd.bos.trace;

/** Stand-in for the platform's tracing: spans do nothing. */
public class Tracer {

    public static TraceSpan create(String type, String name) {
        return () -> { };
    }
}
