// Stand-in for the host platform: reads and writes the rows of one entity in the in-memory store (whole rows, whatever the select list).
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return ORM.rows(entityName).stream().filter(row -> QFilter.testAll(filters, row)).toArray(DynamicObject[]::new);
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return new DynamicObjectCollection(entityName, Arrays.asList(query(selectFields, filters)));
    }

    public boolean isExists(QFilter filter) {
        return query("id", new QFilter[]{filter}).length > 0;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(pk -> ORM.load(entityName, pk)).filter(row -> row != null)
                .toArray(DynamicObject[]::new);
    }

    public void save(DynamicObject[] rows) {
        Arrays.stream(rows).forEach(ORM::save);
    }

    public void delete(Object[] pks) {
        Arrays.stream(pks).forEach(pk -> ORM.delete(entityName, pk));
    }
}
