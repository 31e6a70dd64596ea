// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a DynamicObject: a name and its properties in declaration order.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private String extendName;
    private LocaleString displayName;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The entity this one extends; its own name when it extends none. */
    public String getExtendName() {
        return extendName == null ? name : extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    /** The property of that name, ignoring case; null if none. */
    public IDataEntityProperty getProperty(String propName) {
        IDataEntityProperty p = properties.get(propName);
        if (p == null) {
            for (IDataEntityProperty q : properties.values()) {
                if (q.getName().equalsIgnoreCase(propName)) {
                    return q;
                }
            }
        }
        return p;
    }

    public <P extends DynamicProperty> P addProperty(P property) {
        property.setOrdinal(properties.size());
        property.setParent(this);
        properties.put(property.getName(), property);
        return property;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    @Override
    public String toString() {
        return name;
    }
}
