/*
 * Exercises the cvp_ie_info screen by firing customtda events and reading each event's result
 * through TdaSamples.data. Tests open the view with an operate type and ids, then send events in
 * the order the screen needs. init and file validation come before startExtract, polling comes
 * only after the task row reaches success, and show, recognize, save, import and delete act on
 * rows saved by IeSamples.history. Formal starts need a relate config for the business object and
 * end in validLicenseError. Closing the view during a test run moves the running task to cancel.
 */
package kd.ai.cvp.plugin.ie;

import static kd.ai.cvp.plugin.ie.IeSamples.open;
import static kd.ai.cvp.plugin.ie.IeSamples.start;
import static kd.ai.cvp.plugin.tda.TdaSamples.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.mservice.Samples;
import kd.ai.cvp.plugin.tda.TdaSamples;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 信息提取界面 cvp_ie_info：测试提取（通用+大模型）到结果、关闭取消测试任务、F7、正式发起止于许可、已保存任务的查看/保存/导入/删除 */
class InfoExtractPluginTest {

    @BeforeAll
    static void boot() {
        Host.start();
    }

    @Test
    void testModeExtractsCommonAndLlmFieldsAndClosingCancelsTheTask() throws Exception {
        String url = IeSamples.contract(1);
        DynamicObject plan = IeSamples.plan(true, true);
        FormView view = open("ie_operate_type", "ie_test_task", "ie_plan_id", plan.getPkValue(), "billid", "");
        view.customEvent("customtda", "init", "");
        // The plan was saved with the model flag set, and init reports it as llmTask on the first
        // listed plan.
        assertTrue(((JSONObject) data(view, "init")).getJSONArray("planList").getJSONObject(0).getBooleanValue("llmTask"));
        view.customEvent("customtda", "validExtractFile", "{\"url\":\"" + url + "\",\"fileName\":\"contract.pdf\",\"type\":\"base\"}");
        assertTrue(((JSONObject) data(view, "validExtractFile")).getBooleanValue("validResult"));

        // Page selection type 2 with no free range; the event's data is the new task id.
        view.customEvent("customtda", "startExtract", start(url, 2, null, plan.getPkValue()));
        String taskId = (String) data(view, "startExtract");
        // Polling is sent only once the row shows success, so a single poll returns the finished
        // result.
        IeSamples.await(taskId, "success");
        view.customEvent("customtda", "polling", "{\"taskId\":\"" + taskId + "\"}");
        JSONObject result = ((JSONObject) data(view, "polling")).getJSONObject("data");
        // Common extraction fills tieInfo from the contract line, and the model fills cf001 and
        // table tf01. Row index 1 is the second table line, Monitor, and the one-page file gives
        // one image.
        assertEquals("HT-2024-0086", result.getJSONObject("tieInfo").getJSONArray("contract_num").getJSONObject(0).getString("value"));
        assertEquals("HT-2024-0086", result.getJSONObject("llmInfo").getJSONArray("cf001").getJSONObject(0).getString("value"));
        assertEquals("Monitor", result.getJSONObject("llmTableInfo").getJSONArray("tf01").getJSONObject(1).getJSONObject("tf001").getString("value"));
        assertEquals(1, result.getJSONArray("tieImages").size());

        // This second task is left running; closing the view is what moves its row to cancel.
        view.customEvent("customtda", "startExtract", start(url, 1, null, plan.getPkValue()));
        String running = (String) data(view, "startExtract");
        view.close();
        assertEquals("cancel", IeSamples.await(running, "cancel").getString("extractstatus"));
    }

    @Test
    void currencyChosenInTheF7ComesBackToTheControl() {
        FormView view = open("ie_operate_type", "ie_test_task");
        view.customEvent("customtda", "showF7", "{\"type\":\"currency\"}");
        // showF7 opens the list as the new current form. Confirming a selection there sends the
        // chosen currency back to the original view as the showF7 data.
        FormView list = Forms.current();
        assertEquals("bos_listf7", list.getFormId());
        list.getModel().setValue("selected", "USD");
        list.click("btnok");
        JSONObject chosen = (JSONObject) data(view, "showF7");
        assertEquals("2/USD/美元/currency", chosen.get("id") + "/" + chosen.get("number") + "/" + chosen.get("name") + "/" + chosen.get("type"));
        view.customEvent("customtda", "showF7", "{\"type\":\"material\"}");
        // The material type returns FALSE instead of a chosen record.
        assertEquals(Boolean.FALSE, data(view, "showF7"));
    }

    @Test
    void formalStartNeedsARelateConfigAndEndsAtTheLicence() throws Exception {
        String url = IeSamples.contract(1);
        DynamicObject plan = IeSamples.plan(true, false);
        FormView view = open("ie_operate_type", "ie_create_task", "businessobject", "cvp_template", "billid", 1L);
        view.customEvent("customtda", "startExtract", start(url, 2, null, plan.getPkValue()));
        // cvp_template has no relate config, so the start ends with a notification and no task id.
        assertTrue(view.getNotifications().contains("提示：该业务对象未做提取关联设置，请先设置。"));

        String biz = IeSamples.bizObject();
        // An empty relate config "{}" is enough to pass that check and reach validLicenseError.
        Samples.save("cvp_ie_relateconfig", "number", "RC-" + biz, "businessobj", biz, "relateconfig", "{}");
        view = open("ie_operate_type", "ie_create_task", "businessobject", biz, "billid", 1L);
        view.customEvent("customtda", "startExtract", start(url, 2, null, plan.getPkValue()));
        assertEquals("validLicenseError", data(view, "startExtract"));
    }

    @Test
    void savedResultIsShownWhenTheRelateConfigMissesItsPlanOrFields() {
        DynamicObject plan = IeSamples.plan(false, true);
        // Each case is a relate config and the expected llmSeq field numbers. A config for this
        // plan keeps only its mapped cf001 and drops cf999, which the plan lacks. A config keyed
        // by another plan id leaves every plan field, cf001 and tf001.
        String[][] cases = {{"{\"" + plan.getPkValue() + "\":{\"value\":[{\"cf001\":\"billno\"},{\"cf999\":\"amount\"}]}}", "[\"cf001\"]"},
                {"{\"1\":{\"value\":[{\"cf001\":\"billno\"}]}}", "[\"cf001\",\"tf001\"]"}};
        for (String[] c : cases) {
            String taskId = "S" + DB.genLongId("test");
            String biz = IeSamples.bizObject();
            DynamicObject row = IeSamples.history(taskId, plan, "success", 1, 1L, "", biz);
            row.set("billieresult", CommonUtil.encryptString("{\"taskId\":\"" + taskId + "\",\"status\":\"success\",\"tieInfo\":{}}"));
            SaveServiceHelper.save(new DynamicObject[]{row});
            Samples.save("cvp_ie_relateconfig", "number", "RC-" + taskId, "businessobj", biz, "relateconfig", c[0]);
            FormView view = open("ie_operate_type", "ie_show_task", "id", row.getPkValue());
            view.customEvent("customtda", "ie_show_task", String.valueOf(row.getPkValue()));
            JSONObject shown = (JSONObject) data(view, "ie_show_task");
            assertEquals("success", shown.getString("status"));
            assertEquals(c[1], JSON.toJSONString(shown.getJSONObject("data").getJSONArray("llmSeq").stream().map(q -> ((JSONObject) q).getString("extractNum")).toArray()));
        }
    }

    @Test
    void savedTaskIsListedShownRecognizedSavedImportedAndDeleted() throws Exception {
        DynamicObject plan = IeSamples.plan(true, true);
        long billId = DB.genLongId("test");
        String taskId = "T" + billId;
        String biz = IeSamples.bizObject();
        long id = (Long) IeSamples.history(taskId, plan, "error", 2, billId, "", biz).getPkValue();
        // Maps contract_num to billno, leaves cf001 unmapped and maps the table field tf01.tf001
        // to entryentity.goods. The import check below depends on all three.
        Samples.save("cvp_ie_relateconfig", "number", "RC-" + billId, "businessobj", biz, "relateconfig",
                "{\"" + plan.getPkValue() + "\":{\"value\":[{\"contract_num\":\"billno\"},{\"cf001\":\"\"},{\"tf01.tf001\":\"entryentity.goods\"}]}}");
        FormView view = open("ie_operate_type", "ie_show_task", "id", id, "billid", String.valueOf(billId));
        view.customEvent("customtda", "ie_history_task", String.valueOf(billId));
        assertTrue(JSON.toJSONString(data(view, "ie_history_task")).contains("\"extractStatus\":\"error\""));
        view.customEvent("customtda", "ie_show_task", String.valueOf(id));
        assertEquals("error", ((JSONObject) data(view, "ie_show_task")).getString("status"));
        // requestData is a base64 PNG data URL. The text embedded in that image is what
        // recognition must return.
        view.customEvent("customtda", "recognize", "{\"shapeId\":\"s1\",\"pageNum\":1,\"requestData\":\"data:image/png;base64,"
                + Base64.getEncoder().encodeToString(Samples.png("amount: 25600.00")) + "\"}");
        assertEquals("amount: 25600.00", ((JSONObject) data(view, "recognize")).getString("data"));
        view.customEvent("customtda", "saveExtractInfo", "{\"taskId\":\"" + taskId + "\",\"updateData\":{\"cf001\":\"HT-1\"}}");
        assertTrue(view.getNotifications().contains("成功：保存成功"));

        view.customEvent("customtda", "importExtractInfo", "{\"taskId\":\"" + taskId + "\",\"updateData\":{},\"importData\":[{\"contract_num\":"
                + "{\"value\":\"HT-2024-0086\"}},{\"cf001\":{\"value\":\"x\"}}],\"importTableData\":{\"tf01\":[{\"tf001\":\"Laptop\"}]}}");
        // Only mapped fields are imported: contract_num becomes billno, cf001 with its empty
        // mapping is dropped, and each tf01 row's tf001 is renamed to entryentity.goods. Comparing
        // parsed objects ignores key order.
        assertEquals(JSON.parseObject("{\"data\":{\"tablesOcr\":{\"tf01\":[{\"entryentity.goods\":\"Laptop\"}]},\"textOcr\":{\"billno\":\"HT-2024-0086\"}},"
                + "\"repCode\":0,\"repMessage\":\"导入成功\"}"), JSON.parseObject((String) view.getReturnData()));

        // A fresh view handles the delete; afterwards the lookup by task id finds no row.
        view = open("ie_operate_type", "ie_show_task", "id", id);
        view.customEvent("customtda", "ie_delhistory_task", String.valueOf(id));
        assertTrue(((JSONObject) data(view, "ie_delhistory_task")).getBooleanValue("success"));
        assertEquals(null, IeSamples.row(taskId));
    }
}
