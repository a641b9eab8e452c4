// Stand-in for the host platform: during an import, tells whether a row changes fields of its stored record.
package kd.sit.sitbp.business.importutil;

import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.ORM;

public class ImportFieldChangedService {

    /**
     * Null unless the option marks an import.
     */
    public static ImportFieldChangedService createInstanceForImport(OperateOption option,
                                                                    ExtendedDataEntity[] dataEntities) {
        return option.tryGetVariableValue("importtag_of_datasource", new RefObject<>()) ? new ImportFieldChangedService() : null;
    }

    /**
     * True when the stored record of the row holds another value in one of the fields.
     */
    public boolean checkFixedFieldChangedWhenImport(ExtendedDataEntity dataEntity, Set<String> fields) {
        DynamicObject row = dataEntity.getDataEntity();
        DynamicObject stored = ORM.load(row.getDataEntityType().getName(), row.getPkValue());
        return stored != null && fields.stream().anyMatch(field -> !Objects.equals(stored.getString(field), row.getString(field)));
    }
}
