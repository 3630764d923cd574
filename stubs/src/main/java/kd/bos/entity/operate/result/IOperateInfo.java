package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the Cosmic platform's operation message.
 */
public interface IOperateInfo {

    String getMessage();

    ErrorLevel getLevel();

    Object getPkValue();
}
