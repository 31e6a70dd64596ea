// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a referenced (basedata) row as seen from the referring field.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RefEntityType extends DynamicObjectType {
    public RefEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getProperties();
    }
}
