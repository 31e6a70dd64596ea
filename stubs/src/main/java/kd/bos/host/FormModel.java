// Stand-in for the Kingdee Cosmic platform: the data model of a host form view. Its data entity is a DynamicObject of a
// type built from the form's fields (text/combo "" , boolean false, numbers 0 until set; defaults from the definition).
// setValue converts the value to the field's type (a basedata field takes a DynamicObject, a number or a pk and loads
// the row; a multi-basedata field takes rows or "a,b,..."), also fills a large-text field's "<key>_tag" companion, and
// marks the property business-changed in the data entity's state and raises propertyChanged on the plug-ins when the
// value changes.
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormModel implements IDataModel {
    private final FormView view;
    private final MainEntityType type;
    private final DynamicObject data;
    private final List<String> fieldNames = new ArrayList<>();
    private boolean dataChanged;

    FormModel(FormView view, String formId, JSONObject def) {
        this.view = view;
        this.type = new MainEntityType(formId);
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((name, spec) -> {
                String[] p = spec.toString().split(":", 2);
                fieldNames.add(name);
                if ("basedata".equals(p[0])) {
                    type.addProperty(new BasedataProp(name, new RefEntityType(p[1])));
                } else if ("mulbasedata".equals(p[0])) {
                    DynamicObjectType row = new DynamicObjectType(name);
                    row.addProperty(new BasedataProp("fbasedataid", new RefEntityType(p[1])));
                    type.addProperty(new MulBasedataProp(name, row));
                } else {
                    type.addProperty(new DynamicProperty(name, Meta.javaType(p[0])));
                }
            });
        }
        data = type.createInstance();
        type.getProperties().values().forEach(p -> data.set(p.getName(), convert((DynamicProperty) p, null)));
        JSONObject defaults = def.getJSONObject("defaults");
        if (defaults != null) {
            defaults.forEach((k, v) -> data.set(k, convert(property(k), v)));
        }
    }

    List<String> fieldNames() {
        return fieldNames;
    }

    private DynamicProperty property(String key) {
        IDataEntityProperty p = type.getProperty(key);
        if (p == null) {
            throw new KDBizException("字段不存在：" + type.getName() + "." + key);
        }
        return (DynamicProperty) p;
    }

    /** The value converted to the property's type; null gives the type's empty value. */
    public static Object convert(DynamicProperty p, Object value) {
        if (p instanceof MulBasedataProp) {
            DynamicObjectType rowType = p.getDynamicComplexPropertyType();
            if (value instanceof DynamicObjectCollection) {
                return value;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            Collection<?> items = value instanceof Collection ? (Collection<?>) value
                    : value == null || value.toString().trim().isEmpty() ? new ArrayList<>() : Arrays.asList(value.toString().split(","));
            String ref = ((DynamicProperty) rowType.getProperty("fbasedataid")).getDynamicComplexPropertyType().getName();
            for (Object item : items) {
                rows.addNew().set("fbasedataid", item instanceof DynamicObject ? item : basedata(ref, item.toString().trim()));
            }
            return rows;
        }
        if (p instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null || value.toString().trim().isEmpty()) {
                return value instanceof DynamicObject ? value : null;
            }
            return basedata(p.getDynamicComplexPropertyType().getName(), value.toString().trim());
        }
        Class<?> t = p.getPropertyType();
        String s = value == null ? "" : value.toString().trim();
        if (t == Boolean.class) {
            return value instanceof Boolean ? value : "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        if (t == Date.class) {
            try {
                return value == null || value instanceof Date ? value
                        : s.isEmpty() ? null : new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new KDBizException("日期格式错误：" + s);
            }
        }
        if (t == String.class) {
            return value == null ? "" : value.toString();
        }
        if (t == OrmLocaleValue.class) {
            return value == null || value instanceof OrmLocaleValue ? value : new OrmLocaleValue(value.toString());
        }
        BigDecimal n = s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        return t == Integer.class ? (Object) n.intValue() : t == Long.class ? (Object) n.longValue() : n;
    }

    /** The basedata row of that number, else of that pk. */
    private static DynamicObject basedata(String entity, String numberOrPk) {
        // Looks the text up as a basedata number first and falls back to a pk only when no row has
        // that number. The platform's setValue takes a basedata field's pk or row, and setting a
        // field by number is a separate call (setItemValueByNumber).
        DynamicObject[] byNumber = BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter("number", "=", numberOrPk)});
        Object pk = byNumber != null && byNumber.length > 0 ? byNumber[0].getPkValue()
                : numberOrPk.matches("-?\\d+") ? Long.valueOf(numberOrPk) : numberOrPk;
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, entity);
        if (row == null) {
            throw new KDBizException("基础资料不存在：" + entity + " " + numberOrPk);
        }
        return row;
    }

    private static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> keys = new ArrayList<>();
            ((DynamicObjectCollection) v).forEach(r -> keys.add(key(r.get("fbasedataid"))));
            return keys;
        }
        return v;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        // This stub always returns row 0, whatever the entry and however many rows it has. The
        // platform returns the entry's current (focused) row.
        return 0;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public Object getValue(String key) {
        return data.get(property(key).getName());
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = property(key);
        Object newValue = convert(p, value);
        Object oldValue = data.get(p.getName());
        if (Objects.equals(key(oldValue), key(newValue))) {
            return;
        }
        data.set(p.getName(), newValue);
        IDataEntityProperty tag = type.getProperty(p.getName() + "_tag");
        if (tag != null && newValue instanceof String) {
            data.set(tag.getName(), newValue);
        }
        data.getDataEntityState().setBizChanged(p.getOrdinal(), true);
        dataChanged = true;
        view.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{new ChangeData(0, data, oldValue, newValue)}));
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }
}
