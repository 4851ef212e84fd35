package kd.bos.dataentity.metadata;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public interface IDataEntityProperty {

    String getName();
}
