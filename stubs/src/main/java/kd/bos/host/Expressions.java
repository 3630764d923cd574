package kd.bos.host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * Part of the host stand-in: the small expression language of the platform's select lists, sort keys and data-set
 * formulas ("debitamount-creditamount as factamt", "0 monthbalance", "a = 1 and b.c is not null"). Paths are read
 * through a resolver; numbers are computed as BigDecimal (whole numbers stay Long where both sides are whole).
 */
public final class Expressions {

    private static final Map<String, Node> CACHE = new ConcurrentHashMap<>();

    private Expressions() {
    }

    /** Splits a select list into pairs of expression and alias ("a.b" keeps its path as its name). */
    public static List<String[]> splitSelect(String select) {
        List<String[]> items = new ArrayList<>();
        if (select == null) {
            return items;
        }
        for (String part : splitTopLevel(select)) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            List<String> tokens = tokenize(item);
            int n = tokens.size();
            if (n >= 3 && "as".equalsIgnoreCase(tokens.get(n - 2)) && isIdentifier(tokens.get(n - 1))) {
                items.add(new String[] {item.substring(0, lastIndexOfWord(item, tokens.get(n - 2))).trim(),
                        tokens.get(n - 1)});
            } else if (n >= 2 && isIdentifier(tokens.get(n - 1)) && endsOperand(tokens.get(n - 2))
                    && !isKeyword(tokens.get(n - 1)) && !isKeyword(tokens.get(n - 2))) {
                items.add(new String[] {item.substring(0, item.length() - tokens.get(n - 1).length()).trim(),
                        tokens.get(n - 1)});
            } else {
                items.add(new String[] {item, item});
            }
        }
        return items;
    }

    /** True when the text is one plain path ("a", "a.b.c"). */
    public static boolean isPath(String expr) {
        return expr != null && expr.trim().matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)*")
                && !isKeyword(expr.trim());
    }

    /** The paths an expression reads. */
    public static Set<String> paths(String expr) {
        Set<String> found = new LinkedHashSet<>();
        parse(expr).collect(found);
        return found;
    }

    public static Object eval(String expr, Function<String, Object> resolver) {
        return parse(expr).eval(resolver);
    }

    public static boolean test(String expr, Function<String, Object> resolver) {
        return truth(eval(expr, resolver));
    }

    private static Node parse(String expr) {
        return CACHE.computeIfAbsent(expr, e -> {
            Parser p = new Parser(tokenize(e));
            Node node = p.or();
            if (p.pos < p.tokens.size()) {
                throw new IllegalArgumentException("cannot read expression: " + e);
            }
            return node;
        });
    }

    // ---- tokens

    private static List<String> splitTopLevel(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        parts.add(cur.toString());
        return parts;
    }

    static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int j = i + 1;
                StringBuilder sb = new StringBuilder("'");
                while (j < s.length()) {
                    if (s.charAt(j) == '\'' && j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                        sb.append('\'');
                        j += 2;
                    } else if (s.charAt(j) == '\'') {
                        break;
                    } else {
                        sb.append(s.charAt(j++));
                    }
                }
                tokens.add(sb.toString());
                i = j + 1;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_'
                        || s.charAt(j) == '.')) {
                    j++;
                }
                tokens.add(s.substring(i, j));
                i = j;
            } else if (i + 1 < s.length() && (s.startsWith("<=", i) || s.startsWith(">=", i)
                    || s.startsWith("<>", i) || s.startsWith("!=", i) || s.startsWith("==", i))) {
                tokens.add(s.substring(i, i + 2));
                i += 2;
            } else {
                tokens.add(String.valueOf(c));
                i++;
            }
        }
        return tokens;
    }

    private static boolean isIdentifier(String t) {
        return t != null && !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_');
    }

    private static boolean isKeyword(String t) {
        switch (t.toLowerCase()) {
            case "and":
            case "or":
            case "not":
            case "is":
            case "null":
            case "in":
            case "like":
            case "as":
            case "true":
            case "false":
                return true;
            default:
                return false;
        }
    }

    private static boolean endsOperand(String t) {
        return isIdentifier(t) || Character.isDigit(t.charAt(0)) || t.startsWith("'") || ")".equals(t);
    }

    private static int lastIndexOfWord(String item, String word) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)\\b" + word + "\\b").matcher(item);
        int at = -1;
        while (m.find()) {
            at = m.start();
        }
        return at;
    }

    // ---- values

    static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static BigDecimal num(Object v) {
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        return new BigDecimal(v.toString().trim());
    }

    private static boolean whole(Object v) {
        return v == null || v instanceof Long || v instanceof Integer || v instanceof Short;
    }

    private static Object arith(String op, Object a, Object b) {
        if ("+".equals(op) && (a instanceof String || b instanceof String)) {
            return (a == null ? "" : a.toString()) + (b == null ? "" : b.toString());
        }
        BigDecimal x = num(a);
        BigDecimal y = num(b);
        BigDecimal r;
        switch (op) {
            case "+":
                r = x.add(y);
                break;
            case "-":
                r = x.subtract(y);
                break;
            case "*":
                r = x.multiply(y);
                break;
            case "/":
                if (y.signum() == 0) {
                    return null;
                }
                r = x.divide(y, 10, RoundingMode.HALF_UP).stripTrailingZeros();
                return r;
            default:
                throw new IllegalArgumentException(op);
        }
        if (whole(a) && whole(b) && !"/".equals(op)) {
            return r.longValue();
        }
        return r;
    }

    // ---- tree

    private interface Node {
        Object eval(Function<String, Object> resolver);

        default void collect(Set<String> paths) {
        }
    }

    private static final class Parser {
        private final List<String> tokens;
        private int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        private String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        private boolean accept(String t) {
            if (t.equalsIgnoreCase(peek() == null ? "" : peek())) {
                pos++;
                return true;
            }
            return false;
        }

        Node or() {
            Node left = and();
            while (accept("or")) {
                Node l = left;
                Node r = and();
                left = new Node() {
                    public Object eval(Function<String, Object> f) {
                        return truth(l.eval(f)) || truth(r.eval(f));
                    }

                    public void collect(Set<String> p) {
                        l.collect(p);
                        r.collect(p);
                    }
                };
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (accept("and")) {
                Node l = left;
                Node r = not();
                left = new Node() {
                    public Object eval(Function<String, Object> f) {
                        return truth(l.eval(f)) && truth(r.eval(f));
                    }

                    public void collect(Set<String> p) {
                        l.collect(p);
                        r.collect(p);
                    }
                };
            }
            return left;
        }

        Node not() {
            if (accept("not")) {
                Node inner = not();
                return new Node() {
                    public Object eval(Function<String, Object> f) {
                        return !truth(inner.eval(f));
                    }

                    public void collect(Set<String> p) {
                        inner.collect(p);
                    }
                };
            }
            return comparison();
        }

        Node comparison() {
            Node left = additive();
            String t = peek();
            if (t == null) {
                return left;
            }
            if (accept("is")) {
                boolean negate = accept("not");
                accept("null");
                return new Node() {
                    public Object eval(Function<String, Object> f) {
                        Object v = left.eval(f);
                        boolean isNull = v == null || "".equals(v);
                        return negate != isNull;
                    }

                    public void collect(Set<String> p) {
                        left.collect(p);
                    }
                };
            }
            boolean negate = false;
            if ("not".equalsIgnoreCase(t) && pos + 1 < tokens.size()
                    && ("in".equalsIgnoreCase(tokens.get(pos + 1)) || "like".equalsIgnoreCase(tokens.get(pos + 1)))) {
                pos++;
                negate = true;
                t = peek();
            }
            final boolean neg = negate;
            if (accept("in")) {
                accept("(");
                List<Node> items = new ArrayList<>();
                while (!accept(")")) {
                    items.add(additive());
                    accept(",");
                }
                return new Node() {
                    public Object eval(Function<String, Object> f) {
                        Object v = left.eval(f);
                        for (Node n : items) {
                            if (QFilter.compare(v, n.eval(f)) == 0) {
                                return !neg;
                            }
                        }
                        return neg;
                    }

                    public void collect(Set<String> p) {
                        left.collect(p);
                        items.forEach(n -> n.collect(p));
                    }
                };
            }
            if (accept("like")) {
                Node right = additive();
                return new Node() {
                    public Object eval(Function<String, Object> f) {
                        Object v = left.eval(f);
                        String pattern = String.valueOf(right.eval(f));
                        boolean m = v != null && v.toString().matches(pattern.replace(".", "\\.")
                                .replace("%", ".*").replace("_", "."));
                        return neg != m;
                    }

                    public void collect(Set<String> p) {
                        left.collect(p);
                        right.collect(p);
                    }
                };
            }
            final String op = t;
            switch (op) {
                case "=":
                case "==":
                case "!=":
                case "<>":
                case ">":
                case "<":
                case ">=":
                case "<=":
                    pos++;
                    Node right = additive();
                    return new Node() {
                        public Object eval(Function<String, Object> f) {
                            int c = QFilter.compare(left.eval(f), right.eval(f));
                            switch (op) {
                                case "=":
                                case "==":
                                    return c == 0;
                                case "!=":
                                case "<>":
                                    return c != 0;
                                case ">":
                                    return c > 0;
                                case "<":
                                    return c < 0;
                                case ">=":
                                    return c >= 0;
                                default:
                                    return c <= 0;
                            }
                        }

                        public void collect(Set<String> p) {
                            left.collect(p);
                            right.collect(p);
                        }
                    };
                default:
                    return left;
            }
        }

        Node additive() {
            Node left = term();
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = tokens.get(pos++);
                Node l = left;
                Node r = term();
                left = binary(op, l, r);
            }
            return left;
        }

        Node term() {
            Node left = unary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = tokens.get(pos++);
                Node l = left;
                Node r = unary();
                left = binary(op, l, r);
            }
            return left;
        }

        private Node binary(String op, Node l, Node r) {
            return new Node() {
                public Object eval(Function<String, Object> f) {
                    return arith(op, l.eval(f), r.eval(f));
                }

                public void collect(Set<String> p) {
                    l.collect(p);
                    r.collect(p);
                }
            };
        }

        Node unary() {
            if (accept("-")) {
                Node inner = unary();
                return binary("-", f -> 0L, inner);
            }
            return primary();
        }

        Node primary() {
            String t = peek();
            if (t == null) {
                throw new IllegalArgumentException("expression ends too early");
            }
            pos++;
            if ("(".equals(t)) {
                Node inner = or();
                accept(")");
                return inner;
            }
            if (t.startsWith("'")) {
                String s = t.substring(1);
                return f -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                Object n = t.contains(".") ? (Object) new BigDecimal(t) : (Object) Long.parseLong(t);
                return f -> n;
            }
            if ("null".equalsIgnoreCase(t)) {
                return f -> null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                boolean b = "true".equalsIgnoreCase(t);
                return f -> b;
            }
            if ("(".equals(peek())) {
                return function(t);
            }
            return new Node() {
                public Object eval(Function<String, Object> f) {
                    return f.apply(t);
                }

                public void collect(Set<String> p) {
                    p.add(t);
                }
            };
        }

        private Node function(String name) {
            accept("(");
            List<Node> args = new ArrayList<>();
            while (!accept(")")) {
                args.add(or());
                accept(",");
            }
            String fn = name.toLowerCase();
            return new Node() {
                public Object eval(Function<String, Object> f) {
                    switch (fn) {
                        case "abs":
                            Object v = args.get(0).eval(f);
                            return v == null ? null : num(v).abs();
                        case "isnull":
                        case "coalesce":
                        case "ifnull":
                            for (Node a : args) {
                                Object x = a.eval(f);
                                if (x != null) {
                                    return x;
                                }
                            }
                            return null;
                        default:
                            throw new IllegalArgumentException("unknown function: " + name);
                    }
                }

                public void collect(Set<String> p) {
                    args.forEach(a -> a.collect(p));
                }
            };
        }
    }
}
