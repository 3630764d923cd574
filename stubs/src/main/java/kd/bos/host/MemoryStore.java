package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the Cosmic platform's database behind the ORM: one in-memory store, entity name -> id -> object.
 * Objects go in and come out as copies; a referenced object is read fresh from the store when it is there.
 */
public final class MemoryStore {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private MemoryStore() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    public static synchronized void clear() {
        DATA.clear();
        SqlStore.clear();
    }

    /** A copy of the whole store, for a transaction to return to. */
    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : DATA.entrySet()) {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            e.getValue().forEach((pk, obj) -> rows.put(pk, copy(obj, e.getKey(), false, 0)));
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        DATA.clear();
        DATA.putAll(snapshot);
    }

    public static synchronized Map<Object, DynamicObject> table(String entityName) {
        return DATA.computeIfAbsent(entityName, k -> new LinkedHashMap<>());
    }

    public static synchronized void put(DynamicObject obj) {
        String entityName = obj.getDataEntityType().getName();
        assignIds(obj);
        table(entityName).put(normalize(obj.getPkValue()), copy(obj, entityName, false, 0));
        obj.getDataEntityState().setFromDatabase(true);
    }

    public static synchronized boolean remove(String entityName, Object pk) {
        return table(entityName).remove(normalize(pk)) != null;
    }

    public static synchronized DynamicObject get(String entityName, Object pk) {
        DynamicObject stored = table(entityName).get(normalize(pk));
        return stored == null ? null : copy(stored, entityName, true, 0);
    }

    /** Entity name -> ids of the objects stored now. */
    public static synchronized Map<String, List<Object>> keys() {
        Map<String, List<Object>> keys = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Object, DynamicObject>> e : DATA.entrySet()) {
            keys.put(e.getKey(), new ArrayList<>(e.getValue().keySet()));
        }
        return keys;
    }

    /** Stored objects as they stand (not copies): for filters to read. */
    public static synchronized List<DynamicObject> rows(String entityName) {
        return new ArrayList<>(table(entityName).values());
    }

    public static synchronized List<DynamicObject> loadAll(String entityName, Collection<DynamicObject> stored) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject obj : stored) {
            list.add(copy(obj, entityName, true, 0));
        }
        return list;
    }

    public static Object normalize(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) pk);
        }
        if (pk instanceof DynamicObject) {
            return normalize(((DynamicObject) pk).getPkValue());
        }
        return pk;
    }

    /** Gives the object and its entry rows ids where they have none, as the platform does before a save. */
    public static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0L) || "".equals(pk)) {
            obj.set("id", nextId());
        }
        for (Object v : new ArrayList<>(obj.getValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    private static DynamicObject copy(DynamicObject src, String entityName, boolean resolve, int depth) {
        return copy(src, entityName, resolve, depth, new java.util.HashMap<>());
    }

    /**
     * A copy whose references are read from the store; as the platform's ORM does in one load, references to the
     * same stored object (entity and id) are one object.
     */
    private static DynamicObject copy(DynamicObject src, String entityName, boolean resolve, int depth,
            Map<String, DynamicObject> refs) {
        DynamicObject target = new DynamicObject(src.getDataEntityType());
        target.getDataEntityState().setFromDatabase(true);
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection col = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = new DynamicObjectCollection(col.getDynamicObjectType(), target);
                for (DynamicObject row : col) {
                    rows.add(copy(row, entityName, resolve, depth, refs));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String refName = ref.getDataEntityType().getName();
                DynamicObject fresh = null;
                if (resolve && depth < 3 && refName != null && !refName.isEmpty() && ref.getPkValue() != null) {
                    String key = refName + "#" + normalize(ref.getPkValue()) + "#" + depth;
                    fresh = refs.get(key);
                    DynamicObject stored = fresh == null ? table(refName).get(normalize(ref.getPkValue())) : null;
                    if (stored != null) {
                        fresh = copy(stored, refName, true, depth + 1, refs);
                        refs.put(key, fresh);
                    }
                }
                v = fresh != null ? fresh : copy(ref, refName, false, depth + 1);
            }
            target.set(e.getKey(), v);
        }
        return target;
    }

    /** Makes an object of the named entity, for data files and new objects. */
    public static DynamicObject newObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }
}
