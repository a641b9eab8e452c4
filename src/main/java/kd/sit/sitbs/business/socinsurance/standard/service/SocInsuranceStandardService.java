/*
 * Moves a standard's dimension data between the page cache and the save step. The cache holds a
 * base64-serialized StandardDimCollDTO under one key per page. Before saving,
 * checkCacheDataBeforeSave turns the DTO into error messages.
 * insertCacheDataIntoResultEntityWhenSave then rebuilds the standard's insurance type entries,
 * collects the ids of the old result rows and returns the new result rows. Deleting and saving
 * those rows is left to the caller.
 */
package kd.sit.sitbs.business.socinsurance.standard.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.PageCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standard.helper.SocInsuranceStandardHelper;

/**
 * 社保标准 服务
 *
 */
public class SocInsuranceStandardService {

    /**
     * 页面缓存中社保标准维度数据的键
     */
    private static final String CACHE_KEY_STD_DIM_COLL = "stdDimCollDTO";

    /**
     * Each call returns a fresh instance. The instance methods keep no state between calls.
     */
    public static SocInsuranceStandardService createInstance() {
        return new SocInsuranceStandardService();
    }

    /**
     * Returns null when the page has no cached entry, so callers must handle a null DTO.
     */
    public static StandardDimCollDTO getStandardDimCollDTOFromCache(String pageId) {
        String serial = new PageCache(pageId).get(CACHE_KEY_STD_DIM_COLL);
        return serial == null ? null : (StandardDimCollDTO) SerializationUtils.deSerializeFromBase64(serial);
    }

    /**
     * Replaces any earlier entry for the page. Later reads get a deserialized copy, so edits to
     * the passed object after this call are not cached.
     */
    public static void updateStandardDimCollDTOCache(String pageId, StandardDimCollDTO standardDimCollDTO) {
        new PageCache(pageId).put(CACHE_KEY_STD_DIM_COLL, SerializationUtils.serializeToBase64(standardDimCollDTO));
    }

    /**
     * 保存前校验缓存数据，返回不能保存的原因
     */
    public List<String> checkCacheDataBeforeSave(StandardDimCollDTO standardDimCollDTO, long boid) {
        // An empty list means the data may be saved.
        List<String> errInfoList = new ArrayList<>(4);
        // A missing DTO and an empty one both give the same single error, and no further checks
        // run.
        if (standardDimCollDTO == null || standardDimCollDTO.getStandardInsurDimDTOMap().isEmpty()) {
            errInfoList.add(ResManager.loadKDString("请至少添加一个险种。", "SocInsuranceStandardService_0", "sit-sitbs-business"));
            return errInfoList;
        }
        // Collects the current type ids and names, which are later compared with the audited
        // version.
        Map<Long, String> currInsurType = new LinkedHashMap<>(16);
        for (StandardInsurDimDTO standardInsurDimDTO : standardDimCollDTO.getStandardInsurDimDTOMap().values()) {
            currInsurType.put(standardInsurDimDTO.getInsurTypeId(), standardInsurDimDTO.getInsurTypeName());
            // Each type with no item values adds its own error, so two empty types give two
            // messages.
            if (standardInsurDimDTO.getItemValues().isEmpty()) {
                errInfoList.add(ResManager.loadKDString("险种 {0} 未填写险种项目的值。", "SocInsuranceStandardService_1",
                        "sit-sitbs-business", standardInsurDimDTO.getInsurTypeName()));
            }
        }
        // A boid of 0 means the standard has no stored business object yet, so there is no audited
        // version to compare with.
        if (boid == 0L) {
            return errInfoList;
        }
        // 已审核的社保标准不允许增减险种
        QFilter filter = new QFilter("boid", "=", boid).and("status", "=", "C");
        // Only an audited (status C) standard with the same boid limits the type set. Without one,
        // only the earlier errors are returned.
        DynamicObject existedStdDy = new HRBaseServiceHelper("sitbs_sinsurstd").queryOne("stdentryentity", filter.toArray());
        if (existedStdDy == null) {
            return errInfoList;
        }
        // If an audited standard lists the same type twice, the first name is kept.
        Map<Long, String> existedInsurType = existedStdDy.getDynamicObjectCollection("stdentryentity").stream()
                .collect(Collectors.toMap(entity -> entity.getLong("insurtype.id"), entity -> entity.getString("insurtype.name"),
                        (oldVal, newVal) -> oldVal, LinkedHashMap::new));
        String reducedInsurTypeNames = namesNotIn(existedInsurType, currInsurType.keySet());
        if (!reducedInsurTypeNames.isEmpty()) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_CAN_NOT_DEL_INSUR_TYPE.getErrInfo(reducedInsurTypeNames));
        }
        String addedInsurTypeNames = namesNotIn(currInsurType, existedInsurType.keySet());
        if (!addedInsurTypeNames.isEmpty()) {
            errInfoList.add(SocInsuranceErrInfoEnum.SOC_IMPORT_STD_CAN_NOT_ADD_INSUR_TYPE.getErrInfo(addedInsurTypeNames));
        }
        return errInfoList;
    }

    /**
     * 用维度数据重建社保标准的险种分录，返回新的维度结果；原有维度结果的ID加入 deletedStdIds
     */
    public List<DynamicObject> insertCacheDataIntoResultEntityWhenSave(StandardDimCollDTO standardDimCollDTO,
                                                                       DynamicObject standard, Set<Long> deletedStdIds) {
        // 新增的社保标准先分配ID，维度结果才能引用它
        if (standard.getLong("id") == 0L) {
            // A new standard gets its id here, before the result rows copy stdId, so those rows
            // point at it.
            standard.set("id", ID.genLongId());
        }
        long stdId = standard.getLong("id");
        HRBaseServiceHelper stdDimRsHelper = SocInsuranceStandardHelper.STD_DIM_RS_HELPER;
        // The old result rows are not deleted here. Their ids are only added to deletedStdIds,
        // which the caller owns.
        Arrays.stream(stdDimRsHelper.query("id", new QFilter("sinsurstd", "=", stdId).toArray()))
                .forEach(stdDimRs -> deletedStdIds.add(stdDimRs.getLong("id")));
        DynamicObjectCollection stdEntryEntity = standard.getDynamicObjectCollection("stdentryentity");
        // Clearing first means the entries end up as one row per type in the DTO, in map order. No
        // old entries are kept.
        stdEntryEntity.clear();
        List<DynamicObject> stdDimRsDys = new ArrayList<>(16);
        for (StandardInsurDimDTO standardInsurDimDTO : standardDimCollDTO.getStandardInsurDimDTOMap().values()) {
            // Each type gets an entry even if it has no item values, but such a type yields no
            // result row.
            stdEntryEntity.addNew().set("insurtype", standardInsurDimDTO.getInsurTypeId());
            for (Map.Entry<Long, BigDecimal> itemValue : standardInsurDimDTO.getItemValues().entrySet()) {
                DynamicObject stdDimRs = stdDimRsHelper.generateEmptyDynamicObject();
                stdDimRs.set("sinsurstd", stdId);
                stdDimRs.set("insurtype", standardInsurDimDTO.getInsurTypeId());
                stdDimRs.set("insuranceitem", itemValue.getKey());
                stdDimRs.set("value", itemValue.getValue());
                // The value is null for any item that has no rounding rule in the map, for example
                // when updateRoundType has not run.
                stdDimRs.set("dataround", standardInsurDimDTO.getItemRoundTypes().get(itemValue.getKey()));
                stdDimRsDys.add(stdDimRs);
            }
        }
        return stdDimRsDys;
    }

    /**
     * Names come out in map order, with duplicates removed, joined by the INSURANCE_ATTR_STOP_SIGN
     * text. An empty string means no type is missing from otherIds.
     */
    private static String namesNotIn(Map<Long, String> insurTypes, Set<Long> otherIds) {
        return insurTypes.entrySet().stream().filter(insurType -> !otherIds.contains(insurType.getKey()))
                .map(Map.Entry::getValue).distinct()
                .collect(Collectors.joining(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
    }
}
