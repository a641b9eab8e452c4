/*
 * Gives each error its default Chinese text and resource key, and loads the localized text through
 * ResManager. Placeholders such as {0} are filled from the arguments. INSURANCE_ATTR_STOP_SIGN is
 * not an error: it is the separator used to join insurance type names in messages.
 */
package kd.sit.sitbs.business.socinsurance.errinfo;

import kd.bos.dataentity.resource.ResManager;

/**
 * 社保公积金 错误信息
 *
 */
public enum SocInsuranceErrInfoEnum {

    INSURANCE_ITEM_APP_COUNTRY_FAILED("险种项目的国家/地区不在当前应用适用的国家/地区范围内。", "SocInsuranceErrInfoEnum_0"),
    WELFARE_PAYER_APP_COUNTRY_FAILED("参保单位的国家/地区不在当前应用适用的国家/地区范围内。", "SocInsuranceErrInfoEnum_1"),
    // {0}: 未填写的字段
    INSURANCE_ATTR_IS_NULL("请按要求填写“{0}”。", "SocInsuranceErrInfoEnum_2"),
    COMMON_NAME_CAN_NOT_SPECIAL_CHAR("名称不能包含特殊字符。", "SocInsuranceErrInfoEnum_3"),
    SOC_INSURANCE_STD_IMPORT_CAN_NOT_MODIFY_AUDITED_INSUR_AREA("已审核的社保标准不允许修改参保地。", "SocInsuranceErrInfoEnum_4"),
    SOC_IMPORT_STD_COUNTRY_OF_INSUR_AREA_MUST_BE_CHINA("社保标准参保地的国家/地区必须为中国。", "SocInsuranceErrInfoEnum_5"),
    // {0}: 险种名称
    SOC_INSURANCE_STD_IMPORT_CAN_NOT_DEL_INSUR_TYPE("已审核的社保标准不允许删除险种：{0}。", "SocInsuranceErrInfoEnum_6"),
    // {0}: 险种名称
    SOC_IMPORT_STD_CAN_NOT_ADD_INSUR_TYPE("已审核的社保标准不允许新增险种：{0}。", "SocInsuranceErrInfoEnum_7"),
    // 险种名称的分隔符
    INSURANCE_ATTR_STOP_SIGN("、", "SocInsuranceErrInfoEnum_8");

    private final String errInfo;

    private final String resKey;

    SocInsuranceErrInfoEnum(String errInfo, String resKey) {
        this.errInfo = errInfo;
        this.resKey = resKey;
    }

    /**
     * 获取错误信息，有参数时按参数格式化
     */
    public String getErrInfo(Object... args) {
        // The resource key selects the localized text, and errInfo is the fallback. For example,
        // INSURANCE_ATTR_IS_NULL.getErrInfo("X") fills {0} with X.
        return ResManager.loadKDString(errInfo, resKey, "sit-sitbs-business", args);
    }
}
