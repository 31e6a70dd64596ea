// Stand-in for the Kingdee Cosmic platform (kd.bos): a data row; values in a case-insensitive map, typed by a DynamicObjectType.
// get("a.b") follows nested rows; the typed getters convert the stored value (e.g. getLong of "12").
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private DataEntityState state;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = values.get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v instanceof LocaleString ? ((LocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        Number n = toNumber(v);
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v == null ? "" : v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) v);
        }
        if (v instanceof LocalDate) {
            return Date.from(((LocalDate) v).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("\\d+")) {
            return new Date(Long.parseLong(s));
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("属性" + name + "的值不是日期：" + s, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The collection under name; created empty (of the property's item type) when there is none yet. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type == null ? null : type.getProperty(name);
        DynamicObjectCollection c = new DynamicObjectCollection(
                p instanceof DynamicProperty ? ((DynamicProperty) p).getDynamicComplexPropertyType() : null);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                c.add((DynamicObject) o);
            }
        }
        values.put(name, c);
        return c;
    }

    private static Number toNumber(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof DynamicObject) {
            return toNumber(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0 : new BigDecimal(s);
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
