package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the Cosmic platform's grouped data set: the group fields, then one value per aggregate, in the order
 * the aggregates were asked for. A sum over no values is zero.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggregates = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggregates.add(new String[] {"sum", field, alias});
        return this;
    }

    public GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public GroupbyDataSet max(String field, String alias) {
        aggregates.add(new String[] {"max", field, alias});
        return this;
    }

    public GroupbyDataSet min(String field) {
        return min(field, field);
    }

    public GroupbyDataSet min(String field, String alias) {
        aggregates.add(new String[] {"min", field, alias});
        return this;
    }

    public GroupbyDataSet count() {
        return count("count");
    }

    public GroupbyDataSet count(String alias) {
        aggregates.add(new String[] {"count", null, alias});
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        int[] keyIdx = new int[groupFields.length];
        for (int i = 0; i < groupFields.length; i++) {
            keyIdx[i] = meta.getFieldIndex(groupFields[i]);
        }
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<List<Object>, int[]> counts = new LinkedHashMap<>();
        for (Object[] values : source.remaining()) {
            List<Object> key = new ArrayList<>();
            for (int idx : keyIdx) {
                key.add(values[idx] instanceof Number && !(values[idx] instanceof BigDecimal)
                        ? ((Number) values[idx]).longValue() : values[idx]);
            }
            Object[] acc = groups.get(key);
            if (acc == null) {
                acc = new Object[groupFields.length + aggregates.size()];
                for (int i = 0; i < keyIdx.length; i++) {
                    acc[i] = values[keyIdx[i]];
                }
                groups.put(key, acc);
                counts.put(key, new int[1]);
            }
            counts.get(key)[0]++;
            for (int a = 0; a < aggregates.size(); a++) {
                String[] agg = aggregates.get(a);
                int at = groupFields.length + a;
                if ("count".equals(agg[0])) {
                    acc[at] = counts.get(key)[0];
                    continue;
                }
                Object v = values[meta.getFieldIndex(agg[1])];
                if (v == null) {
                    continue;
                }
                if ("sum".equals(agg[0])) {
                    acc[at] = add(acc[at], v);
                } else if (acc[at] == null) {
                    acc[at] = v;
                } else {
                    int c = QFilter.compare(v, acc[at]);
                    if ("max".equals(agg[0]) ? c > 0 : c < 0) {
                        acc[at] = v;
                    }
                }
            }
        }
        // the platform's grouped set is lazy: its source is read only when the grouped set is, so a grouped set
        // that is never read leaves its source whole
        Field[] fields = new Field[groupFields.length + aggregates.size()];
        for (int i = 0; i < groupFields.length; i++) {
            fields[i] = new Field(meta.getField(keyIdx[i]).getName(), meta.getField(keyIdx[i]).getDataType());
        }
        for (int a = 0; a < aggregates.size(); a++) {
            String[] agg = aggregates.get(a);
            DataType type = "count".equals(agg[0]) ? DataType.IntegerType
                    : "sum".equals(agg[0]) ? DataType.BigDecimalType
                    : meta.getField(meta.getFieldIndex(agg[1])).getDataType();
            fields[groupFields.length + a] = new Field(agg[2], type);
        }
        List<Object[]> out = new ArrayList<>(groups.values());
        for (Object[] acc : out) {
            for (int a = 0; a < aggregates.size(); a++) {
                if ("sum".equals(aggregates.get(a)[0]) && acc[groupFields.length + a] == null) {
                    acc[groupFields.length + a] = BigDecimal.ZERO;
                }
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private static Object add(Object sum, Object v) {
        if (sum == null) {
            return v instanceof Number && !(v instanceof BigDecimal) ? ((Number) v).longValue() : v;
        }
        if (sum instanceof Long && (v instanceof Long || v instanceof Integer)) {
            return (Long) sum + ((Number) v).longValue();
        }
        return new BigDecimal(sum.toString()).add(new BigDecimal(v.toString()));
    }
}
