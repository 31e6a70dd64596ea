// Stand-in for the Kingdee Cosmic platform (kd.bos): an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
    String getName();

    LocaleString getDisplayName();
}
