package kd.sit.sitbs.business.socinsurance.standard.helper;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 社保标准 帮助类
 *
 */
public final class SocInsuranceStandardHelper {

    /**
     * 社保标准维度结果: sinsurstd (社保标准), insurtype (险种), insuranceitem (险种项目), value (值), dataround (舍入规则)
     */
    public static final HRBaseServiceHelper STD_DIM_RS_HELPER = new HRBaseServiceHelper("sitbs_sinsurstddimrs");

    private SocInsuranceStandardHelper() {
    }
}
