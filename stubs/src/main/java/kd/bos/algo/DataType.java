package kd.bos.algo;

/**
 * Stand-in for the Cosmic platform's data-set field type: a named Java type.
 */
public final class DataType {

    public static final DataType StringType = new DataType("String", String.class);
    public static final DataType LongType = new DataType("Long", Long.class);
    public static final DataType IntegerType = new DataType("Integer", Integer.class);
    public static final DataType BigDecimalType = new DataType("BigDecimal", java.math.BigDecimal.class);
    public static final DataType BooleanType = new DataType("Boolean", Boolean.class);
    public static final DataType DateType = new DataType("Date", java.util.Date.class);
    public static final DataType TimestampType = new DataType("Timestamp", java.sql.Timestamp.class);
    public static final DataType AnyType = new DataType("Any", Object.class);

    private final String name;
    private final Class<?> javaType;

    private DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    /** The type of a value, AnyType for null. */
    public static DataType of(Object v) {
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (v instanceof java.util.Date) {
            return DateType;
        }
        return AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
