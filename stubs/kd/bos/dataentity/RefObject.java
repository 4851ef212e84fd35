package kd.bos.dataentity;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public class RefObject<T> {

    private T value;

    /**
     * There is no getValue here, unlike the platform's RefObject.
     */
    public void setValue(T value) {
        this.value = value;
    }
}
