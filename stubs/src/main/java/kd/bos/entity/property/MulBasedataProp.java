// Stand-in for the Kingdee Cosmic platform (kd.bos): a multi-basedata field; holds rows that each reference a basedata row ("fbasedataid").
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, DynamicObjectType rowType) {
        super(name, DynamicObjectCollection.class);
        setDynamicComplexPropertyType(rowType);
    }
}
