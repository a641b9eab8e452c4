/*
 * Holds the country id used for China.
 */
package kd.sit.sitbs.business.socinsurance.constants;

/**
 * 社保公积金 常量
 *
 */
public final class SInsuranceConstants {

    /**
     * 国家/地区: 中国
     */
    public static final Long COUNTRY_ID_CHINA = 1000001L;

    private SInsuranceConstants() {
    }
}
