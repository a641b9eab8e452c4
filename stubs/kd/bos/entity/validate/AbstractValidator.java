// Stand-in for the host platform: the base of a validator; it keeps the messages it adds.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;

    private String operateKey;

    private String operationName;

    private OperateOption option;

    private final List<OperateErrorInfo> validateErrors = new ArrayList<>();

    /**
     * Called by the host before validate.
     */
    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, String operationName,
                           OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<OperateErrorInfo> getValidateErrors() {
        return validateErrors;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, operationName, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, operationName, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String title, String message, ErrorLevel level) {
        validateErrors.add(new OperateErrorInfo(dataEntity.getDataEntityIndex(),
                dataEntity.getDataEntity().getPkValue(), level, title, message));
    }
}
