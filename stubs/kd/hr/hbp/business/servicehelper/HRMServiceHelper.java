// Stand-in for the host platform: calls a remote business service; only the law entity relation service (hbss relLawEntity) is here.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class HRMServiceHelper {

    /**
     * Where the relation service records which bill uses which law entity.
     */
    public static final String LAW_ENTITY_REL = "hbss_lawentityrel";

    private HRMServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... args) {
        if (!"IHBSSService".equals(serviceName) || !"relLawEntity".equals(methodName)) {
            throw new KDBizException("no service " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        relLawEntity((String) args[0], (String) args[1], (DynamicObject[]) args[2]);
        return null;
    }

    /**
     * On audit records each bill's law entity, on unaudit removes that record; a law entity that
     * is not a stored row fails the whole call before anything is written.
     */
    private static void relLawEntity(String entityNumber, String operationKey, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject lawEntity = bill.getDynamicObject("lawentity");
            if (lawEntity != null && ORM.load(lawEntity.getDataEntityType().getName(), lawEntity.getPkValue()) == null) {
                throw new KDBizException("法律实体 " + lawEntity.getPkValue() + " 不存在。");
            }
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(LAW_ENTITY_REL);
        for (DynamicObject bill : bills) {
            QFilter filter = new QFilter("entity", "=", entityNumber).and("billid", "=", bill.getPkValue());
            helper.delete(Arrays.stream(helper.query("id", filter.toArray())).map(DynamicObject::getPkValue).toArray());
            DynamicObject lawEntity = bill.getDynamicObject("lawentity");
            if ("audit".equals(operationKey) && lawEntity != null) {
                DynamicObject rel = helper.generateEmptyDynamicObject();
                rel.set("entity", entityNumber);
                rel.set("billid", bill.getPkValue());
                rel.set("lawentity", lawEntity);
                helper.save(new DynamicObject[]{rel});
            }
        }
    }
}
