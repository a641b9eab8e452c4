/*
 * Reads the isrellawentity flag from the sitbs_appparam row. A missing row counts as false, so
 * callers always get a boolean.
 */
package kd.sit.sitbs.business;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保单位 帮助类
 *
 */
public final class WelfarePayerHelper {

    /**
     * 应用参数: isrellawentity (参保单位是否关联法律实体)
     */
    public static final String APP_PARAM_ENTITY = "sitbs_appparam";

    /**
     * The private constructor leaves only the static reader.
     */
    private WelfarePayerHelper() {
    }

    /**
     * 参保单位是否必须关联法律实体，未设置时为否
     */
    public static boolean getIsRelLawentity() {
        DynamicObject appParam = new HRBaseServiceHelper(APP_PARAM_ENTITY).queryOne("isrellawentity", null);
        return appParam != null && appParam.getBoolean("isrellawentity");
    }
}
