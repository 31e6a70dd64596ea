/*
 * Exercises the cvp_tda_info screen by firing customtda events and reading each result through
 * TdaSamples.data. Every view is opened with an operate type and the single plan created before
 * all tests, plus bill, page or business-object parameters where needed. Tests cover a test-mode
 * comparison run to its result and another cancelled by closing the view, and a start from a
 * bill's cached files that ends in validLicenseError. They also cover saved history rows that are
 * pulled, listed, shown, deleted or cancelled, the TdaUtils show-parameter builders, and the start
 * checks that end in a notification plus tdaBreakOff.
 */
package kd.ai.cvp.plugin.tda;

import static kd.ai.cvp.plugin.tda.TdaSamples.V1;
import static kd.ai.cvp.plugin.tda.TdaSamples.V2;
import static kd.ai.cvp.plugin.tda.TdaSamples.att;
import static kd.ai.cvp.plugin.tda.TdaSamples.data;
import static kd.ai.cvp.plugin.tda.TdaSamples.pdf;
import static kd.ai.cvp.plugin.tda.TdaSamples.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.mservice.Samples;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/** 差异分析界面 cvp_tda_info：测试比对、业务单据发起（止于许可）、已保存任务的拉取/历史/删除/取消、打开参数 */
class TdaInfoPluginTest {
    /**
     * Primary key of the plan saved once in boot and shared by every test; open passes it as
     * tda_plan_id.
     */
    private static long plan;

    @BeforeAll
    static void boot() {
        Host.start();
        plan = (Long) TdaSamples.plan().getPkValue();
    }

    private static FormView open(String operate, Object... more) {
        Map<String, Object> params = new HashMap<>();
        params.put("tda_operate_type", operate);
        params.put("tda_plan_id", plan);
        // Extra parameters come as key/value pairs; an odd trailing key is skipped.
        for (int i = 0; i + 1 < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        return TdaSamples.open(params);
    }

    private static JSONObject poll(FormView view, String taskId, String until) throws Exception {
        JSONObject result = null;
        // Polls at most 10 times, sleeping 100 ms before each poll, and stops at the wanted
        // status. The last reply is returned even if that status never came, so the caller's
        // assertion decides.
        for (int i = 0; i < 10 && (result == null || !until.equals(result.getString("status"))); i++) {
            Thread.sleep(100);
            view.customEvent("customtda", "polling", "{\"taskId\":\"" + taskId + "\"}");
            result = (JSONObject) data(view, "polling");
        }
        return result;
    }

    @Test
    void testModeComparesToTheResultAndClosingCancelsTheTask() throws Exception {
        String base = att("v1.pdf", pdf(1, V1));
        String compare = att("v2.pdf", pdf(1, V2));
        FormView view = open("tda_test_task");
        view.customEvent("customtda", "init", "");
        assertEquals("tda_test_task", ((JSONObject) data(view, "init")).getString("viewType"));
        view.customEvent("customtda", "validBaseFile", "{\"url\":\"" + base + "\",\"fileName\":\"v1.pdf\",\"type\":\"b\"}");
        assertEquals(Boolean.TRUE, ((JSONObject) data(view, "validBaseFile")).getBoolean("validResult"));

        view.customEvent("customtda", "startComparison", start(base, compare));
        // The task id returned by startComparison is polled until it reports success.
        JSONObject result = poll(view, (String) data(view, "startComparison"), "success");
        JSONObject summary = result.getJSONObject("compareData").getJSONObject("diffSummary");
        assertEquals(1, summary.getIntValue("diffSum"));
        // variationRate and similarity must add up to 1 within 1e-9.
        assertEquals(summary.getBigDecimal("variationRate").add(summary.getBigDecimal("similarity")).doubleValue(), 1.0, 1e-9);
        // In test mode the page images are served from a temporary-file path.
        assertTrue(result.getJSONObject("compareData").getJSONArray("baseImageList").getJSONObject(0).getString("imagePath").contains("tempfile"));

        view.customEvent("customtda", "startComparison", start(base, compare));
        String running = (String) data(view, "startComparison");
        // This run is left going, and closing the view should cancel it. After a 500 ms pause a
        // newly opened view polls for cancel, since the closed one is not used again.
        view.close();
        Thread.sleep(500);
        assertEquals("cancel", poll(open("tda_test_task"), running, "cancel").getString("status"));
    }

    @Test
    void startFromABillOffersItsFilesAndEndsAtTheLicence() throws Exception {
        long billId = DB.genLongId("test");
        String base = att("v1.pdf", pdf(1, V1));
        String compare = att("v2.pdf", pdf(1, V2));
        FormView bill = Forms.open("demo_contract", new HashMap<>());
        // The file pair goes into the bill page's cache. Opening the screen with that pageId is
        // what lets init offer v2.pdf as the compare file.
        bill.getPageCache().put("tdaFileInfo", "{\"baseAttData\":{\"url\":\"" + base + "\",\"fileName\":\"v1.pdf\",\"fileSize\":900},"
                + "\"compareAttData\":{\"url\":\"" + compare + "\",\"fileName\":\"v2.pdf\",\"fileSize\":900}}");
        // An attachment row on the bill gives getAttachmentList its first entry, the base file.
        Samples.save("bos_attachment", "fbilltype", "demo_contract", "finterid", String.valueOf(billId), "fattachmentpanel", "attachmentpanel",
                "fnumber", "A1", "ffileid", base, "fattachmentname", "v1.pdf", "fextname", "pdf", "fattachmentsize", 900L, "fcreatetime", new Date());
        FormView view = open("tda_create_task", "pageId", bill.getPageId(), "billid", billId, "businessobject", "demo_contract");

        view.customEvent("customtda", "init", "");
        assertEquals("v2.pdf", ((JSONObject) data(view, "init")).getJSONObject("compareAttData").getString("fileName"));
        view.customEvent("customtda", "getAttachmentList", String.valueOf(billId));
        assertEquals(base, ((JSONArray) data(view, "getAttachmentList")).getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("url"));
        view.customEvent("customtda", "startComparison", start(base, compare));
        assertEquals("validLicenseError", data(view, "startComparison"));
    }

    @Test
    void savedTaskIsPulledListedShownAndDeleted() throws Exception {
        long billId = DB.genLongId("test");
        String base = att("v1.pdf", pdf(1, V1));
        String taskId = TdaSamples.algoTask();
        // The history row points at a task created on the algorithm service, so polling from the
        // bill screen pulls the finished result and writes it back.
        long id = (Long) TdaSamples.history(billId, taskId, base, "/c.pdf").getPkValue();
        FormView view = open("tda_create_task", "billid", billId, "businessobject", "demo_contract");

        view.customEvent("customtda", "polling", "{\"taskId\":\"" + taskId + "\"}");
        JSONObject result = (JSONObject) data(view, "polling");
        assertEquals("success", result.getString("status"));
        assertTrue(result.getJSONObject("compareData").getJSONArray("compareImageList").getJSONObject(0).getString("imagePath").contains("cvp_tda_task_image"));
        // Pulling updates the history row to success with one difference, and stores two image
        // rows for the task in cvp_tda_task_image.
        DynamicObject row = QueryServiceHelper.queryOne("cvp_tda_task_history", "billstatus,billdifnumber,variationrate", new QFilter[]{new QFilter("id", "=", id)});
        assertEquals("success", row.getString("billstatus"));
        assertEquals(1, row.getInt("billdifnumber"));
        assertEquals(2, QueryServiceHelper.query("cvp_tda_task_image", "id", new QFilter[]{new QFilter("taskid", "=", taskId)}).size());

        view.customEvent("customtda", "getHistoricalDataList", String.valueOf(billId));
        assertEquals("success", ((JSONArray) data(view, "getHistoricalDataList")).getJSONObject(0).getString("status"));
        view.customEvent("customtda", "getHistoricalDetailById", String.valueOf(id));
        JSONObject files = ((JSONObject) data(view, "getHistoricalDetailById")).getJSONObject("fileData");
        // The returned url begins with the stored path, so extra text may follow it.
        assertTrue(files.getJSONObject("baseFile").getString("url").startsWith(base));
        view.customEvent("customtda", "deleteHistoricalDetailById", String.valueOf(id));
        assertEquals(Boolean.TRUE, ((JSONObject) data(view, "deleteHistoricalDetailById")).getBoolean("success"));
        assertNull(QueryServiceHelper.queryOne("cvp_tda_task_history", "id", new QFilter[]{new QFilter("id", "=", id)}));
    }

    @Test
    void runningTaskIsNotDeletedButCancelled() throws Exception {
        long billId = DB.genLongId("test");
        // This row is never polled and keeps the status it was saved with, which the screen treats
        // as running; that is why the delete is refused.
        long id = (Long) TdaSamples.history(billId, TdaSamples.algoTask(), "/b.pdf", "/c.pdf").getPkValue();
        FormView view = open("tda_create_task", "billid", billId, "businessobject", "demo_contract");
        view.customEvent("customtda", "deleteHistoricalDetailById", String.valueOf(id));
        assertEquals("文档比对任务进行中，不可删除。", ((JSONObject) data(view, "deleteHistoricalDetailById")).getString("message"));

        // Cancel takes the history row id as fid. Success sets billstatus to cancel, and a second
        // cancel is refused because the row is no longer running.
        view.customEvent("customtda", "cancelComparison", "{\"fid\":\"" + id + "\"}");
        assertTrue(view.getNotifications().get(view.getNotifications().size() - 1).startsWith("成功：取消任务成功"));
        assertEquals("cancel", BusinessDataServiceHelper.loadSingle(id, "cvp_tda_task_history").getString("billstatus"));
        view.customEvent("customtda", "cancelComparison", "{\"fid\":\"" + id + "\"}");
        assertEquals("提示：非运行中的任务，无法取消。", view.getNotifications().get(view.getNotifications().size() - 1));
    }

    @Test
    void showParameterBuildersOpenTheScreen() {
        long billId = DB.genLongId("test");
        // The task id here is just the bill id as text; these rows are only shown, never polled.
        long id = (Long) TdaSamples.history(billId, String.valueOf(billId), "/b.pdf", "/c.pdf").getPkValue();
        DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("demo_contract");
        contract.getDynamicObjectCollection("cvp_tda_comparison_task").addNew().set("id", id);
        // A minimal model: its entity holds one cvp_tda_comparison_task entry with the history id,
        // and getEntryCurrentRowIndex returns 0 so the builder picks that entry. The other members
        // return null or do nothing.
        IDataModel model = new IDataModel() {
            public DynamicObject getDataEntity() { return contract; }
            public MainEntityType getDataEntityType() { return null; }
            public int getEntryCurrentRowIndex(String entryKey) { return 0; }
            public DynamicObjectCollection getEntryEntity(String entryKey) { return contract.getDynamicObjectCollection(entryKey); }
            public Object getValue(String key) { return null; }
            public void setValue(String key, Object value) { }
            public void setDataChanged(boolean changed) { }
        };
        FormView test = Forms.open(TdaUtils.getTestShowParameter(plan), null);
        test.customEvent("customtda", "init", "");
        assertEquals("tda_test_task", ((JSONObject) data(test, "init")).getString("viewType"));
        // Both the history-id builder and the model-based builder open the same saved row, so each
        // view reports that row's billid and the running status.
        for (FormView shown : new FormView[]{Forms.open(TdaUtils.getHistoryShowParameter(id), null),
                Forms.open(TdaUtils.getTdaPlanHistoryShowParameter(model), null)}) {
            shown.customEvent("customtda", "init", "");
            JSONObject init = (JSONObject) data(shown, "init");
            assertEquals(String.valueOf(billId), init.getString("billid"));
            assertEquals("running", init.getJSONObject("showData").getJSONObject("tdaData").getString("status"));
        }
    }

    @Test
    void startRefusesTheSameFileAnUnsupportedTypeAndTooManyPages() throws Exception {
        String base = att("v1.pdf", pdf(1, V1));
        // Each case is a compare file and the notification it must raise: the base file itself, a
        // .txt file, and a 501-page PDF over the 500-page limit.
        String[][] cases = {{base, "两篇文档为同一篇，请上传不同版本的文档进行比对。"},
                {att("v2.txt", "Article 1".getBytes(StandardCharsets.UTF_8)), "比对文档格式不是系统支持的格式，请确认后再试。"},
                {att("long.pdf", pdf(501)), "比对文档页数超出500页,请重新上传。"}};
        for (String[] c : cases) {
            // A new view per case keeps the first notification the one raised by that case.
            FormView view = open("tda_test_task");
            view.customEvent("customtda", "startComparison", start(base, c[0]));
            assertEquals("提示：" + c[1], view.getNotifications().get(0));
            // Each refusal also returns TRUE for tdaBreakOff.
            assertEquals(Boolean.TRUE, data(view, "tdaBreakOff"));
        }
    }
}
