/*
 * Drives the microservice test screen through its classification, licence-check and AIS options on
 * a started host. A helper opens a fresh screen with the chosen option. Classification is checked
 * by seeding a classifier with two keyword-linked templates and uploading one image per template.
 * The licence and AIS answers are read back from the same JSON result field.
 */
package kd.ai.cvp.msdemo;

import static kd.ai.cvp.mservice.Samples.id;
import static kd.ai.cvp.mservice.Samples.png;
import static kd.ai.cvp.mservice.Samples.save;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** 单据分类逐个文件调用服务（第二个文件仍从临时存储读取），许可校验、AIS 检测的结果显示 */
class CvpMserviceOtherOptionsTest {
    /**
     * The field is static, so JUnit creates this directory once for the whole class, and every
     * uploaded file is written into it.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        Host.start();
    }

    /**
     * Each call opens a new screen, so option and field changes made in one test never reach
     * another.
     */
    private static FormView screen(String option) {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        view.getModel().setValue("interface_service", option);
        return view;
    }

    private static File file(String name, byte[] bytes) throws Exception {
        return Files.write(dir.resolve(name), bytes).toFile();
    }

    @Test
    void classifyOptionClassifiesEachUploadedFile() throws Exception {
        String inv = "INV-" + id(), rec = "RCPT-" + id();
        DynamicObject cls = save("cvp_cls_info", "number", "CLS-" + id(), "name", "票据分类器");
        // The invoice template is linked by the single keyword 发票, which the first image's text
        // contains.
        save("cvp_cls_push_template", "classifyid", cls.getPkValue(), "included_template", save("cvp_template", "number", inv, "name", "增值税发票"), "keyoword", "发票");
        // The receipt template lists two comma-separated keywords, and the second image's text
        // contains both 收据 and 金额.
        save("cvp_cls_push_template", "classifyid", cls.getPkValue(), "included_template", save("cvp_template", "number", rec, "name", "收款收据"), "keyoword", "收据,金额");
        FormView view = screen("OcrClassifierService#singleClassify");
        view.getModel().setValue("classify", cls.getPkValue());
        view.upload("attachmentfield", file("invoice.png", png("增值税专用发票\n发票号码: 04400123")));
        view.upload("attachmentfield", file("receipt.png", png("收款收据\n金额: 500.00")));
        view.click("btnok");
        // The result field holds a JSON array of JSON strings, one per uploaded file in upload
        // order, so index 0 is the invoice and index 1 is the receipt.
        JSONArray results = JSON.parseArray((String) view.getModel().getValue("resultap"));
        assertEquals(inv, JSON.parseObject(results.getString(0)).getJSONObject("data").getString("templateNumber"));
        assertEquals("收款收据", JSON.parseObject(results.getString(1)).getJSONObject("data").getString("templateName"));
    }

    @Test
    void licenceCheckAndAisOptionsShowTheirAnswers() {
        FormView view = screen("OcrService#checkCVPLicense");
        view.click("btnok");
        // The licence-check option is expected to answer with error code 40001, the first element
        // of the result array.
        assertEquals(40001, JSON.parseObject(JSON.parseArray((String) view.getModel().getValue("resultap")).getString(0)).getIntValue("errorCode"));
        // The same view is reused, and clicking again after switching the option replaces the
        // result with the AIS answer.
        view.getModel().setValue("interface_service", "AisEntityService#validAisUsable");
        view.click("btnok");
        assertEquals("[true]", view.getModel().getValue("resultap"));
    }
}
