// Stand-in for the Kingdee Cosmic platform (kd.bos): code rule service.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
