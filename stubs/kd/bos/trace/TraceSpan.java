package kd.bos.trace;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public interface TraceSpan extends AutoCloseable {

    @Override
    void close();
}
