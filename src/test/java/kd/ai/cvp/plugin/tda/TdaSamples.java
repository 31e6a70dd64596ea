/*
 * Builds inputs for difference-analysis tests: PDFs whose text is drawn with PDFBox, files saved
 * to attachment storage, a comparison plan row, a task created on the algorithm service, and a
 * running task-history row. algoTask renders V1 as the base PDF and either the given lines or V2
 * as the compare PDF, posts both, and returns the service's task id. history stores that id on a
 * row, so polling code can find the row. open, start and data drive the cvp_tda_info form: start
 * builds the JSON naming two file URLs, and data reads back what the form's custom control was
 * sent.
 */
package kd.ai.cvp.plugin.tda;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.mservice.Samples;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.FormView;
import kd.bos.host.Forms;

/** 差异分析测试输入：带文字的 PDF、附件、方案、算法服务上的任务和按正式发起保存的任务行 */
public final class TdaSamples {
    /**
     * V1 and V2 differ only in the second line (500 versus 800 units), so comparing the two
     * defaults yields a single changed line.
     */
    public static final String[] V1 = {"Supply Contract SC-1", "Article 1: 500 units.", "Article 2: Price 12.50 USD."};
    public static final String[] V2 = {"Supply Contract SC-1", "Article 1: 800 units.", "Article 2: Price 12.50 USD."};

    private TdaSamples() {
    }

    public static byte[] pdf(int pages, String... lines) throws IOException {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int p = 0; p < pages; p++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    for (int i = 0; i < lines.length; i++) {
                        // Each line opens its own text block, so the text position starts again
                        // from the page origin and newLineAtOffset acts as an absolute position
                        // rather than an offset from the previous line.
                        cs.beginText();
                        cs.setFont(PDType1Font.HELVETICA, 12);
                        cs.newLineAtOffset(60, 740 - 20 * i);
                        cs.showText(lines[i]);
                        cs.endText();
                    }
                }
            }
            // The document is saved into the stream before its bytes are taken, and both are
            // closed on leaving the try.
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** 附件存储中的文件路径 */
    public static String att(String name, byte[] bytes) {
        return CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, name, bytes);
    }

    public static DynamicObject plan() {
        // The number embeds a newly generated id, so each call saves a plan with a new number;
        // field "A" matches the businessConfig that algoTask sends.
        return Samples.save("cvp_tda_plan", "number", "TDA-" + DB.genLongId("test"), "name", "合同比对", "businessobject", "demo_contract",
                "field", "A", "mulignore", "1,2");
    }

    /** 按正式发起的方式在算法服务创建任务，返回任务id */
    public static String algoTask(String... lines) throws Exception {
        // ignoreItem is an empty JSON array, so no item is skipped in the comparison.
        MultipartEntityBuilder body = MultipartEntityBuilder.create().addTextBody("businessConfig", "A").addTextBody("ignoreItem", "[]")
                .addBinaryBody("originalFile", pdf(1, V1), ContentType.MULTIPART_FORM_DATA, "v1.pdf")
                .addBinaryBody("compareFile", pdf(1, lines.length > 0 ? lines : V2), ContentType.MULTIPART_FORM_DATA, "v2.pdf");
        String result = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/createTask", body.build());
        // Reads data.taskId from the response; if the response has no data object, getJSONObject
        // gives null and the getString call throws a NullPointerException.
        return JSON.parseObject(result).getJSONObject("data").getString("taskId");
    }

    /** 正式发起保存的运行中任务行 */
    public static DynamicObject history(long billId, String taskId, String basePath, String comparePath) {
        // Status running and the algorithm task id let the pull jobs pick this row up; billno is
        // derived from billId, so billId 7 gives "HT-7".
        return Samples.save("cvp_tda_task_history", "billid", billId, "billno", "HT-" + billId, "billname", "合同", "billcreaterid", 1L,
                "billvalid", "1", "billcreatedate", new Date(), "billoriginaldoc", "v1.pdf", "billcomparedoc", "v2.pdf",
                "billoriginaldocpath", basePath, "billcomparedocpath", comparePath, "billstatus", "running", "taskid", taskId,
                "planname", "合同比对", "businessobj", "demo_contract", "totalpage", 2);
    }

    public static FormView open(Map<String, Object> params) {
        return Forms.open("cvp_tda_info", params);
    }

    public static String start(String base, String compare) {
        // fileName is the text after the last '/', so "/b.pdf" gives "b.pdf"; a path with no slash
        // gives lastIndexOf -1 and keeps the whole string. tempFileId is left empty for both
        // files.
        return "{\"baseFile\":{\"url\":\"" + base + "\",\"fileName\":\"" + base.substring(base.lastIndexOf('/') + 1)
                + "\",\"tempFileId\":\"\"},\"compareFile\":{\"url\":\"" + compare + "\",\"fileName\":\""
                + compare.substring(compare.lastIndexOf('/') + 1) + "\",\"tempFileId\":\"\"}}";
    }

    /** 自定义控件最近一次收到的该命令数据 */
    public static Object data(FormView view, String command) {
        // getAllData holds everything sent to the control. Scanning from the end returns the most
        // recent entry that has the command key, and null when no entry has it.
        List<Object> all = ((kd.bos.ext.form.control.CustomControl) view.getControl("customtda")).getAllData();
        for (int i = all.size() - 1; i >= 0; i--) {
            // Each entry is turned into a JSONObject through fastjson before the key lookup; the
            // cast assumes the entry converts to a JSON object and not to an array or a scalar.
            JSONObject d = (JSONObject) JSON.toJSON(all.get(i));
            if (d.containsKey(command)) {
                return d.get(command);
            }
        }
        return null;
    }
}
