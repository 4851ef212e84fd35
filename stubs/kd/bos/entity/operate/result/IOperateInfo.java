package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** Stand-in for the platform (kd.bos): in-memory, only the members this project calls. */
public interface IOperateInfo {

    String getMessage();

    Object getPkValue();

    ErrorLevel getLevel();
}
