/*
 * Builds inputs for the information-extraction tests: a contract PDF from the CONTRACT lines,
 * extraction plans, view parameters and the startExtract request body. It also creates a task
 * directly on the algorithm service and writes cvp_ie_history rows the way a formal start does.
 * row and await read a task row back by task id, so tests can wait for background processing to
 * change its status.
 */
package kd.ai.cvp.plugin.ie;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

import com.alibaba.fastjson.JSON;

import kd.ai.cvp.mservice.Samples;
import kd.ai.cvp.plugin.tda.TdaSamples;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 信息提取测试输入：合同 PDF、方案（通用/大模型字段）、算法服务上的任务、按正式发起保存的任务行 */
public final class IeSamples {
    /**
     * Key: value lines plus a two-row table under the header targetName | quantity. Tests expect
     * HT-2024-0086 as the contract number and Monitor as the second table row.
     */
    public static final String[] CONTRACT = {"contract_num: HT-2024-0086", "part_a: Acme Trading Co", "amount: 25600.00",
            "targetName | quantity", "Laptop | 4", "Monitor | 2"};
    /**
     * Callback target handed to createTieTaskV2.
     */
    public static final String CALLBACK = "{\"bizCloudId\":\"demo\",\"bizAppId\":\"biz\",\"bizCallBackService\":\"BizCallBackService\",\"bizCallBackMethod\":\"receive\"}";

    private IeSamples() {
    }

    /** 方案：大模型字段 cf001 合同编号、表格 tf01 标的明细.tf001 标的物名称 */
    public static DynamicObject plan(boolean common, boolean llm) {
        // Saved with status C. The two flags set the common and model extraction switches, so
        // plan(false, false) has neither and is refused as misconfigured.
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_ie_mouldplan");
        plan.set("number", "IE-" + DB.genLongId("test"));
        plan.set("name", "合同提取");
        plan.set("status", "C");
        plan.set("commonextract", common);
        plan.set("usellmextract", llm);
        plan.set("businessconfig", "A");
        plan.set("docdescrip", "采购合同");
        DynamicObjectCollection entries = plan.getDynamicObjectCollection("llmentryentity");
        // An empty table number marks cf001 as a plain field, while tf001 belongs to table tf01.
        entry(entries.addNew(), "", "", "cf001", "合同编号");
        entry(entries.addNew(), "tf01", "标的明细", "tf001", "标的物名称");
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan;
    }

    private static void entry(DynamicObject row, String tabNum, String tabName, String num, String field) {
        row.set("llmtabnum", tabNum);
        row.set("llmtabname", tabName);
        row.set("llmextractnum", num);
        row.set("llmextractfield", field);
        row.set("llmfieldtype", 1L);
    }

    /** 新的业务对象（各测试的关联配置互不影响） */
    public static String bizObject() {
        return (String) Samples.save("bos_entityobject", "number", "ie_biz_" + DB.genLongId("test"), "name", "业务单据").getPkValue();
    }

    public static String contract(int pages) throws Exception {
        return TdaSamples.att("contract.pdf", TdaSamples.pdf(pages, CONTRACT));
    }

    /**
     * Params are key/value pairs that become the custom parameters of the cvp_ie_info view.
     */
    public static FormView open(Object... params) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put((String) params[i], params[i + 1]);
        }
        return Forms.open("cvp_ie_info", map);
    }

    /**
     * For example, start(url, 2, null, 7) gives
     * {"file":{...},"pageSelection":{"type":2},"planId":"7"}. freeSelection is written only when
     * free is not null.
     */
    public static String start(String url, int type, String free, Object planId) {
        return "{\"file\":{\"url\":\"" + url + "\",\"fileName\":\"contract.pdf\"},\"pageSelection\":{\"type\":" + type
                + (free == null ? "" : ",\"freeSelection\":\"" + free + "\"") + "},\"planId\":\"" + planId + "\"}";
    }

    /** 许可之后：按正式发起的方式在算法服务创建任务，返回任务id */
    public static String algoTask(int tieType) throws Exception {
        // The multipart body asks for page 1 only, business config A and the given tieType, and
        // carries a one-page contract PDF.
        MultipartEntityBuilder body = MultipartEntityBuilder.create().addTextBody("targetPageNums", "1").addTextBody("businessConfig", "A")
                .addTextBody("tieType", String.valueOf(tieType)).addBinaryBody("tieFile", TdaSamples.pdf(1, CONTRACT), ContentType.MULTIPART_FORM_DATA, "contract.pdf");
        // The reply's data.taskId is the id the history row and later polling refer to.
        return JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/createTask", body.build())).getJSONObject("data").getString("taskId");
    }

    /** 正式发起保存的任务行 */
    public static DynamicObject history(String taskId, DynamicObject plan, String status, int tieType, long billId, String callback, String bizObject) {
        return Samples.save("cvp_ie_history", "billno", "IE-" + taskId, "billid", billId, "busbillno", "HT-" + billId, "creator", 1L,
                "billvalid", "1", "billdoc", "contract.pdf", "billdocpath", "/contract.pdf", "extractstatus", status, "taskid", taskId,
                "iemould", plan.getPkValue(), "businessobj", bizObject, "totalpage", 1, "istest", false, "tietype", tieType,
                "callback", callback, "callresult", "");
    }

    public static DynamicObject row(String taskId) {
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id", new QFilter[]{new QFilter("taskid", "=", taskId)});
    }

    /** 等待任务行到达该状态（结果轮询每5秒一轮） */
    public static DynamicObject await(String taskId, String status) throws Exception {
        // Reads the row at most 60 times, 500 ms apart, about 30 seconds in all. The row is
        // returned even if the status never arrived, leaving the check to the caller.
        for (int i = 0; i < 60 && !status.equals(row(taskId).getString("extractstatus")); i++) {
            Thread.sleep(500);
        }
        return row(taskId);
    }
}
