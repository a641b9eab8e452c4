/*
 * Validates links between a welfare payer and insurance standards for two operations. On save,
 * each entity must first pass baseValidate. After that, a payer may appear only once per batch,
 * keyed by payer number, and must not already have a stored link; the message differs between page
 * saves and imports. On confirmchangenoaudit, each entity that passes baseValidate is compared
 * with the stored record that has the same boid, so the payer cannot be changed. baseValidate
 * stops at the first failure, so later checks assume that the earlier ones held.
 */
package kd.sit.sitbs.opplugin.web.walfare;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.sitbp.business.appnum.AppHelper;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/**
 * 关联参保标准执行保存操作时拦截，禁止重复关联参保标准
 *
 */
public class CoanddimRefValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Delegates to validateDataEntities. Operation keys other than save and
        // confirmchangenoaudit add no errors.
        validateDataEntities(this.dataEntities);
    }

    /**
     * 基础校验：
     * 1.参保标准不为已审核或不可用时提示：找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。
     * 2.参保标准不存在时提示：参保标准：XXX不存在，请检查。
     * 3.参保单位不存在时提示：参保单位：XXX不存在，请检查。
     * 4.“关联参保标准生效日期”比参保标准的最早生效日期早时提示：关联参保标准生效日期必须大于等于参保标准的最早生效日期。
     */
    private boolean baseValidate(ExtendedDataEntity extendedDataEntity) {
        // Returns true only when every check passes. Each failing check adds one error and returns
        // false at once, so an entity never gets more than one base error.
        DynamicObject dataObject = extendedDataEntity.getDataEntity();
        DynamicObject welfarePayer = dataObject.getDynamicObject("welfarepayer");
        DynamicObject org = dataObject.getDynamicObject("org");

        if (welfarePayer == null) {
            // 请按要求填写“参保单位”。
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“参保单位”。", "CoanddimRefValidator_11", "sit-sitbs-opplugin", new Object[0]));
            return false;
        }
        if (org == null) {
            // 请按要求填写“社保公积金管理组织”。
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“社保公积金管理组织”。", "CoanddimRefValidator_12", "sit-sitbs-opplugin", new Object[0]));
            return false;
        }
        // Both sides are read as org.id, so the payer's own management org must equal the org
        // chosen on the link.
        if (welfarePayer.getLong("org.id") != dataObject.getLong("org.id")) {
            // 填入的社保公积金管理组织与参保单位自身的社保公积金管理组织不一致。
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("填入的社保公积金管理组织与参保单位自身的社保公积金管理组织不一致。", "CoanddimRefValidator_10", "sit-sitbs-opplugin", new Object[0]));
            return false;
        }

        // The org data-permission check runs only when the operation option has no save_type
        // variable. When save_type is present the check is skipped, whatever its value.
        if (!this.getOption().tryGetVariableValue("save_type", new RefObject())) {
            String appid = getOption().getVariableValue("currbizappid");
            // Permission is checked for the link's org, in the app resolved from currbizappid,
            // against the sitbs_coanddimref entity and the given permission item.
            boolean hasOrgPermission = SITPermissionServiceHelper.hasOrgPermission(dataObject.getLong("org.id"), AppHelper.getAppNumberById(appid), "sitbs_coanddimref", "47156aff000000ac");
            if (!hasOrgPermission) {
                // 当前用户无社保公积金管理组织的数据权限，请联系管理员。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前用户无社保公积金管理组织的数据权限，请联系管理员。", "CoanddimRefValidator_9", "sit-sitbs-opplugin", new Object[0]));
                return false;
            }
        }

        DynamicObjectCollection dynamicObjectCollection = dataObject.getDynamicObjectCollection("mulsinsurstd");
        // An empty standards list is rejected here, because the per-standard loop below would
        // otherwise pass with nothing to check.
        if (dynamicObjectCollection == null || dynamicObjectCollection.size() == 0) {
            // 请按要求填写“参保标准”。
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“参保标准”。", "CoanddimRefValidator_4", "sit-sitbs-opplugin", new Object[0]));
            return false;
        }

        // bsed is required because each standard's first effective date is compared against it
        // below.
        Date bsed = dataObject.getDate("bsed");
        if (bsed == null) {
            // 请按要求填写“关联参保标准生效日期”。
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请按要求填写“关联参保标准生效日期”。", "CoanddimRefValidator_5", "sit-sitbs-opplugin", new Object[0]));
            return false;
        }

        // Standards are checked one by one, and checking stops at the first failure, so later
        // standards are not examined.
        for (DynamicObject sinSurStd : dynamicObjectCollection) {
            // 判断参保标准是否已审核
            if (!HRStringUtils.equals(sinSurStd.getString("fbasedataid.status"), "C")) {
                // 找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。", "CoanddimRefValidator_13", "sit-sitbs-opplugin", new Object[0]));
                return false;

            }
            // 判断参保标准是否可用
            if (!HRStringUtils.equals(sinSurStd.getString("fbasedataid.enable"), "1")) {
                // 找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("找不到参保标准，可能的原因有：参保标准不存在或不为已审核可用状态。", "CoanddimRefValidator_13", "sit-sitbs-opplugin", new Object[0]));
                return false;
            }
            // 判断参保标准ID是否已经存在
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_sinsurstd");
            // Queries sitbs_sinsurstd by the referenced standard id, which makes one query per
            // standard.
            if (!hrBaseServiceHelper.isExists(new QFilter("id", "=", sinSurStd.getLong("fbasedataid.id")))) {
                // 参保标准：{0}不存在，请检查。
                addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("参保标准：{0}不存在，请检查。", "CoanddimRefValidator_2", "sit-sitbs-opplugin", new Object[0]), sinSurStd.getString("fbasedataid.name")));
                return false;
            }
            // 判断参保单位ID是否已经存在
            hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_welfarepayer");
            // This payer query does not depend on the standard, but it sits inside the loop, so it
            // runs again for each standard on the link.
            if (!hrBaseServiceHelper.isExists(new QFilter("id", "=", welfarePayer.getPkValue()))) {
                // 参保单位：{0}不存在，请检查。
                addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("参保单位：{0}不存在，请检查。", "CoanddimRefValidator_1", "sit-sitbs-opplugin", new Object[0]), welfarePayer.getString("name")));
                return false;
            }
            // 判断关联生效日期不早于参保标准的最早生效日期
            Date sinSurStdBsed = sinSurStd.getDate("fbasedataid.firstbsed");
            // Equal dates pass. A link that takes effect on the same day as the standard's first
            // effective date is accepted; one day earlier fails.
            if (bsed.before(sinSurStdBsed)) {
                // 关联参保标准生效日期必须大于等于参保标准的最早生效日期。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("关联参保标准生效日期必须大于等于参保标准的最早生效日期。", "CoanddimRefValidator_0", "sit-sitbs-opplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }

    private void validateDataEntities(ExtendedDataEntity[] dataEntities) {
        // The operation key selects the branch, and no other key runs any check.
        String operateKey = this.getOperateKey();
        if (HRStringUtils.equals(operateKey, "save")) {
            // 批量保存
            // 业务校验出错时提示：参保单位：{0}已存在关联参保标准，导入失败。
            // 保存时单笔校验参保单位存在提示：参保单位：{0}已存在关联参保标准。
            Map<String, ExtendedDataEntity> groupMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                if (baseValidate(extendedDataEntity)) {
                    DynamicObject dataObject = extendedDataEntity.getDataEntity();
                    DynamicObject welfarePayer = dataObject.getDynamicObject("welfarepayer");
                    String welfarePayerName = welfarePayer.getString("name");
                    String welfarePayerNumber = welfarePayer.getString("number");
                    // Duplicates are detected by payer number, not by id. For example, with three
                    // rows for number P1, the first is checked against storage and the second and
                    // third get the import-failure message.
                    if (groupMap.containsKey(welfarePayerNumber)) {
                        // 参保单位不可重复
                        addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("参保单位：{0}已存在关联参保标准，导入失败。", "CoanddimRefValidator_6", "sit-sitbs-opplugin", new Object[0]), welfarePayerName));
                    } else {
                        // The entry is registered before the storage check, so a later duplicate
                        // in the batch is flagged even if this first row also fails that check.
                        groupMap.put(welfarePayerNumber, extendedDataEntity);
                        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
                        // Any stored sitbs_coanddimref row with this payer counts, with no version
                        // filter applied.
                        if (hrBaseServiceHelper.isExists(new QFilter("welfarepayer", "=", welfarePayer.getPkValue()))) {
                            // 先校验参保单位是否关联过参保标准，是则报错
                            RefObject<Object> value = new RefObject<>();
                            // The page message is used only when save_type exists and equals
                            // "page". In every other case, including when save_type is absent, the
                            // import message is used.
                            if (this.getOption().tryGetVariableValue("save_type", value) && HRStringUtils.equals(getOption().getVariableValue("save_type"), "page")) {
                                // 单笔自定义报错
                                addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("参保单位：{0}已存在关联参保标准。", "CoanddimRefValidator_8", "sit-sitbs-opplugin", new Object[0]), welfarePayerName));
                            } else {
                                // 批量导入自定义报错
                                addErrorMessage(extendedDataEntity, MessageFormat.format(ResManager.loadKDString("参保单位：{0}已存在关联参保标准，导入失败。", "CoanddimRefValidator_6", "sit-sitbs-opplugin", new Object[0]), welfarePayerName));
                            }
                        }
                    }
                }
            }
        } else if (HRStringUtils.equals(operateKey, "confirmchangenoaudit")) {
            // 已关联参保标准的_参保单位可查看，但不允许修改
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                if (baseValidate(extendedDataEntity)) {
                    DynamicObject dataObject = extendedDataEntity.getDataEntity();
                    // The stored record is found by boid, and only its welfarepayer is loaded for
                    // the comparison.
                    long boId = dataObject.getLong("boid");
                    HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("sitbs_coanddimref");
                    DynamicObject storedLink = hrBaseServiceHelper.queryOne("welfarepayer", new QFilter[]{new QFilter("boid", "=", boId)});
                    // The payer ids are compared, and any difference means the payer was changed
                    // on this link.
                    if (storedLink.getLong("welfarepayer.id") != dataObject.getLong("welfarepayer.id")) {
                        // 参保单位不允许修改;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("参保单位不允许修改", "CoanddimRefValidator_7", "sit-sitbs-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
