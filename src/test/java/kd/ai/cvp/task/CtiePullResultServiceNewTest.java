/*
 * Tests the complex-document extraction pull job from start to finish. Each test creates real
 * tasks on the algorithm service from the sample files under examples/ctie and saves matching
 * cvp_ctie_history rows in the running state. It then calls CtiePullResultServiceNew.executeQuery
 * once and polls the rows until their status leaves running. The assertions check the stored
 * layout and page data, the image files in attachment storage, and the payload that reached
 * BizCallBackService.RECEIVED. That payload's shape depends on the row's table output type and on
 * whether a callback config was saved.
 */
package kd.ai.cvp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.demo.biz.servicehelper.BizCallBackService;

/** 复杂文档提取结果拉取（许可之后开始：按创建服务保存的任务记录运行拉取）：结果、图片入库，markdown/json 输出与回调 */
class CtiePullResultServiceNewTest {
    /**
     * Callback target naming the demo service and its receive method; rows saved with an empty
     * callback string instead are expected never to be called back.
     */
    private static final String CALLBACK = "{\"bizCloudId\":\"demo\",\"bizAppId\":\"biz\",\"bizCallBackService\":\"BizCallBackService\",\"bizCallBackMethod\":\"receive\"}";

    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void pullStoresResultAndImagesAndCallsBackWithMarkdown() throws Exception {
        // The sample PDF is expected to give two pages, one figure layout and one table layout.
        long taskId = algoTask("report.pdf");
        saveRow(taskId, "report.pdf", "markdown", CALLBACK);
        CtiePullResultServiceNew.executeQuery(RequestContext.get());

        DynamicObject row = waitDone(taskId);
        assertEquals("success", row.getString("extractstatus"));
        assertEquals("复杂文档提取完成", row.getString("progressinfo"));
        assertEquals("true", row.getString("callbackresult"));
        // pageinfo_tag holds one entry per page, so the two-page sample gives an array of size 2.
        assertEquals(2, JSON.parseArray(row.getString("pageinfo_tag")).size());
        String image = layout(JSON.parseArray(row.getString("layoutdata_tag")), "figure").getJSONArray("images").getJSONObject(0).getString("imageName");
        // The stored image path must lie under the cvp_ctie_history/<taskId> folder and must exist
        // in attachment storage.
        assertTrue(image.contains("/cvp_ctie_history/" + taskId) && FileServiceFactory.getAttachmentFileService().exists(image));

        JSONObject called = received(taskId);
        // With markdown output, the table becomes pipe rows followed by a "---" separator row.
        assertTrue(called.getString("docContent").contains("| Item| Qty| Price | \n| ---| ---| --- | \n| Paper| 10| 5.00 |"));
        // Images are embedded in the markdown as an image link whose target wraps the stored path
        // in cvp.img tags.
        assertTrue(called.getString("docContent").contains("![](<cvp.img>" + image + "</cvp.img>)"));
        JSONObject table = layout(called.getJSONArray("layoutData"), "table");
        assertTrue(table.getString("text").startsWith("| Item| Qty| Price |"));
        // Markdown-only output keeps the table's text but drops the cells array.
        assertNull(table.getJSONObject("table").getJSONArray("cells"));
    }

    @Test
    void jsonKeepsTablesNoCallbackIsNotCalledUnknownTaskFails() throws Exception {
        long jsonTask = algoTask("report.docx");
        long quietTask = algoTask("report.pdf");
        // Asking for "json,markdown" keeps the table cells, which the assertion below counts as
        // nine.
        saveRow(jsonTask, "report.docx", "json,markdown", CALLBACK);
        saveRow(quietTask, "report.pdf", "", "");
        // Task id 42 was not created on the algorithm service, so the pull must end that row with
        // status error and the message 任务不存在.
        saveRow(42L, "lost.pdf", "", CALLBACK);
        CtiePullResultServiceNew.executeQuery(RequestContext.get());

        waitDone(jsonTask);
        JSONObject called = received(jsonTask);
        JSONObject table = layout(called.getJSONArray("layoutData"), "table");
        assertEquals(9, table.getJSONObject("table").getJSONArray("cells").size());
        assertTrue(called.getString("docContent").contains("品名 | 数量 | 单价\n纸张 | 10 | 5.00"));

        assertEquals("false", waitDone(quietTask).getString("callbackresult"));
        // RECEIVED holds raw JSON strings, so a missing callback is checked by searching for the
        // quoted taskId text.
        assertTrue(BizCallBackService.RECEIVED.stream().noneMatch(r -> r.contains("\"taskId\":\"" + quietTask + "\"")));
        DynamicObject lost = waitDone(42L);
        assertEquals("error", lost.getString("extractstatus"));
        assertEquals("任务不存在", lost.getString("progressinfo"));
    }

    private static long algoTask(String file) throws Exception {
        // 创建服务在许可校验之后对算法调度的请求
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        builder.addBinaryBody("file", Files.readAllBytes(new File("examples/ctie", file).toPath()), ContentType.MULTIPART_FORM_DATA, file);
        String res = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/createTask", builder.build());
        // fastjson's getLongValue returns 0 when taskId is absent, so a failed create gives task
        // id 0 and not an exception.
        return JSON.parseObject(res).getJSONObject("data").getLongValue("taskId");
    }

    private static void saveRow(long taskId, String docName, String outType, String callback) {
        // Every row asks for tables and for images in the document; only the output type and the
        // callback differ between tests.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        row.set("taskid", taskId);
        row.set("docname", docName);
        row.set("extracttable", true);
        row.set("extractimageindoc", true);
        row.set("tableoutputtype", outType);
        row.set("extractstatus", "running");
        row.set("callback", callback);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static DynamicObject waitDone(long taskId) throws InterruptedException {
        // Polls up to 150 times at 100 ms, about 15 seconds, then fails with the task id. Only the
        // fields the assertions read are loaded.
        for (int i = 0; i < 150; i++) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle("cvp_ctie_history", "extractstatus,progressinfo,layoutdata_tag,pageinfo_tag,callbackresult",
                    new QFilter[]{new QFilter("taskid", "=", taskId)});
            if (!"running".equals(row.getString("extractstatus"))) {
                return row;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("任务未结束：" + taskId);
    }

    private static JSONObject received(long taskId) {
        // Returns the first callback whose taskId, compared as a string, matches, and fails the
        // test when none has arrived.
        return BizCallBackService.RECEIVED.stream().map(JSON::parseObject).filter(r -> String.valueOf(taskId).equals(r.getString("taskId")))
                .findFirst().orElseThrow(() -> new AssertionError("未回调：" + taskId));
    }

    private static JSONObject layout(JSONArray layouts, String type) {
        // Picks the first layout entry of the given layoutType, and fails with a bare
        // AssertionError if there is none.
        return layouts.stream().map(o -> (JSONObject) o).filter(o -> type.equals(o.getString("layoutType"))).findFirst().orElseThrow(AssertionError::new);
    }
}
