/*
 * Calls the information-extraction methods of OcrService and asserts on their JSON replies. One
 * test builds a plan with both extraction flags set and reads its field list. It then shows that
 * both task-creation methods stop at code 401001 and that an unknown-task query reports an error.
 * The other test feeds plans, files and page ranges that each fail one check, all reported as
 * 40002, before a valid range reaches 401001.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.plugin.ie.IeSamples;
import kd.bos.host.Host;
import kd.bos.servicehelper.DispatchServiceHelper;

/** 信息提取微服务：方案字段、创建任务（止于许可）、按任务id查询；方案提取类型、文件和页码在许可之前校验 */
class OcrServiceTieTest {

    @BeforeAll
    static void boot() {
        Host.start();
    }

    private static JSONObject call(String method, Object... args) {
        return JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", method, args));
    }

    @Test
    void planFieldsTaskCreationAndQuery() throws Exception {
        String number = IeSamples.plan(true, true).getString("number");
        // Field lists come back under data, keyed by the plan number. The first entry is part_a,
        // which is not one of the plan's model rows, and the last is the table field tf001 of
        // table tf01.
        JSONArray fields = call("getAllTieFields", number).getJSONObject("data").getJSONArray(number);
        assertEquals("part_a", fields.getJSONObject(0).getString("fnumber"));
        JSONObject table = fields.getJSONObject(fields.size() - 1);
        assertEquals("tf001/标的物名称/true/tf01/标的明细", table.getString("fnumber") + "/" + table.getString("fname") + "/"
                + table.getString("fisTableField") + "/" + table.getString("ftableNumber") + "/" + table.getString("ftableName"));

        String url = IeSamples.contract(1);
        assertEquals(401001, call("createTieTask", url, "1", number, "demo_contract", "1").getIntValue("errorCode"));
        // The V2 method takes the page selection "all", a business-parameter object and a callback
        // object in place of plain strings, and ends at the same 401001 code and message.
        JSONObject v2 = call("createTieTaskV2", url, "all", number, new JSONObject().fluentPut("businessObj", "demo_contract"),
                JSON.parseObject(IeSamples.CALLBACK));
        assertEquals("401001/您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", v2.getIntValue("errorCode") + "/" + v2.getString("description"));
        JSONObject query = call("queryTieTaskResult", "no-such-task").getJSONObject("data");
        assertEquals("error/查询失败，不存在该记录。", query.getString("status") + "/" + query.getString("progress"));
    }

    @Test
    void planExtractTypeFileAndPagesAreCheckedBeforeTheLicence() throws Exception {
        String url = IeSamples.contract(2);
        String none = IeSamples.plan(false, false).getString("number");
        String plan = IeSamples.plan(false, true).getString("number");
        // Every check before the licence reports 40002, so only the description tells the cases
        // apart. They are a plan with neither extraction flag, an unknown plan, a missing file and
        // a page range too large.
        assertEquals("40002/信息提取方案配置错误,未找到提取配置信息。", code(call("createTieTask", url, "", none, "", "")));
        assertEquals("40002/信息提取方案不存在，请核实后再试。", code(call("createTieTask", url, "", "NO-PLAN", "", "")));
        assertEquals("40002/文件不存在，请核实后重试。", code(call("createTieTask", "/no/file.pdf", "", plan, "", "")));
        // The contract has two pages, so the range "1，3" (with a full-width comma) names a page
        // that does not exist, while "1，2" passes every check.
        assertEquals("40002/自定义提取范围大于文件页数，请重新输入后再试。", code(call("createTieTask", url, "1，3", plan, "", "")));
        assertEquals("401001", code(call("createTieTask", url, "1，2", plan, "", "")).split("/")[0]);
        assertEquals("40002/信息提取方案不存在：NO-PLAN，请核实后再试。", code(call("getAllTieFields", "NO-PLAN")));
    }

    /**
     * Joins code and description with a slash so a whole reply is checked in one assertion;
     * split("/")[0] recovers the code alone.
     */
    private static String code(JSONObject result) {
        return result.getIntValue("errorCode") + "/" + result.getString("description");
    }
}
