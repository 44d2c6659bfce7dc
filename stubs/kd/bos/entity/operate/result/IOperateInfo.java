// Stand-in for the Cosmic platform's IOperateInfo: one message of an operation about one record.
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    Object getPkValue();

    String getMessage();
}
