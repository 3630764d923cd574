package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Stand-in for the Cosmic platform's data-set row: values by field name (case-insensitive) or index.
 * An unset amount reads as zero through getBigDecimal.
 */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        return toLong(get(field));
    }

    public Long getLong(int index) {
        return toLong(get(index));
    }

    public Integer getInteger(String field) {
        Long v = getLong(field);
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return toDecimal(get(field));
    }

    public BigDecimal getBigDecimal(int index) {
        return toDecimal(get(index));
    }

    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim());
    }

    public Date getDate(String field) {
        Object v = get(field);
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        return (Date) v;
    }

    public Timestamp getTimestamp(String field) {
        Date d = getDate(field);
        return d == null ? null : new Timestamp(d.getTime());
    }

    private static Long toLong(Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return new BigDecimal(v.toString().trim()).longValue();
    }

    private static BigDecimal toDecimal(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.getField(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
