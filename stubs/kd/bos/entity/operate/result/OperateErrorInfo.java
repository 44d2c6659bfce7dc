// Stand-in for the Cosmic platform's OperateErrorInfo: an operation's error about the record at an index of its input.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;

    private final String message;

    private final int dataEntityIndex;

    public OperateErrorInfo(Object pkValue, String message, int dataEntityIndex) {
        this.pkValue = pkValue;
        this.message = message;
        this.dataEntityIndex = dataEntityIndex;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }
}
