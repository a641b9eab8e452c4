/*
 * Runs save-time checks on a batch of welfare payer records and attaches an error to each record
 * that fails. Batch-wide data is gathered once before the loop: the edit-permission flag, the
 * import-change checker, the import app's countries, the base rule IDs the user may use, and each
 * payer's stored place. Each record then goes through required fields, import-locked fields,
 * country matching of its rules, permission scope and the import country. After that come
 * place-change references, place state and country, and law entity eligibility. A map shared
 * across the loop lets a law entity claimed by an earlier record in the same batch be reported for
 * later ones.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.importutil.ImportFieldChangedService;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;
import kd.sit.sitbs.business.WelfarePayerHelper;
import kd.sit.sitbs.business.socinsurance.company.service.CompanyService;
import kd.sit.sitbs.business.socinsurance.errinfo.SocInsuranceErrInfoEnum;
import kd.sit.sitbs.business.socinsurance.service.SInsuranceCommonService;

import org.apache.commons.lang.StringUtils;

public class WelfarePayerSaveValidator extends AbstractValidator {
    public static final String IMPORT_TYPE_OVERRIDE = "override";
    public static final String IMPORT_TYPE_OVERRIDENEW = "overridenew";

    /**
     * Fields that an import may not change on an existing record, passed to
     * ImportFieldChangedService.checkFixedFieldChangedWhenImport; the LinkedHashSet keeps the
     * listed order.
     */
    private static final Set<String> MUST_FIXED_FIELD_SET = new LinkedHashSet<>(Arrays.asList(
            "org.id", "number", "country.id"));

    @Override
    public void validate() {
        // An empty or null batch returns before any permission, import or database lookup runs.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // Without the "currbizappid" option the permission flag stays false, so any
        // sitbs_coanddimref reference later blocks a place change.
        String appId = getOption().getVariableValue("currbizappid", null);
        // 标记 : 当前操作人是否拥有 “参保单位关联参保标准” 的修改权限
        boolean hasModifyPermOfComRef = false;
        if (HRStringUtils.isNotEmpty(appId)) {
            hasModifyPermOfComRef = SITPermissionServiceHelper.hasPerm(appId,
                    "sitbs_coanddimref", "4715e1f1000000ac");
        }
        // 导入相关校验
        ImportFieldChangedService instanceForImport = ImportFieldChangedService.createInstanceForImport(getOption(), dataEntities);
        // 导入应用对应的国家
        Map<String, String> appInfo = SInsuranceCommonService.getCountryInfoForAppIdByOption(getOption());
        // Law entity number mapped to the payer that holds it; it lives for the whole batch so
        // validateLawEntity can catch two records in one save using the same law entity.
        Map<String, DynamicObject> lawEntityHolders = new HashMap<>(16);
        List<DynamicObject> entities = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Resolved once for all entities against their "org", so the per-record permission check
        // below is a set lookup and not a query.
        Set<Long> validBaseCalRuleIds = SITPermissionServiceHelper
                .getValidBaseDataEntityIds(entities, "org", "basecalrule", null);
        List<Long> pkIds = Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Company id to the place ID currently stored; only read for records with a positive id,
        // so rows not yet saved need no entry.
        Map<Long, Long> payerAndPlaceIdMap = CompanyService.getCompanyAndRefArea(pkIds);
        // Every failing check adds one message and continues, so a record gets at most one error
        // from this loop and later checks never see an already failed record.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (!mustInput(dataEntity)) {
                continue;
            }
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // 校验管理组织、编码、国家地区是否修改 ImportFieldChangedService
            if (null != instanceForImport && instanceForImport.checkFixedFieldChangedWhenImport(dataEntity, MUST_FIXED_FIELD_SET)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("导入时不允许修改社保公积金管理组织、编码、国家/地区。", "WelfarePayerSaveValidator_4", "sit-sitbs-opplugin"));
                continue;
            }
            // 申报名单规则
            DynamicObject sinSurDclRule = dynamicObject.getDynamicObject("sinsurdclrule");
            // getLong returns primitives here, so != compares values; a missing rule skips the
            // check.
            if (null != sinSurDclRule && dynamicObject.getLong("country.id")
                    != sinSurDclRule.getLong("country.id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("申报名单规则国家/地区与参保单位国家/地区不匹配。", "WelfarePayerSaveValidator_11", "sit-sitbs-opplugin"));
                continue;
            }
            // 基数计算规则
            DynamicObject baseCalRule = dynamicObject.getDynamicObject("basecalrule");
            if (null != baseCalRule && dynamicObject.getLong("country.id")
                    != baseCalRule.getLong("country.id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("基数计算规则国家/地区与参保单位国家/地区不匹配。", "WelfarePayerSaveValidator_12", "sit-sitbs-opplugin"));
                continue;
            }
            // 基数计算规则不在有权限的基数计算规则范围内
            if ((null != baseCalRule && baseCalRule.getLong("id") != 0L)
                    && !validBaseCalRuleIds.contains(baseCalRule.getLong("id"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("基数计算规则的创建组织不在参保单位创建组织范围内。", "WelfarePayerSaveValidator_13", "sit-sitbs-opplugin"));
                continue;
            }
            // 判断国家/地区是否在导入应用内
            String errMsg = SInsuranceCommonService.checkCountryWhenImport(appInfo, dynamicObject.getString("country.id"),
                    SocInsuranceErrInfoEnum.WELFARE_PAYER_APP_COUNTRY_FAILED.getErrInfo());
            if (HRStringUtils.isNotEmpty(errMsg)) {
                this.addErrorMessage(dataEntity, errMsg);
                continue;
            }
            // 判断参保地
            DynamicObject placeDynamicObject = dynamicObject.getDynamicObject("placeofwelfare");
            if (placeDynamicObject == null) {
                continue;
            }
            long pkID = dynamicObject.getLong("id");
            // Only saved records (id > 0) can have references, so the place-change check is
            // skipped for new ones.
            if (pkID > 0) {
                // 单据已存在
                // 如果参保地有改那么需要校验引用
                // 通过id 获取数据库中数据 和现在的参保地做匹配
                Long placeIdInDb = payerAndPlaceIdMap.get(dynamicObject.getLong("id"));
                Long currPlaceId = placeDynamicObject.getLong("id");
                if (!currPlaceId.equals(placeIdInDb)) {
                    Set<String> refBillFromIds = CompanyService.getReferencedBillFromIdsByCompanyId(pkID);
                    // A reference from sitbs_coanddimref is tolerated only when the user has the
                    // permission read at the start; without it the error is fatal.
                    if (!hasModifyPermOfComRef && refBillFromIds.contains("sitbs_coanddimref")) {
                        this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("无“参保单位关联参保标准”的“删除”权限，请联系管理员。", "WelfarePayerSaveValidator_15", "sit-sitbs-opplugin"));
                        continue;
                    }
                    // Removed after the permission check so that any remaining source means
                    // another kind of bill refers to this payer and the place may not change.
                    refBillFromIds.remove("sitbs_coanddimref");
                    if (!refBillFromIds.isEmpty()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("参保单位{0}已被引用，无法修改参保地。", "WelfarePayerSaveValidator_14", "sit-sitbs-opplugin", dynamicObject.getString("name")));
                        continue;
                    }
                }
            }
            // 拿表体中参保地进行判断
            boolean placeEnable = placeDynamicObject.getBoolean("enable");
            if (!placeEnable) {
                String placeName = placeDynamicObject.getString("name");
                this.addErrorMessage(dataEntity, ResManager.loadKDString("参保地{0} 为禁用状态。", "WelfarePayerSaveValidator_0", "sit-sitbs-opplugin", placeName));
                continue;
            }
            String countryNum = dynamicObject.getString("country.number");
            String placeCountryNum = placeDynamicObject.getString("country.number");
            // Countries are compared by number here, not by id; StringUtils.equals treats two
            // nulls as equal.
            if (!StringUtils.equals(countryNum, placeCountryNum)) {
                String welfarePayerName = dynamicObject.getString("name");
                String placeName = placeDynamicObject.getString("name");
                this.addErrorMessage(dataEntity, ResManager.loadKDString("参保单位 {0} 与填写的参保地 {1} 国家/地区不匹配。", "WelfarePayerSaveValidator_1",
                        "sit-sitbs-opplugin", welfarePayerName, placeName));
                continue;
            }
            // 校验法律实体属性及是否已被其他参保单位引用
            DynamicObject lawEntity = dynamicObject.getDynamicObject("lawentity");
            if (null != lawEntity) {
                String propctl = lawEntity.getString("propctl");
                String entityType = lawEntity.getString("entitytype");
                // Accepted when the entity type is neither "1" nor "2", or propctl contains "4";
                // e.g. type "1" with propctl "4" passes, type "2" with propctl "3" gets a fatal
                // error.
                if (!(HRStringUtils.equals(entityType, "1") || HRStringUtils.equals(entityType, "2")) || propctl.contains("4")) {
                    // Law entity uniqueness is checked only for enabled payers, so disabled payers
                    // are never blocked by it.
                    if (dynamicObject.getBoolean("enable")) {
                        validateLawEntity(dataEntity, lawEntityHolders);
                    }
                } else {
                    this.addMessage(dataEntity, this.getOperationName(),
                            ResManager.loadKDString("填写的法律实体不具备参保单位属性", "WelfarePayerSaveValidator_3", "sit-sitbs-opplugin"),
                            ErrorLevel.FatalError);
                }
            }
        }
    }

    /**
     * 必填校验
     */
    private boolean mustInput(ExtendedDataEntity extendedDataEntity) {
        // Fields are checked in a fixed order and the first missing one stops the check with a
        // single message; false tells validate to skip all other checks for the record.
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // 重点要匹配上法律实体
        if (WelfarePayerHelper.getIsRelLawentity()) {
            if (dataEntity.get("lawentity") == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“法律实体”。", "WelfarePayerSaveValidator_5", "sit-sitbs-opplugin"));
                return false;
            }
        }

        if (dataEntity.get("number") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“编码”。", "WelfarePayerSaveValidator_6", "sit-sitbs-opplugin"));
            return false;
        }
        if (dataEntity.get("name") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“名称”。", "WelfarePayerSaveValidator_7","sit-sitbs-opplugin"));
            return false;
        }
        if (dataEntity.get("country") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“国家/地区”。", "WelfarePayerSaveValidator_8", "sit-sitbs-opplugin"));
            return false;
        }
        if (dataEntity.get("placeofwelfare") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“参保地”。", "WelfarePayerSaveValidator_9", "sit-sitbs-opplugin"));
            return false;
        }

        if (dataEntity.get("bred") == null) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“业务开始日期”。", "WelfarePayerSaveValidator_10", "sit-sitbs-opplugin"));
            return false;
        }

        return true;
    }

    /**
     * 法律实体校验
     */
    private void validateLawEntity(ExtendedDataEntity extendedDataEntity, Map<String, DynamicObject> lawEntityHolders) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        DynamicObject lawEntity = dataEntity.getDynamicObject("lawentity");
        if (lawEntity != null) {
            // A number already in the map was claimed earlier in this batch, either by an earlier
            // record or by a stored payer found for it; the error names that holder.
            if (lawEntityHolders.containsKey(lawEntity.getString("number"))) {
                this.addMessage(extendedDataEntity, this.getOperationName(),
                        MessageFormat.format(ResManager.loadKDString("该法律实体已被参保单位【{0}】引用，请重新选择法律实体。"
                                        , "WelfarePayerSaveValidator_2", "sit-sitbs-opplugin")
                                , lawEntityHolders.get(lawEntity.getString("number")).getString("name")), ErrorLevel.FatalError);

            } else {
                HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
                // A new record (id 0) has no row yet, so every enabled payer using this law entity
                // is a conflict.
                if (dataEntity.getLong("id") == 0) {
                    QFilter filter = new QFilter("lawentity.id", "=", lawEntity.getPkValue());
                    filter.and("enable", "=", "1");
                    DynamicObject[] holders = hrBaseServiceHelper.query("", filter.toArray());
                    if (holders != null && holders.length > 0) {
                        this.addMessage(extendedDataEntity, this.getOperationName(),
                                MessageFormat.format(ResManager.loadKDString("该法律实体已被参保单位【{0}】引用，请重新选择法律实体。"
                                        , "WelfarePayerSaveValidator_2", "sit-sitbs-opplugin")
                                        , holders[0].getString("name")), ErrorLevel.FatalError);
                        // The stored holder is recorded, so later records in the batch with the
                        // same number are reported against it without another query.
                        lawEntityHolders.put(lawEntity.getString("number"), holders[0]);
                    } else {
                        // No stored holder, so this record claims the law entity for the rest of
                        // the batch.
                        lawEntityHolders.put(lawEntity.getString("number"), dataEntity);
                    }
                } else {
                    QFilter filter = new QFilter("lawentity.id", "=", lawEntity.getPkValue());
                    filter.and("enable", "=", "1");
                    // For a saved record its own row is excluded, so keeping its current law
                    // entity is not reported as a conflict.
                    filter.and(new QFilter("id", "!=", dataEntity.getLong("id")));
                    DynamicObject holder = hrBaseServiceHelper.queryOne("id,name", filter.toArray());
                    if (holder != null) {
                        this.addMessage(extendedDataEntity, this.getOperationName(),
                                MessageFormat.format(ResManager.loadKDString("该法律实体已被参保单位【{0}】引用，请重新选择法律实体。"
                                        , "WelfarePayerSaveValidator_2", "sit-sitbs-opplugin")
                                        , holder.getString("name")), ErrorLevel.FatalError);
                        // As in the new-record branch, the conflict is remembered for the rest of
                        // the batch; otherwise this record becomes the holder.
                        lawEntityHolders.put(lawEntity.getString("number"), holder);
                    } else {
                        lawEntityHolders.put(lawEntity.getString("number"), dataEntity);
                    }
                }
            }
        }
    }
}
