package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the Cosmic platform's DynamicObject: a schemaless bag of properties. An unset number or boolean
 * reads as its zero, a text read as such as empty text, anything else as null; a collection is made on first use.
 */
public class DynamicObject extends DataEntityBase {

    private DynamicObjectType type;
    private final Map<String, Object> values = new Props();
    private DynamicObject parent;
    private final DataEntityState state = new DataEntityState();

    public DynamicObject() {
        this(new DynamicObjectType(""));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType("") : type;
    }

    /** An object of the type with the given id (a reference to a stored object). */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        if (pk != null) {
            set("id", pk);
        }
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.getProperties().containsKey(name);
    }

    public Object get(String name) {
        if (name != null && name.endsWith("_id") && !values.containsKey(name)) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        Object v = values.get(name);
        int dot = name == null ? -1 : name.indexOf('.');
        if (v == null && dot > 0 && !values.containsKey(name)) {
            Object ref = values.get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        if (v == null && type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        return v;
    }

    public Object get(int index) {
        int i = 0;
        for (Object v : values.values()) {
            if (i++ == index) {
                return v;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        String refName = name != null && name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
        DynamicObjectType refType = value instanceof DynamicObject ? null : type.getDeclaredRef(refName);
        if (refType != null) {
            // a declared base data field takes an id (on itself or its "_id" companion): a reference to that object
            boolean empty = value == null || "".equals(value) || (value instanceof Number && ((Number) value).longValue() == 0L);
            values.put(refName, empty ? null : new DynamicObject(refType, value));
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParent(this);
        }
        type.register(name, value);
        values.put(name, value);
    }

    /** The text of a property; an unset one reads as empty text, as the platform's stored text is never null. */
    public String getString(String name) {
        Object v = get(name);
        return v == null ? "" : v.toString();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null || "".equals(v)) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return (Date) v;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (!(v instanceof DynamicObjectCollection)) {
            DynamicObjectCollection col = new DynamicObjectCollection(type.getEntryType(name), this);
            type.register(name, col);
            values.put(name, col);
            return col;
        }
        return (DynamicObjectCollection) v;
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }

    /** Property values by name; names are case-insensitive, as the platform's are. */
    private static class Props extends LinkedHashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        private static Object key(Object name) {
            return name instanceof String ? ((String) name).toLowerCase() : name;
        }

        @Override
        public Object get(Object name) {
            return super.get(key(name));
        }

        @Override
        public boolean containsKey(Object name) {
            return super.containsKey(key(name));
        }

        @Override
        public Object put(String name, Object value) {
            return super.put((String) key(name), value);
        }

        @Override
        public Object remove(Object name) {
            return super.remove(key(name));
        }
    }

    /** The entity's state: only the flags that the project reads. */
    public static class DataEntityState {
        private boolean fromDatabase;

        public boolean getFromDatabase() {
            return fromDatabase;
        }

        public void setFromDatabase(boolean fromDatabase) {
            this.fromDatabase = fromDatabase;
        }
    }
}
