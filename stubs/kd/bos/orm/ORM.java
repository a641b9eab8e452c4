// Stand-in for the host platform: the in-memory store of the whole process, entity number to rows keyed by id.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;

public final class ORM {

    private static final Map<String, Map<Long, DynamicObject>> STORE = new LinkedHashMap<>();

    private static final AtomicLong LAST_ID = new AtomicLong(100000L);

    private ORM() {
    }

    public static synchronized long genLongId() {
        return LAST_ID.incrementAndGet();
    }

    /**
     * Inserts or replaces a copy of the row by id; a row with id 0 gets a new id first.
     */
    public static synchronized void save(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = genLongId();
            row.set("id", id);
        }
        LAST_ID.accumulateAndGet(id, Math::max);
        STORE.computeIfAbsent(row.getDataEntityType().getName(), k -> new LinkedHashMap<>()).put(id, copy(row));
    }

    /**
     * A copy of the stored row, or null.
     */
    public static synchronized DynamicObject load(String entityNumber, Object pk) {
        Long id = key(pk);
        DynamicObject row = id == null ? null : STORE.getOrDefault(entityNumber, Map.of()).get(id);
        return row == null ? null : copy(row);
    }

    /**
     * Copies of every stored row of the entity.
     */
    public static synchronized List<DynamicObject> rows(String entityNumber) {
        List<DynamicObject> rows = new ArrayList<>();
        STORE.getOrDefault(entityNumber, Map.of()).values().forEach(row -> rows.add(copy(row)));
        return rows;
    }

    public static synchronized void delete(String entityNumber, Object pk) {
        Long id = key(pk);
        if (id != null && STORE.containsKey(entityNumber)) {
            STORE.get(entityNumber).remove(id);
        }
    }

    public static synchronized Set<String> entities() {
        return Set.copyOf(STORE.keySet());
    }

    public static synchronized void clear() {
        STORE.clear();
    }

    private static Long key(Object pk) {
        return pk == null || String.valueOf(pk).isEmpty() ? null : Long.valueOf(String.valueOf(pk));
    }

    private static DynamicObject copy(DynamicObject row) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(SerializationUtils.serializeToBase64(row));
    }
}
