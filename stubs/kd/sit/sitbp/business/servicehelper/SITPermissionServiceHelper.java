// Stand-in for the host platform: the current user's permissions, from the stored sys_permgrant rows (app, entity, permitem, org).
package kd.sit.sitbp.business.servicehelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public final class SITPermissionServiceHelper {

    public static final String GRANT_ENTITY = "sys_permgrant";

    private SITPermissionServiceHelper() {
    }

    public static boolean hasPerm(String appId, String entityNumber, String permItemId) {
        return grants(entityNumber, permItemId).stream().anyMatch(grant -> appId.equals(grant.getString("app.id")));
    }

    /**
     * A grant with no org holds for every org.
     */
    public static boolean hasOrgPermission(long orgId, String appNumber, String entityNumber, String permItemId) {
        return grants(entityNumber, permItemId).stream().anyMatch(grant -> appNumber != null
                && appNumber.equals(grant.getString("app.number"))
                && (grant.getLong("org.id") == 0L || grant.getLong("org.id") == orgId));
    }

    /**
     * The ids of the rows that the bills refer to in the field and that were created by the bill's org.
     */
    public static Set<Long> getValidBaseDataEntityIds(List<DynamicObject> dataEntities, String orgField,
                                                      String baseDataField, QFilter filter) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject baseData = dataEntity.getDynamicObject(baseDataField);
            if (baseData != null && baseData.getLong("createorg.id") == dataEntity.getLong(orgField + ".id")
                    && (filter == null || filter.test(baseData))) {
                ids.add(baseData.getLong("id"));
            }
        }
        return ids;
    }

    private static List<DynamicObject> grants(String entityNumber, String permItemId) {
        QFilter filter = new QFilter("entity", "=", entityNumber).and("permitem", "=", permItemId);
        return List.of(new HRBaseServiceHelper(GRANT_ENTITY).query("app,org", filter.toArray()));
    }
}
