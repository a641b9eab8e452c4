/*
 * Validates social insurance standards before save, taking one of two paths chosen by option
 * variables. On a detail-page save, the service checks the cached dimension collection against the
 * first entity's boid. Each returned message becomes a fatal error, and the collection is then
 * written back to the cache. On an import save, the payload is deserialized into a map keyed by
 * standard number, and checkBaseInfo compares each entity with its stored record. An audited
 * record (status "C") may not change its insurance area or gain or lose insurance types, and a new
 * record's area must belong to the country constant.
 */
package kd.sit.sitbs.opplugin.web.sinsurstandard;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbs.business.socinsurance.constants.SInsuranceConstants;
import kd.sit.sitbs.business.socinsurance.dto.StandardDimCollDTO;
import kd.sit.sitbs.business.socinsurance.dto.StandardInsurDimDTO;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.standard.service.SocInsuranceStandardService;

/**
 * 社保标准保存校验器
 */
public class SInsurStandardSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        OperateOption operateOption = this.getOption();
        String hrImportData = operateOption.getVariables().get("hrImportData");
        // As in the save op, the detail-page flag wins over import data.
        if (operateOption.tryGetVariableValue("is_detail_view", new RefObject(Boolean.TRUE.toString()))) {
            // 详情页保存, 只支持单条社保标准
            String pageId = operateOption.getVariableValue("insur_type_cache_key", null);
            if (pageId == null) {
                return;
            }
            // Only the first entity is checked here, which matches the single-standard detail
            // page.
            ExtendedDataEntity dataEntity = dataEntities[0];
            StandardDimCollDTO standardDimCollDTO = SocInsuranceStandardService.getStandardDimCollDTOFromCache(pageId);
            List<String> errInfoList = SocInsuranceStandardService.createInstance()
                    .checkCacheDataBeforeSave(standardDimCollDTO, dataEntity.getDataEntity().getLong("boid"));
            errInfoList.forEach(errInfo -> this.addFatalErrorMessage(dataEntity, errInfo));
            // The checked collection is stored back into the cache under the same page key.
            SocInsuranceStandardService.updateStandardDimCollDTOCache(pageId, standardDimCollDTO);
        } else if (HRStringUtils.isNotEmpty(hrImportData)) {
            Map<String, StandardDimCollDTO> stdMap = (Map<String, StandardDimCollDTO>) SerializationUtils.deSerializeFromBase64(hrImportData);
            // A null map is treated as empty. Every audited standard then has no imported types,
            // so all of its stored types are reported as removed.
            if (stdMap == null) {
                stdMap = new HashMap<>(0);
            }
            checkBaseInfo(stdMap);
        }
    }

    private void checkBaseInfo(Map<String, StandardDimCollDTO> stdMap) {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        // 判断更新的社保标准是不是现有的那些,
        Set<Long> pkIds = Arrays.stream(extendedDataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(dataEntity -> dataEntity.getLong("id"))
                .filter(pkId -> pkId > 0L).collect(Collectors.toSet());
        // The stream above keeps only ids above 0, so only stored standards are loaded; an entity
        // with id 0 finds no match and goes to the new-record country check.
        DynamicObject[] stdDies = HRBaseServiceHelper.create("sitbs_sinsurstd")
                .loadDynamicObjectArray(pkIds.toArray());
        // A null load result is treated as no stored standards.
        if (stdDies == null) {
            stdDies = new DynamicObject[0];
        }
        // ID为主键所以如果同一次导入存在相同的ID，是不可能的，此处保留此逻辑
        Map<Long, DynamicObject> existedStdDies = Arrays.stream(stdDies)
                .collect(Collectors.toMap(stdDy -> stdDy.getLong("id"), stdDy -> stdDy,
                        (oldVal, newVal) -> oldVal));
        // 校验数据，
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject stdDy = extendedDataEntity.getDataEntity();
            long pkId = stdDy.getLong("id");
            // 更新
            DynamicObject existedStdDy = existedStdDies.get(pkId);
            // For a stored standard, a change of insurance area is rejected only when the stored
            // status is "C".
            if (existedStdDy != null) {
                long existedAreaId = existedStdDy.getLong("insurarea.id");
                long currAreaId = stdDy.getLong("insurarea.id");
                if (existedAreaId != currAreaId && "C".equals(existedStdDy.getString("status"))) {
                    this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_CAN_NOT_MODIFY_AUDITED_INSUR_AREA.getErrInfo());
                }
            } else {
                // For a new standard, the country of its insurance area must equal
                // SInsuranceConstants.COUNTRY_ID_CHINA.
                long countryId = stdDy.getLong("insurarea.country.id");
                if (!SInsuranceConstants.COUNTRY_ID_CHINA.equals(countryId)) {
                    this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.SOC_IMPORT_STD_COUNTRY_OF_INSUR_AREA_MUST_BE_CHINA.getErrInfo());
                }
            }
            // 已审核的社保标准不允许增减险种
            if (existedStdDy != null && "C".equals(existedStdDy.getString("status"))) {
                // Insurance types are compared by id, with the imported set taken from the DTO
                // whose number matches the entity's number.
                StandardDimCollDTO standardDimCollDTO = stdMap.get(stdDy.getString("number"));
                Map<Long, String> currInsurType = new LinkedHashMap<>(16);
                if (standardDimCollDTO != null) {
                    for (StandardInsurDimDTO standardInsurDimDTO : standardDimCollDTO.getStandardInsurDimDTOMap().values()) {
                        currInsurType.put(standardInsurDimDTO.getInsurTypeId(), standardInsurDimDTO.getInsurTypeName());
                    }
                }
                DynamicObjectCollection existedStdEntryEntity = existedStdDy.getDynamicObjectCollection("stdentryentity");
                // If the stored standard has no entries, nothing is compared, and continue also
                // skips the clearing of stdentryentity at the end of the loop.
                if (existedStdEntryEntity == null || existedStdEntryEntity.isEmpty()) {
                    continue;
                }
                // When an insurance type id repeats, the first name is kept; the LinkedHashMap
                // keeps entry order for the messages.
                Map<Long, String> existedInsurType = existedStdEntryEntity.stream()
                        .collect(Collectors.toMap(entity -> entity.getLong("insurtype.id"), entity -> entity.getString("insurtype.name"),
                                (oldVal, newVal) -> oldVal, LinkedHashMap::new));
                // The copy is needed because the next line removes keys from existedInsurType,
                // while the added types must be computed against the original ids. For example,
                // stored {1,2} and imported {2,3} leave existedInsurType as {1}, which is removed,
                // and currInsurType as {3}, which is added, so both errors are raised.
                Set<Long> tmpExistedInsurTypeIds = new HashSet<>(existedInsurType.keySet());
                existedInsurType.keySet().removeAll(currInsurType.keySet());
                // 现有的社保类型中有比导入中更多的社保类型
                currInsurType.keySet().removeAll(tmpExistedInsurTypeIds);
                if (!existedInsurType.isEmpty()) {
                    // Repeated names are dropped and the rest are joined with the separator text
                    // from the enum.
                    String reducedInsurTypeNames = existedInsurType.values().stream()
                            .distinct().collect(Collectors.joining(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
                    this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.SOC_INSURANCE_STD_IMPORT_CAN_NOT_DEL_INSUR_TYPE.getErrInfo(reducedInsurTypeNames));
                }
                if (!currInsurType.isEmpty()) {
                    String addedInsurTypeNames = currInsurType.values().stream()
                            .distinct().collect(Collectors.joining(SocInsuranceErrInfoEnum.INSURANCE_ATTR_STOP_SIGN.getErrInfo()));
                    this.addErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.SOC_IMPORT_STD_CAN_NOT_ADD_INSUR_TYPE.getErrInfo(addedInsurTypeNames));
                }
            }
            // The entity's own stdentryentity rows are cleared in place after its checks, for each
            // entity that reaches this line, whether it is new or stored.
            stdDy.getDynamicObjectCollection("stdentryentity").clear();
        }
    }
}
