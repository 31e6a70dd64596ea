// Stand-in for the Kingdee Cosmic platform (kd.bos): a basedata (reference) field; holds the referenced row.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.RefEntityType;

public class BasedataProp extends DynamicProperty {
    public BasedataProp(String name, RefEntityType refType) {
        super(name, DynamicObject.class);
        setDynamicComplexPropertyType(refType);
    }
}
