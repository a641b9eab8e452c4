/*
 * Validates insurance items on save and submit. For each item it checks the app country, the
 * mandatory fields, the name characters, country and data type consistency with the group and the
 * insurance type attribute, and the enabled states. It also rejects repeated group and attribute
 * pairs, both within the batch and against stored items, and fills in or clears the precision. A
 * set of entities still regarded as normal is carried through these checks. For imports, only that
 * set gets number, group, country, attribute and data type restored from the stored record.
 */
package kd.sit.sitbs.opplugin.web.sinsuritem;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.helper.mandatory.MandatoryHelper;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;
import kd.sit.sitbs.common.utils.StringCheckUtils;

import org.apache.commons.lang.StringUtils;

public class InsuranceItemSaveValidator extends AbstractValidator {

    /**
     * 所属种类
     */
    private static final String INSURANCE_TYPE = "group";

    /**
     * 国家地区
     */
    private static final String COUNTRY = "country";

    /**
     * 险种属性
     */
    private static final String INSURANCE_TYPE_ATTR = "insurancetypeattr";

    /**
     * 数据类型
     */
    private static final String DATA_TYPE = "datatype";

    /**
     * 数据类型
     */
    private static final String DATA_TYPE_ID = "datatype.id";

    /**
     * 精度
     */
    private static final String DATA_PRECISION = "dataprecision";

    /**
     * 精度
     */
    private static final String DATA_PRECISION_ID = "dataprecision.id";

    /**
     * These are the fields copied from the stored record onto an imported existing item in
     * checkImportData; the list differs from MANDATORY_FIELDS.
     */
    private static final String[] MUST_INPUT_FIELDS = new String[]{"number", "group", "country",
            "insurancetypeattr", "datatype"};

    /**
     * baseCheck and the duplicate-key logic dereference these references, so an entity failing
     * this check skips them entirely.
     */
    private static final List<String> MANDATORY_FIELDS = Arrays.asList("group", "country",
            "insurancetypeattr", "datatype", "dataround");

    @Override
    public void validate() {
        // Any operation key other than save or submit passes without checks.
        if (!"save".equals(getOperateKey())
                && !"submit".equals(getOperateKey())) {
            return;
        }
        // The app country information is fetched once and reused for every entity in the batch.
        Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(getOption());
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // All entities start in this set, and those failing particular checks are removed;
        // LinkedHashSet keeps the input order.
        Set<ExtendedDataEntity> normalExtendedDataEntitySet = new LinkedHashSet<>(Arrays.asList(dataEntities));
        Set<Long> groupIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<Long> insuranceTypeAttrIdSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Set<String> currentNumSet = Sets.newHashSetWithExpectedSize(dataEntities.length);
        Map<String, ExtendedDataEntity> groupMap = Maps.newHashMapWithExpectedSize(dataEntities.length);

        StringBuilder sbd = new StringBuilder();


        for (ExtendedDataEntity dataEntity : dataEntities) {

            String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo,
                    dataEntity.getDataEntity().getString("country.id"),
                    SocInsuranceErrInfoEnum.INSURANCE_ITEM_APP_COUNTRY_FAILED.getErrInfo());

            if (HRStringUtils.isNotEmpty(errMsg)) {
                // A country mismatch records an error but leaves the entity in the normal set.
                this.addErrorMessage(dataEntity, errMsg);
            }

            // 检验必录字段
            StringJoiner errMandatoryFields = MandatoryHelper.checkMandatoryField(dataEntity.getDataEntity(),
                    MANDATORY_FIELDS);
            // On a mandatory-field failure the entity gets an error and skips the duplicate
            // checks, but it is not removed from the normal set.
            if (errMandatoryFields.length() != 0) {
                this.addErrorMessage(dataEntity,
                        SocInsuranceErrInfoEnum.INSURANCE_ATTR_IS_NULL.getErrInfo(errMandatoryFields.toString()));
            } else {
                // baseCheck returns true when any of its checks failed; it may also change the
                // precision as a side effect.
                if (baseCheck(dataEntity)) {
                    normalExtendedDataEntitySet.remove(dataEntity);
                }
                Long groupId = dataEntity.getDataEntity().getDynamicObject("group").getLong("id");
                Long insuranceTypeAttrId = dataEntity.getDataEntity().getDynamicObject("insurancetypeattr").getLong("id");
                // The key joins the two ids; for example, group 101 with attribute 7 gives
                // "101-7".
                sbd.append(groupId).append('-').append(insuranceTypeAttrId);
                String data = sbd.toString();
                sbd.setLength(0);
                // For a repeated pair in the batch, the later entity gets the error and is
                // dropped; the first one keeps the map slot.
                if (groupMap.containsKey(data)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("本次操作存在数据的险种和险种属性相同，请修改数据。",
                            "InsuranceTypeProSaveValidator_0", "sit-sitbs-opplugin"));
                    normalExtendedDataEntitySet.remove(dataEntity);
                    continue;
                }
                groupIdSet.add(groupId);
                insuranceTypeAttrIdSet.add(insuranceTypeAttrId);
                // Numbers are collected so the stored-data query excludes the rows being saved in
                // this batch.
                currentNumSet.add(dataEntity.getDataEntity().getString("number"));
                groupMap.put(data, dataEntity);
            }
        }

        // If no entity passed the mandatory check, the stored-data query is skipped.
        if (!CollectionUtils.isEmpty(groupIdSet)) {
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("sitbs_insuranceitem");

            QFilter contrTypeFilter = new QFilter("group", "in", groupIdSet);
            contrTypeFilter.and(new QFilter("insurancetypeattr.id", "in", insuranceTypeAttrIdSet));
            // The id sets are matched separately, so a stored row may combine a group and an
            // attribute from different entities; the map lookup below keeps only exact pairs.
            contrTypeFilter.and("number", "not in", currentNumSet);

            DynamicObject[] contrTypes = serviceHelper.query("group.id,insurancetypeattr.id",
                    new QFilter[]{contrTypeFilter});

            for (DynamicObject dynamicObject : contrTypes) {
                Long groupId = dynamicObject.getLong("group.id");
                Long insuranceTypeAttrId = dynamicObject.getLong("insurancetypeattr.id");

                sbd.append(groupId).append('-').append(insuranceTypeAttrId);
                String data = sbd.toString();
                sbd.setLength(0);

                // A stored row whose pair matches a batch entity's key marks that entity as a
                // duplicate of an existing item.
                ExtendedDataEntity dataEntity = groupMap.get(data);
                if (dataEntity != null) {
                    normalExtendedDataEntitySet.remove(dataEntity);
                    this.addErrorMessage(dataEntity,
                            ResManager.loadKDString("{0} 已存在带有 {1} 的险种项目。", "InsuranceTypeProSaveValidator_1",
                                    "sit-sitbs-opplugin", dataEntity.getDataEntity().getString("group.name"),
                                    dataEntity.getDataEntity().getString("insurancetypeattr.name")));
                }
            }
        }

        // Only entities still in the normal set are passed to the import restore.
        checkImportData(normalExtendedDataEntitySet);
    }

    /**
     * Runs every check without stopping early, adding one error per failure, and returns true if
     * any failed.
     */
    private boolean baseCheck(ExtendedDataEntity extendedDataEntity) {
        boolean isInvalid = false;
        DynamicObject insuranceItemDy = extendedDataEntity.getDataEntity();
        DynamicObject insuranceDynamicObject = insuranceItemDy.getDynamicObject(INSURANCE_TYPE);
        DynamicObject insuranceCountry = insuranceDynamicObject.getDynamicObject(COUNTRY);
        DynamicObject insuranceTypeDy = insuranceItemDy.getDynamicObject(INSURANCE_TYPE_ATTR);
        DynamicObject insuranceTypeCountry = insuranceTypeDy.getDynamicObject(COUNTRY);
        DynamicObject currentCountry = insuranceItemDy.getDynamicObject(COUNTRY);
        String insuranceName = insuranceItemDy.getString("name");

        if (StringCheckUtils.isContainSpecialChar(insuranceName, SInsuranceCommonService.SPECIAL_CHAR_LIST)) {
            // A special character in the name is reported as a fatal error, unlike the other
            // checks here.
            addFatalErrorMessage(extendedDataEntity, SocInsuranceErrInfoEnum.COMMON_NAME_CAN_NOT_SPECIAL_CHAR.getErrInfo());
            isInvalid = true;
        }

        // 险种与险种项目的国家地区需保持一致
        if (!StringUtils.equals(currentCountry.getString("number"), insuranceCountry.getString("number"))) {
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("险种项目 {0} 的国家地区与险种的国家地区不匹配。", "InsuranceTypeProSaveValidator_3",
                            "sit-sitbs-opplugin", insuranceName));
            isInvalid = true;
        }

        // 险种项目与险种属性的国家地区需保持一致
        if (!StringUtils.equals(currentCountry.getString("number"), insuranceTypeCountry.getString("number"))) {
            String insuranceTypeName = insuranceTypeDy.getString("name");
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("险种项目 {0} 的国家地区与险种属性 {1} 的国家地区不匹配。",
                    "InsuranceTypeProSaveValidator_4", "sit-sitbs-opplugin", insuranceName, insuranceTypeName));
            isInvalid = true;
        }

        // 险种项目与险种属性的数据类型需保持一致
        if (!StringUtils.equals(insuranceItemDy.getString(DATA_TYPE + ".number"), insuranceTypeDy.getString(DATA_TYPE + ".number"))) {
            String insuranceTypeName = insuranceTypeDy.getString("name");
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("险种项目 {0} 的数据类型与险种属性 {1} 的数据类型不匹配。",
                    "InsuranceTypeProSaveValidator_7", "sit-sitbs-opplugin", insuranceName, insuranceTypeName));
            isInvalid = true;
        }

        // 数值类型且精度为空时取险种属性的精度，金额类型时清空精度
        if (insuranceItemDy.getLong(DATA_TYPE_ID) == SitDataTypeEnum.NUMBER.getId()) {
            DynamicObject dataPrecision = insuranceItemDy.getDynamicObject(DATA_PRECISION);
            if (HRObjectUtils.isEmpty(dataPrecision)) {
                insuranceItemDy.set(DATA_PRECISION, insuranceTypeDy.getLong(DATA_PRECISION_ID));
            }
        } else if (insuranceItemDy.getLong(DATA_TYPE_ID) == SitDataTypeEnum.AMOUNT.getId()) {
            insuranceItemDy.set(DATA_PRECISION, null);
        }

        // 校验国家地区为禁用状态时
        if (!currentCountry.getBoolean("enable")) {
            String name = currentCountry.getString("name");
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("国家地区 {0} 为禁用状态。", "InsuranceTypeProSaveValidator_5", "sit-sitbs-opplugin", name));
            isInvalid = true;
        }

        if (!insuranceTypeDy.getBoolean("enable")) {
            String insuranceTypeName = insuranceTypeDy.getString("name");
            this.addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("险种属性 {0} 为禁用状态。", "InsuranceTypeProSaveValidator_6", "sit-sitbs-opplugin",
                            insuranceTypeName));
            isInvalid = true;
        }

        return isInvalid;
    }

    /**
     * Runs only when the normal set is non-empty and tryGetVariableValue returns true for
     * importtag_of_datasource.
     */
    private void checkImportData(Set<ExtendedDataEntity> normalExtendedDataEntitySet) {
        if (!normalExtendedDataEntitySet.isEmpty()
                && this.getOption().tryGetVariableValue("importtag_of_datasource", new RefObject(Boolean.TRUE.toString()))) {
            Set<Long> insuranceItemIds = Sets.newHashSetWithExpectedSize(normalExtendedDataEntitySet.size());
            for (ExtendedDataEntity extendedDataEntity : normalExtendedDataEntitySet) {
                long insuranceItemId = extendedDataEntity.getDataEntity().getLong("id");
                // An id of 0 marks an item not yet stored, which has no record to restore from.
                if (insuranceItemId != 0) {
                    insuranceItemIds.add(insuranceItemId);
                }
            }
            if (!insuranceItemIds.isEmpty()) {
                HRBaseServiceHelper helper = new HRBaseServiceHelper("sitbs_insuranceitem");
                QFilter filter = new QFilter("id", "in", insuranceItemIds);
                // The selected fields cover all of MUST_INPUT_FIELDS, which are read back from the
                // stored record below.
                DynamicObject[] dataStorageColl = helper.query("number,name,group,country,insurancetypeattr,datatype", new QFilter[]{filter});
                Map<Long, DynamicObject> dataStorageMap = new HashMap<>(dataStorageColl.length);
                for (DynamicObject dataStorage : dataStorageColl) {
                    long id = dataStorage.getLong("id");
                    dataStorageMap.put(id, dataStorage);
                }
                for (ExtendedDataEntity extendedDataEntity : normalExtendedDataEntitySet) {
                    long id = extendedDataEntity.getDataEntity().getLong("id");
                    // For an existing stored item, each MUST_INPUT_FIELDS value is overwritten
                    // with the stored one, so the import keeps the stored values of these fields.
                    if (id != 0 && dataStorageMap.get(id) != null) {
                        DynamicObject dataStorage = dataStorageMap.get(id);
                        for (String field : InsuranceItemSaveValidator.MUST_INPUT_FIELDS) {
                            extendedDataEntity.getDataEntity().set(field, dataStorage.get(field));
                        }
                    }
                }
            }
        }
    }


}
