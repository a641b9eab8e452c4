/*
 * Holds one insurance type's item values and, under the same item ids, their rounding rule ids.
 * Both maps keep insertion order. The class has no setters, so the id and name are filled only by
 * field-level deserialization.
 */
package kd.sit.sitbs.business.socinsurance.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 社保标准的一个险种：险种项目的值及其舍入规则
 *
 */
public class StandardInsurDimDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long insurTypeId;

    private String insurTypeName;

    /**
     * 险种项目ID --> 值
     */
    private Map<Long, BigDecimal> itemValues = new LinkedHashMap<>(16);

    /**
     * 险种项目ID --> 舍入规则ID
     */
    private Map<Long, Long> itemRoundTypes = new LinkedHashMap<>(16);

    public Long getInsurTypeId() {
        return insurTypeId;
    }

    public String getInsurTypeName() {
        return insurTypeName;
    }

    /**
     * Returns the live map. Its key set decides which items get a rounding rule and a result row.
     */
    public Map<Long, BigDecimal> getItemValues() {
        return itemValues;
    }

    /**
     * Returns the live map. StandardDimCollService.updateRoundType writes into it, and the save
     * step reads it per item id.
     */
    public Map<Long, Long> getItemRoundTypes() {
        return itemRoundTypes;
    }
}
