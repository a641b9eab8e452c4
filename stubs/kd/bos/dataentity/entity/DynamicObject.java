// Stand-in for the host platform: a data row of an entity, its type and a map of values.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The host's metadata as far as it is seen: "entity.field" (and the bare field name) to the
     * entity that the field refers to, learnt whenever a field is given a referenced row.
     */
    private static final Map<String, String> REF_ENTITIES = new ConcurrentHashMap<>();

    private final DynamicObjectType dataEntityType;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityNumber) {
        this.dataEntityType = new DynamicObjectType(entityNumber);
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    /**
     * A dotted path walks the referenced rows; "x.id" of a reference held by its key alone is
     * that key.
     */
    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (head instanceof DynamicObject) {
            return ((DynamicObject) head).get(rest);
        }
        return "id".equals(rest) ? head : null;
    }

    /**
     * A primary key set on a reference field makes it refer to the stored row with that key.
     */
    public void set(String name, Object value) {
        String entity = dataEntityType.getName();
        if (value instanceof DynamicObject) {
            String refEntity = ((DynamicObject) value).getDataEntityType().getName();
            REF_ENTITIES.put(entity + "." + name, refEntity);
            REF_ENTITIES.put(name, refEntity);
        } else if (value != null && !(value instanceof DynamicObjectCollection)) {
            Object old = values.get(name);
            String refEntity = old instanceof DynamicObject ? ((DynamicObject) old).getDataEntityType().getName()
                    : REF_ENTITIES.getOrDefault(entity + "." + name, REF_ENTITIES.get(name));
            if (refEntity != null) {
                DynamicObject stored = ORM.load(refEntity, value);
                if (stored == null) {
                    stored = new DynamicObject(refEntity);
                    stored.set("id", Long.valueOf(String.valueOf(value)));
                }
                value = stored;
            }
        }
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim()).longValue();
        }
        return 0L;
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() != 0L;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value instanceof String && !((String) value).isEmpty()) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return value instanceof Date ? (Date) value : null;
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * A missing entry is created, stored and returned empty.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(name);
        values.put(name, collection);
        return collection;
    }
}
