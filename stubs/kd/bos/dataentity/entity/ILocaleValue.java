package kd.bos.dataentity.entity;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public interface ILocaleValue {
}
