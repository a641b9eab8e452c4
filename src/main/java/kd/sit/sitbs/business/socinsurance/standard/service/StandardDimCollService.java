/*
 * Works on one StandardDimCollDTO in place. updateRoundType gathers every item id across all types
 * and reads their rounding rules from sitbs_insuranceitem in one query. It then writes the rule id
 * into each type's itemRoundTypes.
 */
package kd.sit.sitbs.business.socinsurance.standard.service;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;

/**
 * 社保标准维度数据 服务
 *
 */
public class StandardDimCollService {

    private final StandardDimCollDTO standardDimCollDTO;

    public StandardDimCollService(StandardDimCollDTO standardDimCollDTO) {
        this.standardDimCollDTO = standardDimCollDTO;
    }

    /**
     * 按险种项目的舍入规则更新各险种项目的舍入规则
     */
    public void updateRoundType() {
        // Item ids are collected into a set, so an item used by several types is queried once.
        Set<Long> itemIds = standardDimCollDTO.getStandardInsurDimDTOMap().values().stream()
                .flatMap(insurDimDTO -> insurDimDTO.getItemValues().keySet().stream()).collect(Collectors.toSet());
        DynamicObject[] items = new HRBaseServiceHelper("sitbs_insuranceitem").query("id,dataround",
                new QFilter("id", "in", itemIds).toArray());
        Map<Long, Long> itemRoundTypes = new HashMap<>(items.length);
        // dataround.id is read per stored item. Items missing from the store have no key here.
        Arrays.stream(items).forEach(item -> itemRoundTypes.put(item.getLong("id"), item.getLong("dataround.id")));
        for (StandardInsurDimDTO insurDimDTO : standardDimCollDTO.getStandardInsurDimDTOMap().values()) {
            for (Long itemId : insurDimDTO.getItemValues().keySet()) {
                // Items with no stored row get null. Any earlier rounding rule under that id is
                // overwritten too.
                insurDimDTO.getItemRoundTypes().put(itemId, itemRoundTypes.get(itemId));
            }
        }
    }
}
