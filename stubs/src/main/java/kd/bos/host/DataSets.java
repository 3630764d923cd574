package kd.bos.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Part of the host stand-in: data sets of the ORM store. The select list may hold formulas and constants
 * ("debitamount-creditamount as factamt", "0 monthbalance", "currency.name currency"); the sort keys may be formulas
 * too. Rows are made as QueryServiceHelper.query makes them (one a bill, or one an entry line).
 */
public final class DataSets {

    private DataSets() {
    }

    public static DataSet query(String entityName, String selectFields, QFilter[] filters, String orderBy, int start,
            int limit) {
        List<String[]> items = Expressions.splitSelect(selectFields);
        Set<String> paths = new LinkedHashSet<>();
        for (String[] item : items) {
            paths.addAll(Expressions.paths(item[0]));
        }
        List<String> sortKeys = new ArrayList<>();
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : orderBy.split(",")) {
                String p = part.trim();
                String expr = p.replaceAll("(?i)\\s+(asc|desc)$", "");
                sortKeys.add(p);
                paths.addAll(Expressions.paths(expr));
            }
        }
        DynamicObjectCollection rows = paths.isEmpty()
                ? QueryEngine.query(entityName, "id", filters, null, -1)
                : QueryEngine.query(entityName, String.join(",", paths), filters, null, -1);
        List<DynamicObject> sorted = new ArrayList<>(rows);
        Comparator<DynamicObject> cmp = null;
        for (String key : sortKeys) {
            boolean desc = key.toLowerCase().endsWith(" desc");
            String expr = key.replaceAll("(?i)\\s+(asc|desc)$", "");
            Comparator<DynamicObject> c = (a, b) -> QFilter.compare(Expressions.eval(expr, a::get),
                    Expressions.eval(expr, b::get));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            sorted.sort(cmp);
        }
        List<Object[]> values = new ArrayList<>();
        for (int i = Math.max(start, 0); i < sorted.size() && (limit < 0 || values.size() < limit); i++) {
            DynamicObject row = sorted.get(i);
            Object[] v = new Object[items.size()];
            for (int k = 0; k < items.size(); k++) {
                v[k] = Expressions.eval(items.get(k)[0], row::get);
            }
            values.add(v);
        }
        Field[] fields = new Field[items.size()];
        for (int k = 0; k < items.size(); k++) {
            Object sample = null;
            for (Object[] v : values) {
                if (v[k] != null) {
                    sample = v[k];
                    break;
                }
            }
            fields[k] = new Field(items.get(k)[1], sample == null ? DataType.AnyType : DataType.of(sample));
        }
        return new DataSet(new RowMeta(fields), values);
    }

    /** The rows of a data set as objects of a query type (each field a property). */
    public static DynamicObjectCollection toCollection(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectCollection rows = new DynamicObjectCollection(
                new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType("dataset"), null);
        for (Object[] v : ds.remaining()) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            for (int i = 0; i < v.length; i++) {
                row.set(meta.getField(i).getName(), v[i]);
            }
            rows.add(row);
        }
        ds.close();
        for (Field f : meta.getFields()) {
            rows.getDynamicObjectType().register(f.getName());
        }
        return rows;
    }
}
