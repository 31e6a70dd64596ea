// Stand-in for the Kingdee Cosmic platform (kd.bos): code rules / running numbers (need the host's database).
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public final class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        throw new UnsupportedOperationException("CodeRuleServiceHelper.getCodeRule");
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        throw new UnsupportedOperationException("CodeRuleServiceHelper.getNumber");
    }
}
