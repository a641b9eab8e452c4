// Stand-in for the host platform: finds the required fields that a row leaves empty.
package kd.sit.sitbp.business.helper.mandatory;

import java.util.List;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRObjectUtils;

public final class MandatoryHelper {

    private MandatoryHelper() {
    }

    /**
     * The empty ones of the fields, joined; empty when all are filled.
     */
    public static StringJoiner checkMandatoryField(DynamicObject dataEntity, List<String> fields) {
        StringJoiner emptyFields = new StringJoiner("、");
        fields.stream().filter(field -> HRObjectUtils.isEmpty(dataEntity.get(field))).forEach(emptyFields::add);
        return emptyFields;
    }
}
