// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a main entity (bill or basedata).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {
    public MainEntityType(String name) {
        super(name);
    }

    /** The fields of the entity and of its entries (an entry's fields stand in place of the entry). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties().values()) {
            DynamicObjectType t = p instanceof DynamicProperty ? ((DynamicProperty) p).getDynamicComplexPropertyType() : null;
            if (t instanceof EntryType) {
                t.getProperties().forEach(all::putIfAbsent);
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }
}
