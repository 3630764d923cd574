/*
 * Opens one shared connection lazily. On opening it registers a TO_DATE alias, runs the schema's
 * statements (split at lines ending in a semicolon, with comment lines dropped) and reads table
 * and column remarks into the mirror maps. query refills each mirrored table whose name appears as
 * a word in the SQL, then runs the statement. update also snapshots those tables by FID, or by
 * FENTRYID for entry tables, before and after, and writes the difference back. New bill rows
 * become stored objects, changed columns are converted and set, and vanished bill ids are removed
 * from every source entity.
 */
package kd.bos.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the Cosmic platform's database under raw SQL: one in-memory H2 database (SQL Server mode, as KSQL
 * reads), made on first use from the schema file shipped with the main code (cas_schema.sql).
 * <p>
 * The platform keeps the ORM's data in the same database, so raw SQL sees and changes the bills. Here the ORM data
 * lives in {@link MemoryStore}; a table whose schema comment names an entity ("cas_paybill", or "cas_paybill.entry"
 * for an entry table, several names split by commas) is filled from the store's objects before a statement reads
 * it, and rows that the statement changed, added or removed are written back to the store. Column i
 * mirrors property i without its leading "f" (and without a trailing "id" for references), unless a column comment
 * names the property ("org:bos_org" for a reference, "iscommitbe:boolean" for a flag).
 */
public final class SqlStore {

    public static final String SCHEMA = "cas_schema.sql";
    private static final String URL = "jdbc:h2:mem:cas;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";

    private static Connection conn;
    /** Mirrored table (upper case) -> its sources. */
    private static final Map<String, List<Source>> MIRRORS = new LinkedHashMap<>();
    /** Mirrored table (upper case) -> column (upper case) -> comment. */
    private static final Map<String, Map<String, String>> COLUMN_NOTES = new HashMap<>();
    private static final Pattern WORD = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private SqlStore() {
    }

    /** An entity (and entry) whose objects fill a table. */
    private static final class Source {
        final String entity;
        final String entry;

        Source(String spec) {
            String[] p = spec.trim().split("\\.", 2);
            entity = p[0];
            entry = p.length > 1 ? p[1] : null;
        }
    }

    public static synchronized Connection connection() {
        if (conn == null) {
            try {
                Class.forName("org.h2.Driver");
                conn = DriverManager.getConnection(URL);
                try (Statement s = conn.createStatement()) {
                    s.execute("CREATE ALIAS IF NOT EXISTS TO_DATE FOR \"" + SqlStore.class.getName() + ".toDate\"");
                    for (String stmt : splitScript(readSchema())) {
                        s.execute(stmt);
                    }
                }
                readMirrors();
            } catch (SQLException | ClassNotFoundException e) {
                conn = null;
                throw new IllegalStateException("cannot open the stand-in database: " + e.getMessage(), e);
            }
        }
        return conn;
    }

    /** Empties every table (the schema stays). Does nothing when the database was never opened. */
    public static synchronized void clear() {
        if (conn == null) {
            return;
        }
        try (Statement s = conn.createStatement();
                ResultSet rs = conn.getMetaData().getTables(null, "PUBLIC", "%", new String[] {"TABLE"})) {
            List<String> tables = new ArrayList<>();
            while (rs.next()) {
                tables.add(rs.getString("TABLE_NAME"));
            }
            for (String t : tables) {
                s.execute("DELETE FROM \"" + t + "\"");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Begins a transaction on the database, nested in an open one: where a rollback returns to. */
    public static synchronized Savepoint begin() {
        try {
            connection().setAutoCommit(false);
            return conn.setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void rollback(Savepoint savepoint) {
        try {
            conn.rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Commits what is left when the outermost handle closes. */
    public static synchronized void end() {
        try {
            if (conn != null && !conn.getAutoCommit()) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** KSQL's to_date(x): a date from a date or its text. */
    public static Timestamp toDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return Timestamp.valueOf(t.length() == 10 ? t + " 00:00:00" : t);
    }

    /** The table of an entity, where the schema mirrors it; else the entity name. */
    public static synchronized String tableOf(String entityName) {
        connection();
        for (Map.Entry<String, List<Source>> e : MIRRORS.entrySet()) {
            for (Source s : e.getValue()) {
                if (s.entry == null && s.entity.equals(entityName)) {
                    return e.getKey();
                }
            }
        }
        return entityName;
    }

    // ---- statements

    public interface ResultReader<T> {
        T read(ResultSet rs) throws Exception;
    }

    public static synchronized <T> T query(String sql, Object[] params, ResultReader<T> reader) {
        Connection c = connection();
        List<String> mirrored = mirroredTables(sql);
        params = prepareMeta(sql, params);
        try {
            for (String t : mirrored) {
                fill(t);
            }
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return reader.read(rs);
                }
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " -- " + sql, e);
        }
    }

    /** Runs one statement once for each parameter set; returns the rows changed by each. */
    public static synchronized int[] update(String sql, List<Object[]> paramSets) {
        Connection c = connection();
        List<String> mirrored = mirroredTables(sql);
        try {
            Map<String, Map<Object, Map<String, Object>>> before = new LinkedHashMap<>();
            for (String t : mirrored) {
                fill(t);
                before.put(t, snapshot(t));
            }
            int[] counts = new int[paramSets.size()];
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                for (int i = 0; i < paramSets.size(); i++) {
                    bind(ps, paramSets.get(i));
                    counts[i] = ps.executeUpdate();
                }
            }
            for (String t : mirrored) {
                writeBack(t, before.get(t), snapshot(t));
            }
            return counts;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " -- " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toSql(params[i]));
        }
    }

    /** A value as the database takes it: parameters' values, ids of objects, flags as '1'/'0', dates as timestamps. */
    public static Object toSql(Object v) {
        if (v instanceof kd.bos.dataentity.SqlParameter) {
            v = ((kd.bos.dataentity.SqlParameter) v).getValue();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Date && !(v instanceof Timestamp) && !(v instanceof java.sql.Date)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof Enum) {
            return v.toString();
        }
        return v;
    }

    /** The platform's entity table: every entity named in a lookup has its row (the stand-in knows all entities). */
    private static Object[] prepareMeta(String sql, Object[] params) {
        if (!sql.toUpperCase(Locale.ROOT).contains("T_META_ENTITYINFO") || params == null) {
            return params;
        }
        for (Object p : params) {
            Object v = toSql(p);
            if (v instanceof String && ((String) v).matches("[a-z][a-z0-9_]*")) {
                try (PreparedStatement check = conn.prepareStatement(
                        "SELECT COUNT(*) FROM T_META_ENTITYINFO WHERE FENTITYKEY = ?")) {
                    check.setString(1, (String) v);
                    try (ResultSet rs = check.executeQuery()) {
                        rs.next();
                        if (rs.getInt(1) == 0) {
                            try (PreparedStatement ins = conn.prepareStatement(
                                    "INSERT INTO T_META_ENTITYINFO (FID, FENTITYKEY, FTABLEID) VALUES (?, ?, ?)")) {
                                ins.setString(1, (String) v);
                                ins.setString(2, (String) v);
                                ins.setLong(3, MemoryStore.nextId());
                                ins.executeUpdate();
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return params;
    }

    // ---- mirrors of the ORM store

    private static List<String> mirroredTables(String sql) {
        List<String> found = new ArrayList<>();
        Matcher m = WORD.matcher(sql);
        while (m.find()) {
            String w = m.group().toUpperCase(Locale.ROOT);
            if (MIRRORS.containsKey(w) && !found.contains(w)) {
                found.add(w);
            }
        }
        return found;
    }

    private static void readMirrors() throws SQLException {
        MIRRORS.clear();
        COLUMN_NOTES.clear();
        try (Statement s = conn.createStatement();
                ResultSet rs = s.executeQuery("SELECT TABLE_NAME, REMARKS FROM INFORMATION_SCHEMA.TABLES "
                        + "WHERE TABLE_SCHEMA = 'PUBLIC' AND REMARKS IS NOT NULL AND REMARKS <> ''")) {
            while (rs.next()) {
                List<Source> sources = new ArrayList<>();
                for (String spec : rs.getString(2).split(",")) {
                    sources.add(new Source(spec));
                }
                MIRRORS.put(rs.getString(1).toUpperCase(Locale.ROOT), sources);
            }
        }
        try (Statement s = conn.createStatement();
                ResultSet rs = s.executeQuery("SELECT TABLE_NAME, COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS "
                        + "WHERE TABLE_SCHEMA = 'PUBLIC' AND REMARKS IS NOT NULL AND REMARKS <> ''")) {
            while (rs.next()) {
                COLUMN_NOTES.computeIfAbsent(rs.getString(1).toUpperCase(Locale.ROOT), k -> new HashMap<>())
                        .put(rs.getString(2).toUpperCase(Locale.ROOT), rs.getString(3).trim());
            }
        }
    }

    private static List<String> columns(String table) throws SQLException {
        List<String> cols = new ArrayList<>();
        try (ResultSet rs = conn.getMetaData().getColumns(null, "PUBLIC", table, "%")) {
            while (rs.next()) {
                cols.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
            }
        }
        return cols;
    }

    private static boolean isEntryTable(String table) {
        return MIRRORS.get(table).get(0).entry != null;
    }

    private static String keyColumn(String table) {
        return isEntryTable(table) ? "FENTRYID" : "FID";
    }

    /** Refills a mirrored table from the store. */
    private static void fill(String table) throws SQLException {
        List<String> cols = columns(table);
        try (Statement s = conn.createStatement()) {
            s.execute("DELETE FROM " + table);
        }
        for (Source src : MIRRORS.get(table)) {
            for (DynamicObject obj : MemoryStore.rows(src.entity)) {
                if (src.entry == null) {
                    insertRow(table, cols, obj, obj.getPkValue(), null, 0);
                } else if (obj.getValues().get(src.entry) instanceof DynamicObjectCollection) {
                    int seq = 1;
                    for (DynamicObject row : (DynamicObjectCollection) obj.getValues().get(src.entry)) {
                        insertRow(table, cols, row, obj.getPkValue(), row.getPkValue(), seq++);
                    }
                }
            }
        }
    }

    private static void insertRow(String table, List<String> cols, DynamicObject obj, Object billPk, Object entryPk,
            int seq) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        boolean entry = entryPk != null;
        for (String col : cols) {
            Object v;
            if ("FID".equals(col)) {
                v = billPk;
            } else if (entry && "FENTRYID".equals(col)) {
                v = entryPk;
            } else if (entry && "FSEQ".equals(col) && obj.get("seq") == null) {
                v = seq;
            } else {
                String prop = propertyOf(table, col, obj);
                v = prop == null ? null : obj.get(prop);
            }
            if (v instanceof DynamicObjectCollection) {
                continue;
            }
            v = toSql(v);
            if (v != null) {
                names.add(col);
                values.add(v);
            }
        }
        if (names.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
                .append(String.join(", ", names)).append(") VALUES (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        try (PreparedStatement ps = conn.prepareStatement(sql.append(')').toString())) {
            for (int i = 0; i < values.size(); i++) {
                ps.setObject(i + 1, values.get(i));
            }
            ps.executeUpdate();
        }
    }

    /** The property a column mirrors on an object (null where none). */
    private static String propertyOf(String table, String col, DynamicObject obj) {
        String note = note(table, col);
        if (note != null) {
            return note.split(":")[0];
        }
        String name = col.toLowerCase(Locale.ROOT).startsWith("f") ? col.substring(1) : col;
        String key = keyOf(obj, name);
        if (key == null && name.toLowerCase(Locale.ROOT).endsWith("id") && name.length() > 2) {
            key = keyOf(obj, name.substring(0, name.length() - 2));
        }
        return key;
    }

    private static String note(String table, String col) {
        Map<String, String> notes = COLUMN_NOTES.get(table);
        return notes == null ? null : notes.get(col);
    }

    private static String keyOf(DynamicObject obj, String name) {
        for (String k : obj.getValues().keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    private static Map<Object, Map<String, Object>> snapshot(String table) throws SQLException {
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        String key = keyColumn(table);
        try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("SELECT * FROM " + table)) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), rs.getObject(i));
                }
                rows.put(MemoryStore.normalize(row.get(key)), row);
            }
        }
        return rows;
    }

    private static void writeBack(String table, Map<Object, Map<String, Object>> before,
            Map<Object, Map<String, Object>> after) {
        Source src = MIRRORS.get(table).get(0);
        for (Map.Entry<Object, Map<String, Object>> e : after.entrySet()) {
            Map<String, Object> old = before.get(e.getKey());
            if (old == null) {
                if (src.entry == null) {
                    DynamicObject obj = MemoryStore.newObject(src.entity);
                    obj.set("id", e.getKey());
                    for (Map.Entry<String, Object> c : e.getValue().entrySet()) {
                        boolean blank = c.getValue() instanceof String && ((String) c.getValue()).trim().isEmpty();
                        if (!"FID".equals(c.getKey()) && c.getValue() != null && !blank) {
                            setColumn(table, obj, c.getKey(), c.getValue());
                        }
                    }
                    MemoryStore.put(obj);
                }
                continue;
            }
            DynamicObject target = stored(table, e.getValue());
            if (target == null) {
                continue;
            }
            for (Map.Entry<String, Object> c : e.getValue().entrySet()) {
                if (!same(old.get(c.getKey()), c.getValue())) {
                    setColumn(table, target, c.getKey(), c.getValue());
                }
            }
        }
        if (src.entry == null) {
            for (Object pk : before.keySet()) {
                if (!after.containsKey(pk)) {
                    for (Source s : MIRRORS.get(table)) {
                        MemoryStore.remove(s.entity, pk);
                    }
                }
            }
        }
    }

    /** The stored object (or entry row) that a mirrored row came from. */
    private static DynamicObject stored(String table, Map<String, Object> row) {
        Object billPk = MemoryStore.normalize(row.get("FID"));
        for (Source s : MIRRORS.get(table)) {
            DynamicObject bill = MemoryStore.table(s.entity).get(billPk);
            if (bill == null) {
                continue;
            }
            if (s.entry == null) {
                return bill;
            }
            Object entryPk = MemoryStore.normalize(row.get("FENTRYID"));
            Object lines = bill.getValues().get(s.entry);
            if (!(lines instanceof DynamicObjectCollection)) {
                continue;
            }
            for (DynamicObject line : (DynamicObjectCollection) lines) {
                if (entryPk.equals(MemoryStore.normalize(line.getPkValue()))) {
                    return line;
                }
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return a == null ? b == null : a.equals(b);
    }

    private static void setColumn(String table, DynamicObject obj, String col, Object value) {
        String note = note(table, col);
        String prop = propertyOf(table, col, obj);
        String kind = note != null && note.contains(":") ? note.split(":", 2)[1] : null;
        if (prop == null) {
            String name = col.toLowerCase(Locale.ROOT).substring(col.startsWith("F") ? 1 : 0);
            prop = name;
        }
        Object current = obj.get(prop);
        Object v = value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value;
        if (v instanceof java.sql.Date) {
            v = new Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof Integer || v instanceof Short) {
            v = ((Number) v).longValue();
        }
        if ("boolean".equals(kind) || current instanceof Boolean) {
            v = v != null && ("1".equals(v.toString().trim()) || "true".equalsIgnoreCase(v.toString().trim()));
        } else if (current instanceof DynamicObject || (kind != null && !kind.isEmpty())) {
            String refEntity = current instanceof DynamicObject
                    ? ((DynamicObject) current).getDataEntityType().getName() : kind;
            long id = v == null ? 0L : new BigDecimal(v.toString().trim()).longValue();
            if (id == 0L) {
                v = null;
            } else {
                DynamicObject ref = new DynamicObject(EntityMetadataCache.getDataEntityType(refEntity));
                ref.set("id", id);
                v = ref;
            }
        } else if (current instanceof BigDecimal && v != null && !(v instanceof BigDecimal)) {
            v = new BigDecimal(v.toString().trim());
        } else if (current instanceof String && v != null) {
            v = v.toString();
        }
        obj.set(prop, v);
    }

    // ---- schema file

    private static String readSchema() {
        try (InputStream in = SqlStore.class.getClassLoader().getResourceAsStream(SCHEMA)) {
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> splitScript(String script) {
        List<String> stmts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (String line : script.split("\n")) {
            String t = line.trim();
            if (t.startsWith("--") || t.isEmpty()) {
                continue;
            }
            cur.append(line).append('\n');
            if (t.endsWith(";")) {
                String stmt = cur.toString().trim();
                stmts.add(stmt.substring(0, stmt.length() - 1));
                cur.setLength(0);
            }
        }
        if (cur.toString().trim().length() > 0) {
            stmts.add(cur.toString().trim());
        }
        return stmts;
    }
}
