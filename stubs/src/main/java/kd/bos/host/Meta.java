// Stand-in for the Kingdee Cosmic platform: the host's entity metadata, read from the classpath resources
// metadata/entities.json (the app's) and metadata/bos-entities.json (the platform's), in this format:
// entity number -> {table ("t_"+number), pk (column, "fid"), kind ("bill" | "basedata"), pktype ("text": pk = number),
// name (display name), fields {name: "type[:column]" | "basedata:entity[:column]" | "mulbasedata:entity[:table]"},
// entries {name: {table (main table+"_"+name), pk ("fentryid"), name, fields}}}. Entry tables also hold fid (parent
// pk) and fseq; a multi-basedata table (main table+"_"+field) holds fid, fbasedataid, fseq.
package kd.bos.host;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.io.ByteStreams;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * Unlike the platform, which takes entity types from published form metadata, this host builds
 * them only from the JSON resources on the classpath.
 */
public final class Meta {
    private static Map<String, Ent> entities;

    private Meta() {
    }

    /** A table-backed entity or entry row: type, table, pk column and fields (keys in lower case). */
    public static final class Ent {
        public final String number;
        public final String table;
        public final String pk;
        public final boolean textPk;
        public final Ent parent;
        public final Map<String, Field> fields = new LinkedHashMap<>();
        public final Map<String, Ent> entries = new LinkedHashMap<>();
        final JSONObject def;
        public DynamicObjectType type;

        Ent(String number, JSONObject def, Ent parent) {
            this.number = number;
            this.def = def;
            this.parent = parent;
            this.table = def.getString("table") != null ? def.getString("table")
                    : parent == null ? "t_" + number : parent.table + "_" + number;
            this.pk = def.getString("pk") != null ? def.getString("pk") : parent == null ? "fid" : "fentryid";
            this.textPk = "text".equals(def.getString("pktype"));
        }

        public Field field(String name) {
            return fields.get(name.toLowerCase());
        }
    }

    /** A field: kind text|longtext|int|long|decimal|boolean|date|locale|basedata|mulbasedata. */
    public static final class Field {
        public final String name;
        public final String kind;
        public final String ref;
        /** The column; for mulbasedata its table. */
        public final String column;
        public DynamicObjectType rowType;

        Field(Ent owner, String name, String spec) {
            String[] p = spec.split(":");
            this.name = name;
            this.kind = p[0].trim();
            boolean complex = kind.endsWith("basedata");
            this.ref = complex ? p[1].trim() : null;
            String col = p.length > (complex ? 2 : 1) ? p[complex ? 2 : 1].trim() : null;
            this.column = col != null ? col : "mulbasedata".equals(kind) ? owner.table + "_" + name : "f" + name;
        }
    }

    public static synchronized Map<String, Ent> all() {
        if (entities == null) {
            Map<String, Ent> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String res : new String[]{"metadata/bos-entities.json", "metadata/entities.json"}) {
                JSONObject defs = readJson(res);
                for (String number : defs.keySet()) {
                    Ent e = parse(number, defs.getJSONObject(number), null);
                    JSONObject entries = e.def.getJSONObject("entries");
                    if (entries != null) {
                        for (String en : entries.keySet()) {
                            e.entries.put(en.toLowerCase(), parse(en, entries.getJSONObject(en), e));
                        }
                    }
                    map.put(number, e);
                }
            }
            for (Ent e : map.values()) {
                e.type = "basedata".equals(e.def.getString("kind")) ? new BasedataEntityType(e.number) : new MainEntityType(e.number);
                build(map, e);
                for (Ent en : e.entries.values()) {
                    en.type = new EntryType(en.number);
                    build(map, en);
                    DynamicProperty p = new DynamicProperty(en.number, DynamicObjectCollection.class);
                    p.setDynamicComplexPropertyType(en.type);
                    e.type.addProperty(p);
                }
            }
            entities = map;
        }
        return entities;
    }

    /** The entity of that number (ignoring case); null if none. */
    public static Ent find(String number) {
        return number == null ? null : all().get(number.trim());
    }

    public static Ent entity(String number) {
        Ent e = find(number);
        if (e == null) {
            throw new KDBizException("实体不存在：" + number);
        }
        return e;
    }

    public static MainEntityType type(String number) {
        return (MainEntityType) entity(number).type;
    }

    /** The preset rows of metadata/bos-data.json and metadata/data.json: entity number -> rows. */
    static JSONObject[] presetData() {
        return new JSONObject[]{readJson("metadata/bos-data.json"), readJson("metadata/data.json")};
    }

    static JSONObject readJson(String resource) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream in = (cl != null ? cl : Meta.class.getClassLoader()).getResourceAsStream(resource)) {
            if (in == null) {
                return new JSONObject();
            }
            return JSON.parseObject(new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (Exception e) {
            throw new KDBizException("元数据读取失败：" + resource + "，" + e.getMessage());
        }
    }

    private static Ent parse(String number, JSONObject def, Ent parent) {
        Ent e = new Ent(number, def, parent);
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                e.fields.put(name.toLowerCase(), new Field(e, name, fields.getString(name)));
            }
        }
        return e;
    }

    private static void build(Map<String, Ent> map, Ent e) {
        if (e.def.getString("name") != null) {
            e.type.setDisplayName(new LocaleString(e.def.getString("name")));
        }
        e.type.addProperty(new DynamicProperty("id", e.textPk ? String.class : Long.class));
        if (e.parent != null) {
            e.type.addProperty(new DynamicProperty("seq", Integer.class));
        }
        for (Field f : e.fields.values()) {
            if ("basedata".equals(f.kind)) {
                e.type.addProperty(new BasedataProp(f.name, refType(map.get(f.ref), f.ref)));
            } else if ("mulbasedata".equals(f.kind)) {
                f.rowType = new DynamicObjectType(f.name);
                f.rowType.addProperty(new BasedataProp("fbasedataid", refType(map.get(f.ref), f.ref)));
                e.type.addProperty(new MulBasedataProp(f.name, f.rowType));
            } else {
                e.type.addProperty(new DynamicProperty(f.name, javaType(f.kind)));
            }
        }
    }

    /** The referenced entity as seen from a basedata field: its pk and plain fields. */
    private static RefEntityType refType(Ent ref, String number) {
        RefEntityType t = new RefEntityType(number);
        t.addProperty(new DynamicProperty("id", ref != null && ref.textPk ? String.class : Long.class));
        if (ref != null) {
            ref.fields.values().stream().filter(f -> !f.kind.endsWith("basedata"))
                    .forEach(f -> t.addProperty(new DynamicProperty(f.name, javaType(f.kind))));
        }
        return t;
    }

    static Class<?> javaType(String kind) {
        switch (kind) {
            case "int":
                return Integer.class;
            case "long":
                return Long.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            case "locale":
                return OrmLocaleValue.class;
            default:
                return String.class;
        }
    }

    /** A new empty object of the entity: entries and multi-basedata fields hold empty collections. */
    public static DynamicObject newObject(Ent e) {
        DynamicObject o = e.type.createInstance();
        for (Field f : e.fields.values()) {
            if (f.rowType != null) {
                o.set(f.name, new DynamicObjectCollection(f.rowType));
            }
        }
        for (Ent en : e.entries.values()) {
            o.set(en.number, new DynamicObjectCollection(en.type));
        }
        return o;
    }

    static boolean isEmptyPk(Object pk) {
        return pk == null || StringUtils.isEmpty(pk.toString().trim()) || "0".equals(pk.toString().trim());
    }
}
