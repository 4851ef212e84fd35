package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

/** Stand-in for the platform (kd.bos): a validator; errors drop their bill, warnings do not. */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operateType;
    private final List<Object[]> messages = new ArrayList<>();

    public abstract void validate();

    /** Set by the operation before validate(). */
    public void initialize(String operateKey, String operateType, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.dataEntities = dataEntities;
        messages.clear();
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    /** The entry whose rows are validated one by one; null validates whole bills. */
    public String getEntityKey() {
        return null;
    }

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new Object[] {dataEntity, message, level});
    }

    /** Each message as {ExtendedDataEntity, String, ErrorLevel}. */
    public List<Object[]> getMessages() {
        return messages;
    }
}
