package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the Cosmic platform's query filter: evaluated on stored objects, through dotted paths across
 * referenced objects and entry rows. A condition holds when any of the values its path reaches satisfies it.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();
    /** The joined filters in the order they were joined: true for "and", false for "or". */
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter fromSerializedString(String serialized) {
        String[] parts = serialized.split("\u0001", 3);
        return new QFilter(parts[0], parts[1], parts.length > 2 ? parts[2] : null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            ands.add(filter);
            chain.add(new Object[] {Boolean.TRUE, filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            ors.add(filter);
            chain.add(new Object[] {Boolean.FALSE, filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter copy() {
        QFilter f = new QFilter(property, cp, value);
        f.ands.addAll(ands);
        f.ors.addAll(ors);
        f.chain.addAll(chain);
        return f;
    }

    /** The filters joined to this one ("and", and "or" where asked). */
    public List<QFilterNest> getNests(boolean withOr) {
        List<QFilterNest> nests = new ArrayList<>();
        for (QFilter f : ands) {
            nests.add(new QFilterNest("and", f));
        }
        if (withOr) {
            for (QFilter f : ors) {
                nests.add(new QFilterNest("or", f));
            }
        }
        return nests;
    }

    /** A filter joined to another, and how. */
    public static class QFilterNest {
        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** The stand-in's filters are plain property conditions: no joins, exists-subqueries or expressions. */
    public boolean isJoinFilter() {
        return false;
    }

    public boolean isExistsFilter() {
        return false;
    }

    public boolean isExpressValue() {
        return false;
    }

    public boolean isParseExistsValue() {
        return false;
    }

    public boolean isOnMetaJoinPropertyFilter() {
        return false;
    }

    public boolean isJoinSQLFilter() {
        return false;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return property + "\u0001" + cp + "\u0001" + value;
    }

    /**
     * True when the object satisfies this filter; paths are read through the given resolver. Joined filters apply in
     * the order they were joined, as the platform's: a.or(b).and(c) is (a or b) and c.
     */
    public boolean test(Function<String, List<Object>> resolver) {
        boolean result = testSelf(resolver);
        for (Object[] joined : chain) {
            QFilter f = (QFilter) joined[1];
            result = (Boolean) joined[0] ? result && f.test(resolver) : result || f.test(resolver);
        }
        return result;
    }

    /** True when the object satisfies every filter. */
    public static boolean testAll(QFilter[] filters, Function<String, List<Object>> resolver) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(resolver)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(Function<String, List<Object>> resolver) {
        if (property == null || "1".equals(property)) {
            return true;
        }
        String prop = property.trim();
        if (!kd.bos.host.Expressions.isPath(prop)) {
            // an expression of fields ("creditamount+debitamount"), as the platform's KSQL allows, read on the object
            return matches(kd.bos.host.Expressions.eval(prop, path -> {
                List<Object> vs = resolver.apply(path);
                return vs.isEmpty() ? null : vs.get(0);
            }));
        }
        List<Object> found = resolver.apply(prop);
        if (found.isEmpty()) {
            found = Collections.singletonList(null);
        }
        for (Object v : found) {
            if (matches(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (cp) {
            case "is null":
                return v == null || "".equals(v) || " ".equals(v);
            case "is not null":
                return !(v == null || "".equals(v) || " ".equals(v));
            case "=":
                // a collection compared with "=" is read as "in", as the platform's KSQL does
                return value instanceof Collection || value instanceof Object[] ? inValues(v) : compare(v, value) == 0;
            case "!=":
            case "<>":
                return compare(v, value) != 0;
            case ">":
                return v != null && compare(v, value) > 0;
            case ">=":
                return v != null && compare(v, value) >= 0;
            case "<":
                return v != null && compare(v, value) < 0;
            case "<=":
                return v != null && compare(v, value) <= 0;
            case "in":
                return inValues(v);
            case "not in":
                return !inValues(v);
            case "like":
            case "ftlike":
            case "match":
                return v != null && like(v.toString(), String.valueOf(value));
            case "not like":
                return v == null || !like(v.toString(), String.valueOf(value));
            default:
                throw new IllegalArgumentException("unknown compare type: " + cp);
        }
    }

    private boolean inValues(Object v) {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            values = list;
        } else {
            values = Collections.singletonList(value);
        }
        for (Object o : values) {
            if (compare(v, o) == 0) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String text, String pattern) {
        if (!pattern.contains("%") && !pattern.contains("_")) {
            return text.contains(pattern);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        return text.matches(regex.toString());
    }

    /** Compares two values as numbers, dates, booleans or text; null sorts first. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            boolean aEmpty = a == null || "".equals(a) || isZero(a);
            boolean bEmpty = b == null || "".equals(b) || isZero(b);
            return aEmpty && bEmpty ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(bool(a), bool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Long.compare(time(a), time(b));
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null) {
            return na.compareTo(nb);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean isZero(Object o) {
        return o instanceof Number && number(o).signum() == 0;
    }

    private static boolean bool(Object o) {
        return o instanceof Boolean ? (Boolean) o : ("1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString()));
    }

    private static long time(Object o) {
        if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        return o instanceof Number ? ((Number) o).longValue() : 0L;
    }

    private static BigDecimal number(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        String s = o.toString().trim();
        if (s.matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(s);
        }
        return null;
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (ands.isEmpty() ? "" : " and " + ands) + (ors.isEmpty() ? "" : " or " + ors);
    }
}
