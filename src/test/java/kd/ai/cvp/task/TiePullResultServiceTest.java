/*
 * Tests how information-extraction results are pulled and how LLM answers are handled. The first
 * test saves a formal running history row for a real algorithm task, runs one syncPullTieResult
 * pass, and then waits for success, the stored image, the business callback and the callresult
 * flag. The second test sends five prepared rows through the dispatched
 * OcrService.llmStreamResponseHandler and checks the status each one reaches. Callbacks are found
 * by scanning BizCallBackService.RECEIVED for the task id.
 */
package kd.ai.cvp.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.mservice.Samples;
import kd.ai.cvp.plugin.ie.IeSamples;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.demo.biz.servicehelper.BizCallBackService;

/** 结果轮询：许可之后的正式任务取回结果、图片、大模型字段并回调业务；大模型回答推进任务状态，测试任务不回调 */
class TiePullResultServiceTest {

    @BeforeAll
    static void boot() {
        Host.start();
    }

    /**
     * Checks the list every 200 ms until waitMs has passed; with waitMs 0 it checks exactly once.
     * It returns null when no callback for the task has arrived. Iteration holds the list's
     * monitor.
     */
    private static String callback(String taskId, long waitMs) throws InterruptedException {
        for (long t = 0; t <= waitMs; t += 200) {
            synchronized (BizCallBackService.RECEIVED) {
                for (String r : BizCallBackService.RECEIVED) {
                    if (r.contains("\"taskId\":\"" + taskId + "\"")) {
                        return r;
                    }
                }
            }
            Thread.sleep(200);
        }
        return null;
    }

    @Test
    void formalTaskGetsItsResultAndCallsTheBusinessBack() throws Exception {
        DynamicObject plan = IeSamples.plan(true, true);
        String taskId = IeSamples.algoTask(2);
        IeSamples.history(taskId, plan, "running", 2, DB.genLongId("test"), IeSamples.CALLBACK, "demo_contract");
        TiePullResultService.syncPullTieResult(RequestContext.get());

        // await waits for the row to reach success, and the progress info must then read 提取完成.
        assertEquals("提取完成", IeSamples.await(taskId, "success").getString("progressinfo"));
        assertEquals(1, QueryServiceHelper.query("cvp_tda_task_image", "id", new QFilter[]{new QFilter("taskid", "=", taskId)}).size());
        JSONObject back = JSON.parseObject(callback(taskId, 5000)).getJSONObject("data");
        assertEquals("success", back.getString("status"));
        // The callback carries LLM fields under llmInfo (cf001) and extraction fields under
        // tieInfo (part_a), each as an array of value objects.
        assertEquals("HT-2024-0086", back.getJSONObject("data").getJSONObject("llmInfo").getJSONArray("cf001").getJSONObject(0).getString("value"));
        assertEquals("Acme Trading Co", back.getJSONObject("data").getJSONObject("tieInfo").getJSONArray("part_a").getJSONObject(0).getString("value"));
        // A short pause lets callresult be saved after the callback arrives, before the row is
        // read.
        Thread.sleep(300);
        assertEquals("true", IeSamples.row(taskId).getString("callresult"));
    }

    @Test
    void llmAnswerMovesTheTaskOnAndTestTasksAreNotCalledBack() throws Exception {
        DynamicObject plan = IeSamples.plan(false, true);
        // Each case is {starting extractstatus, istest, answer errorCode, expected extractstatus}.
        // A running row with a good answer moves to llm_suc. An extract_suc row moves to success,
        // and is called back only when it is not a test row. A nonzero error code or an
        // unparseable answer moves the row to error.
        String[][] cases = {{"running", "false", "0", "llm_suc"}, {"extract_suc", "true", "0", "success"},
                {"running", "false", "aicc.100009", "error"}, {"extract_suc", "false", "0", "success"}, {"running", "false", "0", "error"}};
        String[] taskIds = new String[cases.length];
        for (int i = 0; i < cases.length; i++) {
            taskIds[i] = String.valueOf(DB.genLongId("test"));
            DynamicObject task = IeSamples.history(taskIds[i], plan, cases[i][0], 1, 1L, IeSamples.CALLBACK, "demo_contract");
            task.set("istest", Boolean.valueOf(cases[i][1]));
            // Each row gets an encrypted extraction result with an empty tieInfo, which the
            // handler can merge the LLM fields into.
            task.set("billieresult", CommonUtil.encryptString("{\"taskId\":\"" + taskIds[i] + "\",\"status\":\"success\",\"tieInfo\":{}}"));
            SaveServiceHelper.save(new DynamicObject[]{task});
            // The LLM history row links answer id "A"+taskId to the plan and the history row; that
            // id is what the handler receives.
            Samples.save("cvp_ie_llm_history", "llmtaskid", "A" + taskIds[i], "ieplan", plan.getPkValue(), "iehistory", task.getPkValue(), "extractstatus", "running");
            Map<String, Object> answer = new HashMap<>();
            answer.put("id", "A" + taskIds[i]);
            answer.put("errorCode", cases[i][2]);
            answer.put("message", "额度不足");
            // Case 4 sends malformed JSON with an unquoted key, while the other cases wrap valid
            // JSON in a json code fence.
            answer.put("content", i == 4 ? "{\"非表格字段\":{合同编号}" : "```json\n{\"非表格字段\":{\"合同编号\":\"HT-9\"},\"表格字段\":{\"标的明细\":[{\"标的物名称\":\"not found\"}]}}\n```");
            DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", "llmStreamResponseHandler", answer);
            assertEquals(cases[i][3], IeSamples.row(taskIds[i]).getString("extractstatus"));
        }
        JSONObject llmResult = JSON.parseObject(BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id",
                new QFilter[]{new QFilter("llmtaskid", "=", "A" + taskIds[0])}).getString("llmresult_tag"));
        // Chinese labels in the answer are stored as the plan's field codes cf001 and tf01, and
        // the "not found" value leaves an empty object in the table row.
        assertEquals("{\"llmInfo\":{\"cf001\":[{\"value\":\"HT-9\"}]},\"llmTableInfo\":{\"tf01\":[{}]}}", llmResult.toJSONString());
        assertEquals("大模型提取失败：额度不足", IeSamples.row(taskIds[2]).getString("progressinfo"));
        assertEquals("大模型提取失败：大模型回答格式异常。", IeSamples.row(taskIds[4]).getString("progressinfo"));
        assertTrue(callback(taskIds[3], 5000).contains("\"status\":\"success\""));
        // An error outcome on a formal row is still called back, with status error.
        assertTrue(callback(taskIds[2], 2000).contains("\"status\":\"error\""));
        // waitMs 0 means a single check; the test row in case 1 must never be called back.
        assertEquals(null, callback(taskIds[1], 0));
    }
}
