// Stand-in for the host platform: one message of an operation, with its bill and level.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {

    private final int billIndex;

    private final Object pkValue;

    private final ErrorLevel level;

    private final String title;

    private final String message;

    public OperateErrorInfo(int billIndex, Object pkValue, ErrorLevel level, String title, String message) {
        this.billIndex = billIndex;
        this.pkValue = pkValue;
        this.level = level;
        this.title = title;
        this.message = message;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
