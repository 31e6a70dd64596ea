// Stand-in for the Kingdee Cosmic platform (kd.bos): code rules; one rule per entity (id = entity number) giving a running
// number kept in the host's database (kd.bos.host.Store.nextNumber, e.g. CIH-000001 for cvp_ie_history).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        CodeRuleInfo rule = new CodeRuleInfo();
        rule.setId(entityNumber);
        return rule;
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return Store.nextNumber(codeRule.getId());
    }
}
