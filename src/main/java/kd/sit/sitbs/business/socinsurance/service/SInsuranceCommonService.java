/*
 * Checks names for special characters and countries against the countries the current app allows.
 * getCountryInfoForAppIdByOption builds the allowed map once from the operation option.
 * checkCountryWhenImport is then called per row with that map, and an empty map lets every country
 * through.
 */
package kd.sit.sitbs.business.socinsurance.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 社保公积金 公共服务
 *
 */
public final class SInsuranceCommonService {

    /**
     * 名称中不允许出现的特殊字符
     */
    public static final List<String> SPECIAL_CHAR_LIST = Collections.unmodifiableList(Arrays.asList(
            "~", "!", "@", "#", "$", "%", "^", "&", "*", "=", "+", "|", "\\", "/", "<", ">", "?", "'", "\"", ";", "`"));

    /**
     * 应用适用的国家/地区: app (应用), country (国家/地区)
     */
    public static final String APP_COUNTRY_ENTITY = "sitbs_appcountry";

    private SInsuranceCommonService() {
    }

    /**
     * 导入时取当前应用适用的国家/地区：国家/地区ID --> 名称；非导入时为空
     */
    public static Map<String, String> getCountryInfoForAppIdByOption(OperateOption option) {
        Map<String, String> countryInfo = new LinkedHashMap<>(16);
        String appId = option.getVariableValue("currbizappid", null);
        // The map is filled only when the option carries importtag_of_datasource and a non-empty
        // currbizappid. A normal save with neither yields an empty map, so no country check
        // applies.
        if (!option.tryGetVariableValue("importtag_of_datasource", new RefObject<>()) || !HRStringUtils.isNotEmpty(appId)) {
            return countryInfo;
        }
        DynamicObject[] appCountries = new HRBaseServiceHelper(APP_COUNTRY_ENTITY).query("app,country",
                new QFilter("app", "=", appId).toArray());
        for (DynamicObject appCountry : appCountries) {
            // Country ids are stored as strings so they match the String countryId passed to
            // checkCountryWhenImport.
            countryInfo.put(appCountry.getString("country.id"), appCountry.getString("country.name"));
        }
        return countryInfo;
    }

    /**
     * 国家/地区不在应用适用范围内时返回错误信息，否则返回 null
     */
    public static String checkCountryWhenImport(Map<String, String> appInfo, String countryId, String errInfo) {
        // For example, with allowed {"1000001"} and countryId "1000002", the method returns
        // errInfo. With an empty or null map it always returns null.
        if (appInfo == null || appInfo.isEmpty() || appInfo.containsKey(countryId)) {
            return null;
        }
        return errInfo;
    }
}
