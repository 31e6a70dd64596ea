/*
 * Drives the difference-analysis methods of OcrService through the platform dispatcher and checks
 * the JSON each one returns. Task creation first gets a fully valid input set, then sets that each
 * break one input, and the error code is matched per set. The result query is checked against a
 * task row saved directly and against an id that has no row.
 */
package kd.ai.cvp.mservice;

import static kd.ai.cvp.plugin.tda.TdaSamples.V1;
import static kd.ai.cvp.plugin.tda.TdaSamples.V2;
import static kd.ai.cvp.plugin.tda.TdaSamples.att;
import static kd.ai.cvp.plugin.tda.TdaSamples.pdf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.plugin.tda.TdaSamples;
import kd.bos.db.DB;
import kd.bos.host.Host;
import kd.bos.servicehelper.DispatchServiceHelper;

/** 差异分析微服务：创建任务的校验与许可拒绝，按任务id查询已保存的任务 */
class OcrServiceTdaTest {

    @BeforeAll
    static void boot() {
        Host.start();
    }

    /**
     * Every OcrService method answers with a JSON string, so the reply is parsed here and each
     * assertion reads errorCode, description or data from the parsed object.
     */
    private static JSONObject call(String method, Object... args) {
        return JSON.parseObject(DispatchServiceHelper.invokeBizService("ai", "cvp", "OcrService", method, args));
    }

    @Test
    void createTdaTaskIsValidatedAndEndsAtTheLicence() throws Exception {
        String plan = TdaSamples.plan().getString("number");
        String bill = String.valueOf(Samples.save("demo_contract", "billno", "HT-1", "name", "合同").getPkValue());
        String base = att("v1.pdf", pdf(1, V1));
        String compare = att("v2.pdf", pdf(1, V2));
        // Each row holds base file, compare file, plan number, bill id and expected errorCode. The
        // first row is fully valid and gets 40011. Each later row breaks one input: bill id "1",
        // an unknown plan number, the same file on both sides, or a path with no file behind it.
        Object[][] cases = {{base, compare, plan, bill, 40011}, {base, compare, plan, "1", 40009}, {base, compare, "NO-PLAN", bill, 40008},
                {base, base, plan, bill, 30110}, {base, "/none.pdf", plan, bill, 31001}};
        for (Object[] c : cases) {
            JSONObject result = call("createTdaTask", c[0], c[1], c[2], c[3]);
            // The service's own description is the assertion message, so a failing case shows the
            // text the service returned.
            assertEquals(c[4], result.getInteger("errorCode"), result.getString("description"));
        }
    }

    @Test
    void queryTdaTaskResultReadsTheSavedTask() {
        String taskId = String.valueOf(DB.genLongId("test"));
        TdaSamples.history(DB.genLongId("test"), taskId, "/b.pdf", "/c.pdf");
        JSONObject data = call("queryTdaTaskResult", taskId).getJSONObject("data");
        assertEquals("running", data.getString("status"));
        assertEquals("比对分析中，请稍后", data.getString("progress"));
        // An id with no saved row still returns data, with status error rather than a failed call.
        assertEquals("error", call("queryTdaTaskResult", "404").getJSONObject("data").getString("status"));
    }
}
