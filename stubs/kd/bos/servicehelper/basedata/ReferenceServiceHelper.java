// Stand-in for the host platform: finds which entities' stored rows refer to a given row.
package kd.bos.servicehelper.basedata;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;

public final class ReferenceServiceHelper {

    private ReferenceServiceHelper() {
    }

    /**
     * The numbers of the entities with a stored row that refers to the row, in a field or an entry.
     */
    public static Set<String> getReferencingEntities(String entityNumber, Object pk) {
        Set<String> entities = new HashSet<>(16);
        for (String entity : ORM.entities()) {
            if (ORM.rows(entity).stream().anyMatch(row -> refersTo(row.getValues().values(), entityNumber, String.valueOf(pk)))) {
                entities.add(entity);
            }
        }
        return entities;
    }

    private static boolean refersTo(Collection<Object> values, String entityNumber, String pk) {
        for (Object value : values) {
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                if (ref.getDataEntityType().getName().equals(entityNumber) && pk.equals(String.valueOf(ref.getPkValue()))) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (refersTo(entry.getValues().values(), entityNumber, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
