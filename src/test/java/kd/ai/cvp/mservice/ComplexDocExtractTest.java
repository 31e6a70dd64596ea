/*
 * Exercises complex document extraction through the test screen and through direct service
 * dispatch. The screen test creates a task from a sample report with markdown table output and
 * expects a refusal. It then saves a history row by hand and queries it by id. The second test
 * calls the service directly to walk the file checks, the unknown-task answer and the normalising
 * of the table output type.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.host.StoredFiles;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 复杂文档提取创建与查询（微服务测试界面的两个选项）：创建止于许可拒绝；查询返回任务记录；文件校验先于许可 */
class ComplexDocExtractTest {

    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void testScreenCreateIsRefusedAtLicenceAndQueryShowsStoredTask() throws Exception {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        view.getModel().setValue("interface_service", "OcrService#complexDocExtract");
        // The relative path resolves against the working directory, so the test must run from the
        // directory that holds examples.
        view.upload("attachmentfield", new File("examples/ctie/report.pdf"));
        view.getModel().setValue("tableouttype", "markdown");
        view.click("btnok");
        JSONObject created = JSON.parseObject(JSON.parseArray((String) view.getModel().getValue("resultap")).getString(0));
        assertEquals(401001, created.getIntValue("errorCode"));
        assertEquals("您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", created.getString("description"));
        // A refused create leaves the task id field empty, and both null and the empty string are
        // accepted.
        assertTrue(view.getModel().getValue("taskid") == null || "".equals(view.getModel().getValue("taskid")));

        // No task can be created here, so a finished task is saved directly with id 7001, a
        // success status and layout JSON.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("cvp_ctie_history");
        row.set("taskid", 7001L);
        row.set("docname", "report.pdf");
        row.set("tableoutputtype", "markdown");
        row.set("extractstatus", "success");
        row.set("layoutdata_tag", "[{\"layoutType\":\"text\",\"text\":\"Total: 110.00\"}]");
        SaveServiceHelper.save(new DynamicObject[]{row});
        view.getModel().setValue("interface_service", "OcrService#queryComplexDocExtractInfo");
        view.getModel().setValue("taskid", "7001");
        view.click("btnok");
        JSONObject data = JSON.parseObject(JSON.parseArray((String) view.getModel().getValue("resultap")).getString(0)).getJSONObject("data");
        assertEquals("success", data.getString("status"));
        // layoutData is expected to come back as the stored layout text exactly.
        assertEquals(row.getString("layoutdata_tag"), data.getString("layoutData"));
    }

    @Test
    void fileRulesRefuseBeforeLicenceAndUnknownTaskIsNotFound() throws Exception {
        // A null fileUrl fails the required-parameter check before anything else.
        assertEquals("必要参数不存在，请检查后重试。", create(null).getString("description"));
        // A .txt file in attachment storage is refused for its format with 40002.
        String txt = StoredFiles.ATTACHMENTS.save("/ctie/notes.txt", "plain text".getBytes());
        JSONObject refused = create(txt);
        assertEquals(40002, refused.getIntValue("errorCode"));
        assertTrue(refused.getString("description").startsWith("文件格式不支持"));
        try (PDDocument pdf = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // 501 blank pages is one page over the 500-page limit, the smallest count that should
            // be refused.
            for (int i = 0; i < 501; i++) {
                pdf.addPage(new PDPage());
            }
            pdf.save(out);
            // The PDF is passed by a temporary-cache URL that stays valid for 3600 seconds.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("big.pdf", out.toByteArray(), 3600);
            assertEquals("文件页数超出500页，请重新上传。", create(url).getString("description"));
        }
        // Task 7002 has no history row, so the expected answer is 402001 with no data.
        JSONObject unknown = JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService",
                "queryComplexDocExtractInfo", new Object[]{"7002"}));
        assertEquals(402001, unknown.getIntValue("errorCode"));
        assertNull(unknown.get("data"));
        // The full-width comma and the space after it are normalised, so "json， markdown" becomes
        // "json,markdown".
        assertEquals("json,markdown", TableOutputTypeEnum.getOutputType("json， markdown"));
    }

    /**
     * Builds a create request whose only parameter is fileUrl, which may be null, and passes null
     * as the second service argument. It returns the parsed JSON answer.
     */
    private static JSONObject create(String fileUrl) {
        Map<String, Object> params = new HashMap<>();
        params.put("fileUrl", fileUrl);
        return JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "complexDocExtract",
                new Object[]{params, null}));
    }
}
