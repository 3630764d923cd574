package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Cosmic platform's Algo: makes in-memory data sets from rows of values.
 */
public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta rowMeta) {
        List<Object[]> list = new ArrayList<>();
        Field[] fields = rowMeta.getFields();
        for (Object[] row : rows) {
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length && i < row.length; i++) {
                values[i] = convert(row[i], fields[i].getDataType());
            }
            list.add(values);
        }
        return new DataSet(rowMeta, list);
    }

    static Object convert(Object v, DataType type) {
        if (v == null) {
            return null;
        }
        if (type == DataType.LongType && !(v instanceof Long)) {
            return new java.math.BigDecimal(v.toString().trim()).longValue();
        }
        if (type == DataType.IntegerType && !(v instanceof Integer)) {
            return new java.math.BigDecimal(v.toString().trim()).intValue();
        }
        if (type == DataType.BigDecimalType && !(v instanceof java.math.BigDecimal)) {
            return new java.math.BigDecimal(v.toString().trim());
        }
        if (type == DataType.StringType && !(v instanceof String)) {
            return v.toString();
        }
        return v;
    }
}
