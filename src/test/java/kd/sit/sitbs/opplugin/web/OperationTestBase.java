/*
 * Gives operation tests a shared set of helpers. These build and store rows, load them, run an
 * operation through OperationServiceHelper, build options and pull out error messages. The
 * in-memory store is cleared before each test, so a test sees only the rows it or its own
 * @BeforeEach stored.
 */
package kd.sit.sitbs.opplugin.web;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations the way the host does, on a store emptied before each test.
 */
public abstract class OperationTestBase {

    @BeforeEach
    void clearStore() {
        // JUnit runs a superclass @BeforeEach before a subclass's, so the clear happens before any
        // seeding.
        ORM.clear();
    }

    protected static DynamicObject row(String entity, long id, Object... fieldValues) {
        DynamicObject row = new DynamicObject(entity);
        // An id of 0 is left unset, so a later save assigns one. The schedule test reads that id
        // back after saving.
        if (id != 0L) {
            row.set("id", id);
        }
        // The arguments are read as name-value pairs. An odd count fails on the last name with an
        // index error.
        for (int i = 0; i < fieldValues.length; i += 2) {
            row.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return row;
    }

    protected static DynamicObject stored(String entity, long id, Object... fieldValues) {
        DynamicObject row = row(entity, id, fieldValues);
        // The returned row is the same object that was saved, so it can be used as a reference
        // value in other rows.
        ORM.save(row);
        return row;
    }

    protected static DynamicObject load(String entity, long id) {
        return ORM.load(entity, id);
    }

    protected static OperationResult run(String operation, String entity, OperateOption option, DynamicObject... bills) {
        // A null option is replaced by an empty one.
        return OperationServiceHelper.executeOperate(operation, entity, bills, option == null ? OperateOption.create() : option);
    }

    protected static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        // Works like row(): names and values alternate, and every value is text.
        for (int i = 0; i < variables.length; i += 2) {
            option.setVariableValue(variables[i], variables[i + 1]);
        }
        return option;
    }

    protected static List<String> messages(OperationResult result) {
        // Messages come in result order, so tests can compare them as a list.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }
}
