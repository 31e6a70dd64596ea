// Stand-in for the Kingdee Cosmic platform: the host's database. An H2 database at HostSettings.dbUrl(), opened on first
// use: one table per entity (pk column + field columns), per entry (pk, fid, fseq + fields) and per multi-basedata
// field (fid, fbasedataid, fseq), made from Meta; preset rows of metadata/bos-data.json and metadata/data.json
// ({entity: [{field: value, entry: [{...}], mulfield: [pk or number]}]}, "${setting}" / "${encrypt:setting}" values)
// go into empty tables. Objects are read whole (basedata fields as the referenced objects, 3 levels deep) and
// filtered/sorted in Java by Rows; saving writes the whole object (MERGE on the pk, entries and multi-basedata rows
// rewritten). Raw SQL (DB.update) runs on the same tables. All access is serialised on one lock.
package kd.bos.host;

import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.host.Meta.Ent;
import kd.bos.host.Meta.Field;
import kd.bos.orm.query.QFilter;

/**
 * Each load reads every row of the entity's tables and filters and sorts in Java, while the
 * platform's ORM sends filters and ordering to the database as SQL.
 */
public final class Store {
    private static final Object LOCK = new Object();
    private static final int MAX_DEPTH = 3;
    private static final AtomicLong LAST_ID = new AtomicLong();
    private static final Pattern SETTING = Pattern.compile("\\$\\{(encrypt:)?([^}]+)}");
    private static Connection keeper;

    private Store() {
    }

    /** A new connection to the host's database (the caller closes it). */
    public static Connection connection() {
        synchronized (LOCK) {
            try {
                if (keeper == null) {
                    keeper = DriverManager.getConnection(HostSettings.dbUrl());
                    createTables();
                    for (JSONObject data : Meta.presetData()) {
                        preset(data);
                    }
                }
                return DriverManager.getConnection(HostSettings.dbUrl());
            } catch (SQLException e) {
                throw dbError(e);
            }
        }
    }

    /** A unique, increasing id (time based, so it stays unique over restarts). */
    public static long genLongId() {
        long now = System.currentTimeMillis() << 10;
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    /** Runs raw SQL (java.util.Date parameters as timestamps); returns the updated row count. */
    public static int update(String sql, Object[] params) {
        synchronized (LOCK) {
            try (Connection c = connection()) {
                return exec(c, sql, params == null ? new Object[0] : params);
            } catch (SQLException e) {
                throw dbError(e);
            }
        }
    }

    /** Whole objects of the entity matching all filters, in order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        Ent e = Meta.entity(entity);
        synchronized (LOCK) {
            try (Snap s = new Snap()) {
                List<DynamicObject> out = s.rows(e.table).stream().map(r -> s.build(e, r, 0))
                        .filter(o -> Rows.match(o, filters)).collect(Collectors.toList());
                Rows.sort(out, orderBy);
                return out;
            }
        }
    }

    /**
     * Plain rows whose properties are the selected names as written ("a", "b.c", "entry.f"; "entry.*" = the entry's
     * id, seq and fields; "id" always there). Basedata values are given as their pk. Naming an entry anywhere gives
     * one row per entry row (a main row without entry rows gives one row with empty entry values).
     */
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        Ent e = Meta.entity(entity);
        List<String> names = new ArrayList<>();
        for (String n : select == null ? new String[0] : select.split(",")) {
            n = n.trim();
            Ent en = n.endsWith(".*") ? e.entries.get(n.substring(0, n.length() - 2).toLowerCase()) : null;
            if (en != null) {
                names.add(en.number + ".id");
                names.add(en.number + ".seq");
                en.fields.values().forEach(f -> names.add(en.number + "." + f.name));
            } else if (!n.isEmpty()) {
                names.add(n);
            }
        }
        List<String> paths = new ArrayList<>(names);
        if (orderBy != null) {
            paths.add(orderBy);
        }
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    addPaths(paths, f);
                }
            }
        }
        Set<Ent> used = new LinkedHashSet<>();
        for (String p : paths) {
            for (String part : p.split(",")) {
                Ent en = e.entries.get(part.trim().split("[.\\s]")[0].toLowerCase());
                if (en != null) {
                    used.add(en);
                }
            }
        }
        // The query loads whole objects and picks out the selected properties afterwards, while
        // the platform selects only the named columns in SQL.
        List<DynamicObject> rows = load(entity, null, null);
        for (Ent en : used) {
            List<DynamicObject> flat = new ArrayList<>();
            for (DynamicObject o : rows) {
                List<DynamicObject> items = o.getDynamicObjectCollection(en.number);
                for (DynamicObject item : items.isEmpty() ? Collections.<DynamicObject>singletonList(null) : items) {
                    DynamicObject copy = new DynamicObject(o.getDataEntityType());
                    o.getDataEntityType().getProperties().keySet().forEach(k -> copy.set(k, o.get(k)));
                    copy.set(en.number, item);
                    flat.add(copy);
                }
            }
            rows = flat;
        }
        rows = rows.stream().filter(o -> Rows.match(o, filters)).collect(Collectors.toList());
        Rows.sort(rows, orderBy);
        DynamicObjectType type = new DynamicObjectType(e.number);
        names.forEach(n -> type.addProperty(new DynamicProperty(n, Object.class)));
        if (type.getProperty("id") == null) {
            type.addProperty(new DynamicProperty("id", Object.class));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(type);
        for (DynamicObject o : top > 0 && rows.size() > top ? rows.subList(0, top) : rows) {
            DynamicObject r = out.addNew();
            type.getProperties().keySet().forEach(n -> r.set(n, Rows.plain(Rows.resolve(o, n))));
        }
        return out;
    }

    private static void addPaths(List<String> paths, QFilter f) {
        paths.add(f.getProperty());
        f.getNests().forEach(n -> addPaths(paths, n.getFilter()));
    }

    /** Inserts or updates each object with its entries and multi-basedata rows; new objects get an id. */
    public static void save(DynamicObject[] objects) {
        synchronized (LOCK) {
            try (Connection c = connection()) {
                for (DynamicObject o : objects) {
                    write(c, Meta.entity(o.getDataEntityType().getName()), o, null);
                }
            } catch (SQLException e) {
                throw dbError(e);
            }
            try (Snap s = new Snap()) {
                for (DynamicObject o : objects) {
                    s.refs(Meta.entity(o.getDataEntityType().getName()), o);
                }
            }
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        Ent e = Meta.entity(entity);
        synchronized (LOCK) {
            List<DynamicObject> found = load(entity, filters, null);
            try (Connection c = connection()) {
                for (DynamicObject o : found) {
                    clearChildren(c, e, o.getPkValue());
                    exec(c, "delete from " + e.table + " where " + e.pk + "=?", o.getPkValue());
                }
            } catch (SQLException ex) {
                throw dbError(ex);
            }
            return found.size();
        }
    }

    /** The next running number of the entity: initials of its number's parts + 6 digits, e.g. CIH-000001. */
    public static String nextNumber(String entity) {
        // The number format is fixed here (initials, a dash and a six-digit counter), while the
        // platform derives numbers from coding rules configured per entity.
        synchronized (LOCK) {
            try (Connection c = connection()) {
                List<Map<String, Object>> r = rows(c, "select fcount from t_host_coderule where fentity=?", entity);
                long n = (r.isEmpty() ? 0 : ((Number) r.get(0).get("fcount")).longValue()) + 1;
                exec(c, "merge into t_host_coderule key(fentity) values(?,?)", entity, n);
                StringBuilder prefix = new StringBuilder();
                for (String part : entity.split("_")) {
                    prefix.append(part.isEmpty() ? "" : Character.toUpperCase(part.charAt(0)));
                }
                return prefix + String.format("-%06d", n);
            } catch (SQLException e) {
                throw dbError(e);
            }
        }
    }

    private static void write(Connection c, Ent e, DynamicObject o, Object parentPk) throws SQLException {
        Object pk = o.getPkValue();
        if (Meta.isEmptyPk(pk)) {
            pk = e.textPk ? o.getString("number") : genLongId();
        }
        if (pk == null) {
            throw new KDBizException("编码为空，无法保存：" + e.number);
        }
        pk = e.textPk ? pk.toString() : scratch(pk).getLong("v");
        o.set("id", pk);
        List<String> cols = new ArrayList<>();
        List<Object> vals = new ArrayList<>();
        cols.add(e.pk);
        vals.add(pk);
        if (e.parent != null) {
            cols.add("fid");
            vals.add(parentPk);
            cols.add("fseq");
            vals.add(o.getInt("seq"));
        }
        for (Field f : e.fields.values()) {
            if (f.rowType == null) {
                Object v = column(c, f, o.get(f.name));
                if ("basedata".equals(f.kind)) {
                    o.set(f.name, v);
                }
                cols.add(f.column);
                vals.add(v);
            }
        }
        exec(c, "merge into " + e.table + " (" + String.join(",", cols) + ") key(" + e.pk + ") values ("
                + cols.stream().map(x -> "?").collect(Collectors.joining(",")) + ")", vals.toArray());
        clearChildren(c, e, pk);
        for (Field f : e.fields.values()) {
            if (f.rowType != null && o.get(f.name) instanceof Collection) {
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(f.name)) {
                    row.set("fbasedataid", refPk(c, f, row.get("fbasedataid")));
                    exec(c, "insert into " + f.column + " (fid,fbasedataid,fseq) values (?,?,?)", pk, row.get("fbasedataid"), ++seq);
                }
            }
        }
        for (Ent en : e.entries.values()) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(en.number);
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getInt("seq") == 0) {
                    rows.get(i).set("seq", i + 1);
                }
                write(c, en, rows.get(i), pk);
            }
        }
    }

    private static void clearChildren(Connection c, Ent e, Object pk) throws SQLException {
        for (Field f : e.fields.values()) {
            if (f.rowType != null) {
                exec(c, "delete from " + f.column + " where fid=?", pk);
            }
        }
        for (Ent en : e.entries.values()) {
            for (Field f : en.fields.values()) {
                if (f.rowType != null) {
                    exec(c, "delete from " + f.column + " where fid in (select " + en.pk + " from " + en.table + " where fid=?)", pk);
                }
            }
            exec(c, "delete from " + en.table + " where fid=?", pk);
        }
    }

    /** The column value of a field value (types converted as DynamicObject's getters do). */
    private static Object column(Connection c, Field f, Object v) throws SQLException {
        if (v == null) {
            return null;
        }
        DynamicObject s = scratch(v);
        switch (f.kind) {
            case "basedata":
                return refPk(c, f, v);
            case "int":
                return s.getInt("v");
            case "long":
                return s.getLong("v");
            case "decimal":
                return s.getBigDecimal("v");
            case "boolean":
                return s.getBoolean("v");
            case "date":
                Date d = s.getDate("v");
                return d == null ? null : new Timestamp(d.getTime());
            default:
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : s.getString("v");
        }
    }

    /** The referenced pk of a basedata value: an object, a pk, or (text pk, or a "number" field) a number. */
    private static Object refPk(Connection c, Field f, Object v) throws SQLException {
        Ent r = Meta.find(f.ref);
        Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        if (Meta.isEmptyPk(pk) || r != null && r.textPk) {
            return Meta.isEmptyPk(pk) ? null : pk.toString();
        }
        String text = pk.toString().trim();
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        Field number = r == null ? null : r.field("number");
        List<Map<String, Object>> found = number == null ? Collections.emptyList()
                : rows(c, "select " + r.pk + " from " + r.table + " where " + number.column + "=?", text);
        if (found.isEmpty()) {
            throw new KDBizException("基础资料不存在：" + f.ref + "，" + text);
        }
        return found.get(0).get(r.pk);
    }

    private static DynamicObject scratch(Object v) {
        DynamicObject s = new DynamicObject(null);
        s.set("v", v);
        return s;
    }

    private static int exec(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Date) ? new Timestamp(((Date) p).getTime()) : p);
            }
            return ps.executeUpdate();
        }
    }

    private static List<Map<String, Object>> rows(Connection c, String sql, Object... params) {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (int i = 1; i <= n; i++) {
                        Object v = rs.getObject(i);
                        row.put(rs.getMetaData().getColumnLabel(i), v instanceof Clob ? ((Clob) v).getSubString(1, (int) ((Clob) v).length()) : v);
                    }
                    out.add(row);
                }
            }
            return out;
        } catch (SQLException e) {
            throw dbError(e);
        }
    }

    private static KDException dbError(SQLException e) {
        return new KDException(e, new ErrorCode("bos.dbError", "数据库操作失败：%s"), e.getMessage());
    }

    private static void createTables() throws SQLException {
        try (Statement st = keeper.createStatement()) {
            st.execute("create table if not exists t_host_coderule (fentity varchar primary key, fcount bigint)");
            for (Ent e : Meta.all().values()) {
                createTable(st, e, null);
                for (Ent en : e.entries.values()) {
                    createTable(st, en, e.textPk ? "varchar" : "bigint");
                }
            }
        }
    }

    private static void createTable(Statement st, Ent e, String parentPkType) throws SQLException {
        String pkType = e.textPk ? "varchar" : "bigint";
        st.execute("create table if not exists " + e.table + " (" + e.pk + " " + pkType + " primary key)");
        if (parentPkType != null) {
            st.execute("alter table " + e.table + " add column if not exists fid " + parentPkType);
            st.execute("alter table " + e.table + " add column if not exists fseq int");
        }
        for (Field f : e.fields.values()) {
            Ent ref = f.ref == null ? null : Meta.find(f.ref);
            String refType = ref != null && ref.textPk ? "varchar" : "bigint";
            if (f.rowType != null) {
                st.execute("create table if not exists " + f.column + " (fid " + pkType + ", fbasedataid " + refType + ", fseq int)");
            } else {
                st.execute("alter table " + e.table + " add column if not exists " + f.column + " " + sqlType(f.kind, refType));
            }
        }
    }

    private static String sqlType(String kind, String refType) {
        switch (kind) {
            case "longtext":
                return "clob";
            case "int":
                return "int";
            case "long":
                return "bigint";
            case "decimal":
                return "decimal(38,10)";
            case "boolean":
                return "boolean";
            case "date":
                return "timestamp";
            case "basedata":
                return refType;
            default:
                return "varchar";
        }
    }

    private static void preset(JSONObject data) {
        for (String number : data.keySet()) {
            Ent e = Meta.entity(number);
            if (((Number) rows(keeper, "select count(*) n from " + e.table).get(0).get("n")).longValue() > 0) {
                continue;
            }
            JSONArray list = data.getJSONArray(number);
            DynamicObject[] objects = new DynamicObject[list.size()];
            for (int i = 0; i < objects.length; i++) {
                objects[i] = Meta.newObject(e);
                fill(e, objects[i], list.getJSONObject(i));
            }
            save(objects);
        }
    }

    private static void fill(Ent e, DynamicObject o, JSONObject json) {
        for (String key : json.keySet()) {
            Object v = json.get(key);
            Ent en = e.entries.get(key.toLowerCase());
            Field f = e.field(key);
            if (en != null) {
                for (Object row : (JSONArray) v) {
                    fill(en, o.getDynamicObjectCollection(en.number).addNew(), (JSONObject) row);
                }
            } else if (f != null && f.rowType != null) {
                for (Object ref : (JSONArray) v) {
                    o.getDynamicObjectCollection(f.name).addNew().set("fbasedataid", ref);
                }
            } else {
                o.set(key, v instanceof String ? setting((String) v) : v);
            }
        }
    }

    /** "${name}" is the host setting (HostSettings' defaults), "${encrypt:name}" its Encrypters encoding. */
    private static String setting(String v) {
        Matcher m = SETTING.matcher(v);
        if (!m.matches()) {
            return v;
        }
        String name = m.group(2).trim();
        String value;
        switch (name) {
            case "cvp.host.clientid":
                value = HostSettings.clientId();
                break;
            case "cvp.host.clientsecret":
                value = HostSettings.clientSecret();
                break;
            case "cvp.host.tenant":
                value = HostSettings.tenantId();
                break;
            case "cvp.host.account":
                value = HostSettings.accountId();
                break;
            case "cvp.host.user":
                value = String.valueOf(HostSettings.userId());
                break;
            default:
                value = HostSettings.get(name, "");
        }
        return m.group(1) != null ? Encrypters.encode(value) : value;
    }

    /** One operation's view of the tables: each table read once, objects built from its rows. */
    private static final class Snap implements AutoCloseable {
        private final Connection c = connection();
        private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
        private final Map<String, Map<String, List<Map<String, Object>>>> groups = new HashMap<>();

        List<Map<String, Object>> rows(String table) {
            return tables.computeIfAbsent(table.toLowerCase(), t -> Store.rows(c, "select * from " + t));
        }

        /** Rows of the table whose column holds the key, in fseq order. */
        List<Map<String, Object>> group(String table, String column, Object key) {
            Map<String, List<Map<String, Object>>> g = groups.get(table + "|" + column);
            if (g == null) {
                g = new HashMap<>();
                for (Map<String, Object> r : rows(table)) {
                    g.computeIfAbsent(key(r.get(column)), k -> new ArrayList<>()).add(r);
                }
                g.values().forEach(l -> l.sort(Comparator.comparingInt(r -> r.get("fseq") instanceof Number ? ((Number) r.get("fseq")).intValue() : 0)));
                groups.put(table + "|" + column, g);
            }
            return g.getOrDefault(key(key), Collections.emptyList());
        }

        private String key(Object v) {
            return v instanceof Number ? String.valueOf(((Number) v).longValue()) : String.valueOf(v).trim();
        }

        DynamicObject build(Ent e, Map<String, Object> row, int depth) {
            DynamicObject o = new DynamicObject(e.type);
            Object pk = row.get(e.pk);
            o.set("id", e.textPk || pk == null ? pk : ((Number) pk).longValue());
            if (e.parent != null) {
                o.set("seq", scratch(row.get("fseq")).getInt("v"));
            }
            for (Field f : e.fields.values()) {
                Object raw = row.get(f.column);
                if ("basedata".equals(f.kind)) {
                    o.set(f.name, ref(f.ref, raw, depth + 1));
                } else if (f.rowType != null) {
                    DynamicObjectCollection c = new DynamicObjectCollection(f.rowType);
                    group(f.column, "fid", pk).forEach(r -> c.addNew().set("fbasedataid", ref(f.ref, r.get("fbasedataid"), depth + 1)));
                    o.set(f.name, c);
                } else {
                    o.set(f.name, value(f.kind, raw));
                }
            }
            for (Ent en : e.entries.values()) {
                DynamicObjectCollection c = new DynamicObjectCollection(en.type);
                group(en.table, "fid", pk).forEach(r -> c.add(build(en, r, depth)));
                o.set(en.number, c);
            }
            return o;
        }

        /** The referenced object (null if missing); past MAX_DEPTH an object holding only the id. */
        DynamicObject ref(String number, Object pk, int depth) {
            if (Meta.isEmptyPk(pk)) {
                return null;
            }
            Ent r = Meta.find(number);
            if (r == null || depth > MAX_DEPTH) {
                DynamicObject shell = new DynamicObject(r != null ? r.type : new DynamicObjectType(number));
                shell.set("id", pk);
                return shell;
            }
            List<Map<String, Object>> found = group(r.table, r.pk, pk);
            return found.isEmpty() ? null : build(r, found.get(0), depth);
        }

        /** After saving (basedata values are then pks): basedata values become the referenced objects. */
        void refs(Ent e, DynamicObject o) {
            for (Field f : e.fields.values()) {
                if ("basedata".equals(f.kind)) {
                    o.set(f.name, ref(f.ref, o.get(f.name), 1));
                } else if (f.rowType != null) {
                    o.getDynamicObjectCollection(f.name).forEach(r -> r.set("fbasedataid", ref(f.ref, r.get("fbasedataid"), 1)));
                }
            }
            e.entries.values().forEach(en -> o.getDynamicObjectCollection(en.number).forEach(r -> refs(en, r)));
        }

        private Object value(String kind, Object raw) {
            DynamicObject s = scratch(raw);
            switch (kind) {
                case "int":
                    return s.getInt("v");
                case "long":
                    return s.getLong("v");
                case "decimal":
                    return raw == null ? java.math.BigDecimal.ZERO : s.getBigDecimal("v");
                case "boolean":
                    return s.getBoolean("v");
                case "locale":
                    return new OrmLocaleValue(s.getString("v"));
                case "text":
                case "longtext":
                    return raw == null ? "" : raw;
                default:
                    return raw;
            }
        }

        @Override
        public void close() {
            try {
                c.close();
            } catch (SQLException e) {
                throw dbError(e);
            }
        }
    }
}
