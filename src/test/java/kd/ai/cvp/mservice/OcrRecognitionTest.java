/*
 * Tests OCR recognition through the test screen, direct service dispatch and the mapping helper.
 * Setup saves a uniquely named business object and a custom template with one table, 明细. It also
 * saves a plan whose template config maps template fields to business fields for that template and
 * for two preset ID card templates. Each test then reads the mapped textOcr or tablesOcr output.
 * The text that recognition reads from images is carried in a PNG text chunk.
 */
package kd.ai.cvp.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;
import kd.bos.host.StoredFiles;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** OCR 识别：自定义模板、预置模板、模板字段；识别结果按识别方案映射到业务字段 */
class OcrRecognitionTest {
    /**
     * The nanoTime suffixes make the business object and template numbers unique in each run, so
     * rows left by earlier runs cannot collide with them.
     */
    private static final String BO = "ut_ocr_" + System.nanoTime();
    private static final String TPL = "UT-OCR-" + System.nanoTime();
    private static DynamicObject template;
    private static byte[] invoicePng;
    private static byte[] invoicePdf;

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        bill.set("id", BO);
        bill.set("number", BO);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        template = BusinessDataServiceHelper.newDynamicObject("cvp_template");
        template.set("number", TPL);
        template.set("algoid", "9001");
        // The tag info declares table 明细 with columns 品名 and 数量, which the plan addresses as 明细.品名
        // and 明细.数量.
        template.set("temptageinfo", "{\"distinguishPos\":{\"table\":[{\"tableName\":\"明细\",\"tableListName\":[\"品名\",\"数量\"]}]}}");
        SaveServiceHelper.save(new DynamicObject[]{template});
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("cvp_plan");
        plan.set("number", "OCRPLAN-" + TPL);
        plan.set("businessobject", BO);
        // The config is keyed by template primary key, and each entry maps one template field to
        // one business field. Buyer maps to an empty string, and the tests expect it to be left
        // out of every result.
        plan.set("templateconfig", String.format("{\"%s\":{\"value\":[{\"InvoiceNo\":\"billno\"},{\"Amount\":\"amount\"},{\"Buyer\":\"\"},"
                + "{\"明细.品名\":\"itemname\"},{\"明细.数量\":\"qty\"}]},\"%s\":{\"value\":[{\"签发机关\":\"issuer\"}]},"
                + "\"%s\":{\"value\":[{\"姓名\":\"name\"}]}}", template.getPkValue(), preset("OPM-IDCardFront"), preset("OPM-IdCardBack")));
        SaveServiceHelper.save(new DynamicObject[]{plan});
        invoicePng = png("InvoiceNo: 20240501\nAmount: 1280.00\nBuyer: Kingdee");
        // The single PDF page holds four lines written 18 points apart from y=700 (700, 682, 664,
        // 646). They are an invoice number line and a pipe-separated table with two rows.
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage();
            doc.addPage(page);
            try (PDPageContentStream c = new PDPageContentStream(doc, page)) {
                c.setFont(PDType1Font.HELVETICA, 11);
                String[] lines = {"InvoiceNo: 20240502", "Item | Qty", "Paper | 10", "Toner | 1"};
                for (int i = 0; i < lines.length; i++) {
                    c.beginText();
                    c.newLineAtOffset(40, 700 - 18 * i);
                    c.showText(lines[i]);
                    c.endText();
                }
            }
            doc.save(out);
            invoicePdf = out.toByteArray();
        }
    }

    @Test
    void customTemplateOnImageAndPdf() throws Exception {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        view.getModel().setValue("interface_service", "OcrService#distinguishOcrByUrl");
        view.getModel().setValue("businessobject", BO);
        view.getModel().setValue("templatenumber", TPL);
        view.upload("attachmentfield", file("invoice.png", invoicePng));
        view.upload("attachmentfield", file("invoice.pdf", invoicePdf));
        view.click("btnok");
        // Results come back in upload order: index 0 is the PNG and index 1 is the PDF.
        String[] results = JSON.parseArray((String) view.getModel().getValue("resultap")).toArray(new String[0]);
        assertEquals(JSON.parseObject("{\"amount\":\"1280.00\",\"billno\":\"20240501\"}"), textOcr(results[0]));
        // PDF 首页转图片后文字丢失：替身算法无 OCR，识别为空
        assertTrue(textOcr(results[1]).isEmpty());

        // Sent directly as a base64 data URL, the same PDF does yield its invoice number, unlike
        // the uploaded copy.
        assertEquals("20240502", textOcr(call("OcrService", "distinguishOcrImageWithParam",
                BO, TPL, "data:application/pdf;base64," + b64(invoicePdf), new HashMap<>())).getString("billno"));
        // An unknown template number answers with a repMessage that names the entity and the
        // number.
        assertEquals("数据不存在（cvp_template：UT-NONE），请检查配置或联系管理员处理。", JSON.parseObject(call("OcrService",
                "distinguishOcrByUrl", BO, "UT-NONE", StoredFiles.ATTACHMENTS.save("/ut/a.png", invoicePng))).getString("repMessage"));
    }

    @Test
    void presetTemplates() throws Exception {
        Map<String, String> bizParam = new HashMap<>();
        // On the preset ID card front, text labelled authority reaches issuer through the plan's
        // 签发机关 mapping.
        String front = call("OcrService", "distinguishOcrImageWithParam", BO, "OPM-IDCardFront",
                "data:image/png;base64," + b64(png("authority: 深圳市公安局")), bizParam);
        assertEquals("深圳市公安局", textOcr(front).getString("issuer"));
        String path = StoredFiles.ATTACHMENTS.save("/ut/back.png", png("name: 张三\nsex: 男"));
        // The back image has two lines, but the plan maps only 姓名, so the result holds name alone.
        assertEquals(JSON.parseObject("{\"name\":\"张三\"}"), textOcr(call("OcrService", "distinguishOcrByUrl", BO, "OPM-IdCardBack", path)));
        String table = call("OcrService", "distinguishOcrImageWithParam", BO, "OPM-GeneralTablePreset",
                "data:application/pdf;base64," + b64(invoicePdf), bizParam);
        // The general table preset puts pipe-delimited rows in data instead of textOcr, and the
        // PDF line "Paper | 10" becomes one row.
        assertTrue(JSON.parseObject(table).getJSONArray("data").getString(0).contains("| Paper | 10 |"));
        // A preset without recognition support answers with a message instead of data.
        assertEquals("预置模板OPM-BankCard暂不支持识别。", JSON.parseObject(call("OcrService", "distinguishOcrByUrl",
                BO, "OPM-BankCard", path)).getString("repMessage"));

        FormView view = Forms.open("cvp_perset_template_test", new HashMap<>());
        // Preset recognition writes straight into the preset test screen. The first data item of
        // its custom text table holds the recognised area under modelTest.ocrData.ocrResult.
        PresetTemplateUtils.persetDistinguish(view, b64(png("name: 李四")), "/presetocr/idcard/recognize", IDCBEnum.class);
        CustomControl control = view.getControl("customtexttable");
        assertEquals("李四", JSON.parseObject(JSON.toJSONString(control.getAllData().get(0))).getJSONObject("modelTest")
                .getJSONObject("ocrData").getJSONObject("ocrResult").getJSONObject("recognitionArea").getString("姓名"));
    }

    @Test
    void templateFieldsAsThePlanMapsThem() {
        // Mappings come back in config order, with table fields also carrying their table name and
        // with Buyer's empty mapping omitted.
        JSONObject result = JSON.parseObject(call("OcrTemplateFiledsService", "getFiledInfoByNumber", BO, TPL));
        assertEquals(JSON.parseArray("[{\"templateField\":\"InvoiceNo\",\"bizField\":\"billno\"},{\"templateField\":\"Amount\",\"bizField\":\"amount\"},"
                + "{\"templateField\":\"明细.品名\",\"bizField\":\"itemname\",\"tableName\":\"明细\"},"
                + "{\"templateField\":\"明细.数量\",\"bizField\":\"qty\",\"tableName\":\"明细\"}]"), result.getJSONArray("data"));
        // A business object with no plan answers 40002.
        assertEquals(40002, JSON.parseObject(call("OcrTemplateFiledsService", "getFiledInfoByNumber", "ut_no_plan", TPL)).getIntValue("errorCode"));
    }

    @Test
    void tableRowsAreMappedAndBlankRowsAndUnmappedFieldsDropped() {
        Map<String, Object> area = new HashMap<>();
        area.put("Buyer", "Kingdee");
        area.put("Amount", "9.00");
        Map<String, List<List<Object>>> tables = new HashMap<>();
        // The second row holds only blank text (an empty string and a single space) and is
        // expected to be dropped.
        tables.put("明细", Arrays.asList(Arrays.asList("纸", "10"), Arrays.asList("", " ")));
        // Feeds a hand-built algorithm result through the plan mapping. Amount becomes amount,
        // Buyer is dropped, and the first table row maps 纸 and 10 to itemname and qty.
        AlgoResultDataVO vo = OcrDistinguisUtils.setAlgoResultData(BO, template,
                new OcrAlgoDistingshInfo("r1", "ok", new AlgoData(new OcrResult(area, tables)), 0));
        assertEquals(JSON.parseObject("{\"tablesOcr\":{\"明细\":[{\"itemname\":\"纸\",\"qty\":\"10\"}]},\"textOcr\":{\"amount\":\"9.00\"}}"), JSON.toJSON(vo.getData()));
    }

    /**
     * Looks up a preset template's primary key by number, so that the plan config can be keyed on
     * it.
     */
    private static Object preset(String number) {
        return OcrControlUtils.getBindingObjCacheByNumber("cvp_template", number).getPkValue();
    }

    private static String call(String service, String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("ai", "cvp", service, method, args);
    }

    private static JSONObject textOcr(String result) {
        return JSON.parseObject(result).getJSONObject("data").getJSONObject("textOcr");
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Each file gets its own new temp directory, so equal names never clash.
     */
    private static File file(String name, byte[] data) throws Exception {
        File f = new File(Files.createTempDirectory("ocr").toFile(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** 1x1 PNG，文字放在 iTXt 块（替身算法读取的"图片文字"） */
    private static byte[] png(String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 1x1 RGB image is encoded first, and its bytes are then reused around the inserted
        // chunk.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", out);
        byte[] img = out.toByteArray();
        // The body is the chunk type iTXt, the keyword Comment, then five zero bytes and the UTF-8
        // text. The zero bytes are the keyword terminator, compression flag, compression method,
        // and the terminators of an empty language tag and an empty translated keyword.
        byte[] body = ("iTXtComment\0\0\0\0\0" + text).getBytes(StandardCharsets.UTF_8);
        // In PNG the CRC covers the chunk type and data, which together are exactly body.
        CRC32 crc = new CRC32();
        crc.update(body);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The first 33 bytes are the 8-byte signature plus the 25-byte IHDR chunk (4 length, 4
        // type, 13 data, 4 CRC), so the text chunk lands right after IHDR.
        png.write(img, 0, 33);
        // The length field counts the data only, so the 4 type bytes held in body are subtracted.
        png.write(ByteBuffer.allocate(4).putInt(body.length - 4).array());
        png.write(body);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
        // The remaining chunks of the encoded image follow unchanged.
        png.write(img, 33, img.length - 33);
        return png.toByteArray();
    }
}
