/*
 * Works over the objects MemoryStore holds. find keeps those that QFilter.testAll accepts. query
 * turns each object, or each line of the one entry that its fields or filters reach, into a flat
 * row keyed by the select aliases, then sorts it by the order-by list and cuts it to top. Paths
 * are walked through references and entries, and a reference with at most one value set is read
 * through the stored object it points to.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's ORM query: filters stored objects and makes flat rows of selected fields,
 * one row per entry line when a field or filter reaches into an entry.
 */
public final class QueryEngine {

    private QueryEngine() {
    }

    /** The stored objects (not copies) of an entity that satisfy the filters. */
    public static List<DynamicObject> find(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : MemoryStore.rows(entityName)) {
            if (QFilter.testAll(filters, path -> values(obj, null, null, path))) {
                found.add(obj);
            }
        }
        return found;
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = parseFields(selectFields);
        // The entry is inferred from the values of the stored objects, not from entity metadata as
        // on the platform. When no stored object holds the field, rows are not split per entry
        // line.
        String entry = null;
        for (DynamicObject obj : MemoryStore.rows(entityName)) {
            for (String[] f : fields) {
                entry = entry != null ? entry : entryOf(obj, f[0]);
            }
            if (filters != null) {
                for (QFilter q : filters) {
                    entry = entry != null || q == null ? entry : entryOf(obj, q.getProperty());
                }
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entityName), null);
        for (DynamicObject obj : MemoryStore.rows(entityName)) {
            List<DynamicObject> lines = new ArrayList<>();
            if (entry != null) {
                lines.addAll(obj.getDynamicObjectCollection(entry));
            }
            if (lines.isEmpty()) {
                // the platform joins entries outward: a bill without lines still gives one row
                lines.add(null);
            }
            for (DynamicObject line : lines) {
                final String entryName = entry;
                if (!QFilter.testAll(filters, path -> values(obj, entryName, line, path))) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
                for (String[] f : fields) {
                    List<Object> vs = values(obj, entryName, line, f[0]);
                    Object v = vs.isEmpty() ? null : vs.get(0);
                    row.set(f[1], v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                rows.add(row);
            }
        }
        sort(rows, orderBy);
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    /** Field list "a, b.c, d as e" to pairs of path and key. */
    public static List<String[]> parseFields(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        if (selectFields == null) {
            return fields;
        }
        for (String f : selectFields.split(",")) {
            String s = f.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] parts = s.split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return fields;
    }

    private static String entryOf(DynamicObject obj, String path) {
        if (path == null) {
            return null;
        }
        String first = path.split("\\.")[0];
        if (obj.get(first) instanceof DynamicObjectCollection) {
            return first;
        }
        if (!obj.getValues().containsKey(first)) {
            for (Object v : obj.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        if (row.getValues().containsKey(first)) {
                            return nameOf(obj, v);
                        }
                    }
                }
            }
        }
        return null;
    }

    private static String nameOf(DynamicObject obj, Object col) {
        for (java.util.Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            if (e.getValue() == col) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The values a path reaches from an object, or from its current entry line. */
    public static List<Object> values(DynamicObject obj, String entryName, DynamicObject line, String path) {
        String[] segs = path.split("\\.");
        if (line != null && segs[0].equals(entryName)) {
            return walk(Collections.singletonList(line), segs, 1);
        }
        if (line != null && !obj.getValues().containsKey(segs[0]) && !"id".equals(segs[0])
                && line.getValues().containsKey(segs[0])) {
            return walk(Collections.singletonList(line), segs, 0);
        }
        if (line == null && !obj.getValues().containsKey(segs[0]) && !"id".equals(segs[0])) {
            List<Object> fromEntries = new ArrayList<>();
            for (Object v : obj.getValues().values()) {
                if (v instanceof DynamicObjectCollection) {
                    fromEntries.addAll(walk(new ArrayList<>((DynamicObjectCollection) v), segs, 0));
                }
            }
            if (!fromEntries.isEmpty()) {
                return fromEntries;
            }
        }
        return walk(Collections.singletonList(obj), segs, 0);
    }

    private static List<Object> walk(List<Object> current, String[] segs, int from) {
        List<Object> cur = current;
        for (int i = from; i < segs.length; i++) {
            List<Object> next = new ArrayList<>();
            for (Object o : cur) {
                if (o instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) o) {
                        next.add(read(row, segs[i]));
                    }
                } else if (o instanceof DynamicObject) {
                    next.add(read((DynamicObject) o, segs[i]));
                }
            }
            cur = new ArrayList<>();
            for (Object o : next) {
                if (o instanceof DynamicObjectCollection && i < segs.length - 1) {
                    cur.addAll((DynamicObjectCollection) o);
                } else {
                    cur.add(o);
                }
            }
        }
        return cur;
    }

    private static Object read(DynamicObject obj, String name) {
        if (obj.getValues().containsKey(name)) {
            return obj.get(name);
        }
        if ("fid".equalsIgnoreCase(name)) {
            return obj.getPkValue();
        }
        // a reference as stored holds only its id: read the other fields from the referenced object
        String refName = obj.getDataEntityType() == null ? null : obj.getDataEntityType().getName();
        if (obj.getValues().size() <= 1 && obj.getPkValue() != null && refName != null && !refName.isEmpty()) {
            DynamicObject stored = MemoryStore.table(refName).get(MemoryStore.normalize(obj.getPkValue()));
            if (stored != null && stored != obj) {
                return read(stored, name);
            }
        }
        return obj.get(name);
    }

    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            String key = p[0];
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(pick(a, key), pick(b, key));
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        rows.sort(cmp);
    }

    private static Object pick(DynamicObject row, String key) {
        if (!Expressions.isPath(key)) {
            return Expressions.eval(key, path -> pick(row, path));
        }
        List<Object> vs = values(row, null, null, key);
        return vs.isEmpty() ? null : vs.get(0);
    }
}
