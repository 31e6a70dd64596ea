/*
 * Covers the remaining services: agent-flow mapping between templates or extraction plans and
 * business objects, quick comparison of two documents, variable positions in text, clause changes
 * in a contract, and single-image classification. Each test saves its own rows and temporary files
 * through Samples, calls a service via the dispatcher and checks codes or fields in the parsed
 * JSON. The last two tests gather the inputs the services reject, together with the error code
 * each one gives.
 */
package kd.ai.cvp.mservice;

import static kd.ai.cvp.mservice.Samples.docx;
import static kd.ai.cvp.mservice.Samples.id;
import static kd.ai.cvp.mservice.Samples.png;
import static kd.ai.cvp.mservice.Samples.save;
import static kd.ai.cvp.mservice.Samples.temp;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/** 智能体流程字段映射，快速单据比对，变量位置抽取与红线条款变更；以及分类、映射、文档格式的规则 */
class OtherServicesTest {
    /**
     * The two clauses differ only in 30 versus 60 days, a single character. The diff and
     * clause-change tests rely on that.
     */
    private static final String V1 = "第一条【付款方式】乙方应在收货后30日内付款。";
    private static final String V2 = "第一条【付款方式】乙方应在收货后60日内付款。";

    @BeforeAll
    static void start() {
        Host.start();
    }

    private static JSONObject call(String service, String method, Object... args) {
        return JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", service, method, args));
    }

    @Test
    void agentFlowListsMappedBusinessObjectsAndTheirFieldMapping() {
        DynamicObject template = save("cvp_template", "number", "AF-" + id(), "name", "发票");
        String tid = template.getPkValue().toString();
        // The plan's templateconfig is keyed by the template id and maps 发票号码 to billno and 备注 to
        // an empty field name.
        DynamicObject plan = save("cvp_plan", "number", "P-" + id(), "businessobject", BusinessDataServiceHelper.loadSingle("demo_contract", "bos_entityobject"),
                "templateconfig", "{\"" + tid + "\":{\"value\":[{\"发票号码\":\"billno\"},{\"备注\":\"\"}]}}");
        // Only the plan saved above refers to this fresh template, so exactly one business object
        // is listed, carrying that plan's id as mapId.
        JSONArray list = call("AgentFlowService", "getBizObjList", tid, "custom", new HashMap<String, String>()).getJSONArray("data");
        assertEquals(1, list.size());
        assertEquals(plan.getPkValue().toString(), list.getJSONObject(0).getString("mapId"));
        assertEquals("demo_contract", list.getJSONObject(0).getString("bizFormId"));

        JSONObject out = call("AgentFlowService", "getTemplateAndMappingFields", tid, "custom", "demo_contract", plan.getPkValue().toString()).getJSONObject("data");
        JSONObject tpl = out.getJSONObject("templateOutput").getJSONObject(template.getString("number"));
        assertEquals("billno", tpl.getJSONObject("data").getJSONObject("发票号码").getString("mappingField"));
        // Only one template field comes out: the 备注 entry, mapped to an empty string, is left out.
        assertEquals(1, tpl.getJSONObject("data").size());
        JSONObject biz = out.getJSONObject("bizOutput").getJSONObject("demo_contract");
        // The business-object side holds the same mapping in reverse, from billno back to 发票号码,
        // and is marked for insert.
        assertEquals("发票号码", biz.getJSONObject("data").getJSONObject("billno").getString("mappingField"));
        assertEquals("insert", biz.getString("dataUpdateType"));
    }

    @Test
    void quickDocDiffComparesTheParagraphsOfTwoDocx() throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("baseUrl", temp("a.docx", docx("采购合同", V1)));
        // The compare document keeps the title, changes the clause and adds a third paragraph.
        // That gives two differences: a modify, then an insert.
        param.put("compareUrl", temp("b.docx", docx("采购合同", V2, "第三条本合同一式两份。")));
        JSONObject data = call("OcrQuickDocDiffService", "quickDocDiff", param).getJSONObject("data");
        assertEquals(2, data.getIntValue("diffSum"));
        JSONObject first = data.getJSONArray("details").getJSONObject(0);
        assertEquals("modify", first.getString("diffType"));
        assertEquals(V2, first.getString("compareText"));
        assertEquals("insert", data.getJSONArray("details").getJSONObject(1).getString("diffType"));
    }

    @Test
    void variablesSiteAndRedClauseAlter() throws Exception {
        JSONArray vars = call("OcrService", "extractVariablesSite", "甲方：星辰科技；合同金额：5000元。").getJSONArray("data");
        assertEquals("合同金额", vars.getJSONObject(1).getString("text"));
        JSONObject value = vars.getJSONObject(1).getJSONArray("elements").getJSONObject(0);
        assertEquals("5000元", value.getString("text"));
        // Begin counts characters. In 甲方：星辰科技；合同金额：5000元。 the digit 5 follows 13 characters
        // (indexes 0 to 12), so begin is 13.
        assertEquals(13, value.getIntValue("begin"));

        // The second argument is a JSON map from clause title to the expected clause text, here
        // V1. The document itself holds the changed V2 clause.
        JSONArray red = call("OcrService", "getContractRedClauseAlter", temp("c.docx", docx("采购合同", V2)), "{\"付款方式\":\"" + V1 + "\"}").getJSONArray("data");
        assertEquals(V2, red.getJSONObject(0).getString("trgContent"));
        JSONObject change = red.getJSONObject(0).getJSONArray("modifyDetail").getJSONObject(0);
        // Only the differing character is reported: 3 from 30 before, 6 from 60 after.
        assertEquals("3", change.getString("modifyTextBefore"));
        assertEquals("6", change.getString("modifyTextAfter"));
    }

    @Test
    void classifierRules() throws Exception {
        String file = temp("x.png", png("收款收据"));
        long cls = (Long) save("cvp_cls_info", "number", "C-" + id(), "name", "分类器").getPkValue();
        // A random id matches no classifier and gives 40002. A saved classifier with no push
        // template yet gives 40005.
        assertEquals(40002, classify(id(), file, 100).getIntValue("errorCode"));
        assertEquals(40005, classify(cls, file, 100).getIntValue("errorCode"));
        save("cvp_cls_push_template", "classifyid", cls, "included_template", save("cvp_template", "number", "T-" + id()), "keyoword", "发票");
        // The size argument is declared, not read from the file. 20L << 20 is 20,971,520 bytes and
        // is refused with 40002, while the same file declared as 100 bytes passes.
        assertEquals(40002, classify(cls, file, 20L << 20).getIntValue("errorCode"));
        // The image text holds no 发票 keyword, and the result names no template.
        assertEquals("not found", classify(cls, file, 100).getJSONObject("data").getString("templateNumber"));
    }

    /**
     * Argument order is business object, classifier id, file name, extension, declared size, file
     * url and storage type.
     */
    private static JSONObject classify(long cls, String file, long size) {
        return call("OcrClassifierService", "singleClassify", "demo_contract", cls, "x.png", "png", size, file, "tmp");
    }

    @Test
    void mappingAndDocumentRules() throws Exception {
        // Mapping type "other" is refused with 40002. So is, further down, a business object the
        // relate config does not name.
        assertEquals(40002, call("AgentFlowService", "getBizObjList", "1", "other", new HashMap<String, String>()).getIntValue("errorCode"));
        DynamicObject plan = save("cvp_ie_mouldplan", "number", "IE-" + id(), "name", "方案");
        String pid = plan.getPkValue().toString();
        DynamicObject relate = save("cvp_ie_relateconfig", "number", "R-" + id(), "businessobj", BusinessDataServiceHelper.loadSingle("demo_contract", "bos_entityobject"),
                "relateconfig", "{\"" + pid + "\":{\"value\":[{\"part_a\":\"name\"}]}}");
        assertEquals(0, call("AgentFlowService", "getTemplateAndMappingFields", pid, "ie", "demo_contract", relate.getPkValue().toString()).getIntValue("errorCode"));
        assertEquals(40002, call("AgentFlowService", "getTemplateAndMappingFields", pid, "ie", "other_bill", relate.getPkValue().toString()).getIntValue("errorCode"));

        Map<String, String> param = new HashMap<>();
        param.put("baseUrl", temp("a.png", png("x")));
        // Without compareUrl the request fails with 40002. With the same file on both sides it
        // fails with 403001.
        assertEquals(40002, call("OcrQuickDocDiffService", "quickDocDiff", param).getIntValue("errorCode"));
        param.put("compareUrl", param.get("baseUrl"));
        assertEquals(403001, call("OcrQuickDocDiffService", "quickDocDiff", param).getIntValue("errorCode"));
        // A clause argument that is not JSON gives 30010, and an empty one gives 40002.
        assertEquals(30010, call("OcrService", "getContractRedClauseAlter", param.get("baseUrl"), "条款").getIntValue("errorCode"));
        assertEquals(40002, call("OcrService", "getContractRedClauseAlter", param.get("baseUrl"), "").getIntValue("errorCode"));
    }
}
