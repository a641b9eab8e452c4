// Stand-in for the host platform: runs an operation on bills of an entity through the plug-ins and validators bound to it.
package kd.bos.servicehelper.operation;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;

public final class OperationServiceHelper {

    /**
     * The project's registration: "entity.operation" to the classes bound to it, comma separated.
     */
    public static final String BINDINGS = "/operation-bindings.properties";

    private static final Log logger = LogFactory.getLog(OperationServiceHelper.class);

    private static final Properties BOUND_CLASSES = loadBindings();

    private static final Map<String, String> OPERATION_NAMES = Map.of("save", "保存", "submit", "提交",
            "audit", "审核", "unaudit", "反审核", "enable", "启用", "disable", "禁用", "delete", "删除");

    /**
     * The field and value that an operation writes on its bills before storing them.
     */
    private static final Map<String, String[]> EFFECTS = Map.of("submit", new String[]{"status", "B"},
            "audit", new String[]{"status", "C"}, "unaudit", new String[]{"status", "A"},
            "enable", new String[]{"enable", "1"}, "disable", new String[]{"enable", "0"});

    private OperationServiceHelper() {
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] bills,
                                                 OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            run(operationKey, entityNumber, bills, option, result);
        } catch (RuntimeException | ReflectiveOperationException exception) {
            logger.error("operation " + entityNumber + "." + operationKey + " failed", exception);
            result.setSuccess(false);
            result.setMessage(exception.getMessage());
        }
        return result;
    }

    private static void run(String operationKey, String entityNumber, DynamicObject[] bills, OperateOption option,
                            OperationResult result) throws ReflectiveOperationException {
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (String className : BOUND_CLASSES.getProperty(entityNumber + "." + operationKey, "").split(",")) {
            if (className.isBlank()) {
                continue;
            }
            Object bound = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            if (bound instanceof AbstractValidator) {
                validatorArgs.addValidator((AbstractValidator) bound);
            } else {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) bound;
                plugIn.initialize(new DynamicObjectType(entityNumber), option, result);
                plugIns.add(plugIn);
            }
        }
        PreparePropertysEventArgs propertysArgs = new PreparePropertysEventArgs(new ArrayList<>());
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(propertysArgs));
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));

        Map<Integer, ExtendedDataEntity> passed = new LinkedHashMap<>();
        for (int i = 0; i < bills.length; i++) {
            passed.put(i, new ExtendedDataEntity(bills[i], i));
        }
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            validator.initialize(passed.values().toArray(new ExtendedDataEntity[0]), operationKey,
                    OPERATION_NAMES.getOrDefault(operationKey, operationKey), option);
            validator.validate();
            boolean fatal = false;
            for (OperateErrorInfo error : validator.getValidateErrors()) {
                result.getAllErrorInfo().add(error);
                result.setSuccess(false);
                passed.remove(error.getBillIndex());
                fatal |= error.getLevel() == ErrorLevel.FatalError;
            }
            if (fatal || passed.isEmpty()) {
                return;
            }
        }

        DynamicObject[] dataEntities = passed.values().stream().map(ExtendedDataEntity::getDataEntity)
                .toArray(DynamicObject[]::new);
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, dataEntities);
        for (AbstractOperationServicePlugIn plugIn : plugIns) {
            plugIn.beforeExecuteOperationTransaction(beforeArgs);
            if (beforeArgs.isCancel()) {
                result.setSuccess(false);
                return;
            }
        }
        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, dataEntities);
        plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
        // Each bill is stored or deleted at once, with no rollback, so an exception partway
        // through leaves the earlier bills changed; the platform runs this step inside the
        // operation's transaction.
        for (DynamicObject dataEntity : dataEntities) {
            if ("delete".equals(operationKey)) {
                ORM.delete(entityNumber, dataEntity.getPkValue());
                continue;
            }
            String[] effect = EFFECTS.get(operationKey);
            if (effect != null) {
                dataEntity.set(effect[0], effect[1]);
            }
            ORM.save(dataEntity);
        }
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, dataEntities);
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
    }

    private static Properties loadBindings() {
        Properties bindings = new Properties();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream(BINDINGS)) {
            bindings.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bindings;
    }
}
