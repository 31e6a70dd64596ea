/*
 * Checks the two text-difference-analysis options of the microservice test screen in one flow.
 * Creating a task needs a plan number and two PDFs, one in each upload field, and is expected to
 * end with error 40011. A query without a task id fails first. It then succeeds once a history row
 * with a generated task id is stored and that id is entered.
 */
package kd.ai.cvp.msdemo;

import static kd.ai.cvp.plugin.tda.TdaSamples.V1;
import static kd.ai.cvp.plugin.tda.TdaSamples.V2;
import static kd.ai.cvp.plugin.tda.TdaSamples.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.plugin.tda.TdaSamples;
import kd.bos.db.DB;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** 微服务测试界面的差异分析选项：创建任务（止于许可）与按任务id查询 */
class CvpMserviceTdaOptionsTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void boot() {
        Host.start();
    }

    @Test
    void createAndQueryOptionsShowTheServiceResult() throws Exception {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        view.getModel().setValue("interface_service", "OcrService#createTdaTask");
        view.getModel().setValue("tdaplannumber", TdaSamples.plan().getString("number"));
        view.upload("attachmentfield", Files.write(dir.resolve("v1.pdf"), pdf(1, V1)).toFile());
        // The second version goes into the attachment panel field, not into the first attachment
        // field.
        view.upload("attachmentpanelap", Files.write(dir.resolve("v2.pdf"), pdf(1, V2)).toFile());
        view.click("btnok");
        String created = JSON.parseArray((String) view.getModel().getValue("resultap")).getString(0);
        assertEquals(40011, JSON.parseObject(created).getIntValue("errorCode"));

        view.getModel().setValue("interface_service", "OcrService#queryTdaTaskResult");
        view.click("btnok");
        // With no task id set, the screen adds a notification instead of filling the result, so
        // the newest notification is the one checked.
        assertEquals("提示：任务id为空，请求失败。", view.getNotifications().get(view.getNotifications().size() - 1));
        String taskId = String.valueOf(DB.genLongId("test"));
        // The history row is stored under the same generated task id that the screen is about to
        // query.
        TdaSamples.history(DB.genLongId("test"), taskId, "/b.pdf", "/c.pdf");
        view.getModel().setValue("taskid", taskId);
        view.click("btnok");
        String queried = JSON.parseArray((String) view.getModel().getValue("resultap")).getString(0);
        assertTrue(queried.contains("\"taskId\":\"" + taskId + "\""), queried);
    }
}
