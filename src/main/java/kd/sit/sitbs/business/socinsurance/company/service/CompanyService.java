/*
 * Reads welfare payers (sitbs_welfarepayer). One method maps the stored payers among the given ids
 * to their welfare-place ids in a single query. The other lists the entities that reference one
 * payer. Both are static and keep no state between calls.
 */
package kd.sit.sitbs.business.socinsurance.company.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.ReferenceServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 参保单位 服务
 *
 */
public final class CompanyService {

    private static final String WELFARE_PAYER = "sitbs_welfarepayer";

    private CompanyService() {
    }

    /**
     * 已保存的参保单位ID --> 参保地ID
     */
    public static Map<Long, Long> getCompanyAndRefArea(List<Long> ids) {
        // Only positive ids can be stored rows, so nulls, zeros and negatives are dropped. For
        // example, [5, null, 0, -1] becomes [5].
        List<Long> storedIds = ids.stream().filter(id -> id != null && id > 0L).collect(Collectors.toList());
        Map<Long, Long> companyAndAreaMap = new HashMap<>(16);
        // With nothing left after filtering, the method returns an empty map and runs no query.
        if (storedIds.isEmpty()) {
            return companyAndAreaMap;
        }
        DynamicObject[] companies = new HRBaseServiceHelper(WELFARE_PAYER).query("id,placeofwelfare.id",
                new QFilter("id", "in", storedIds).toArray());
        for (DynamicObject company : companies) {
            // Ids that match no stored payer simply have no key in the result.
            companyAndAreaMap.put(company.getLong("id"), company.getLong("placeofwelfare.id"));
        }
        return companyAndAreaMap;
    }

    /**
     * 引用了该参保单位的实体编码，调用方可修改
     */
    public static Set<String> getReferencedBillFromIdsByCompanyId(long companyId) {
        // Whether callers may change the returned set depends on ReferenceServiceHelper, not on
        // this method.
        return ReferenceServiceHelper.getReferencingEntities(WELFARE_PAYER, companyId);
    }
}
