/*
 * Checks how the microservice test screen reacts to field changes alone, with no host start and no
 * service call. Changing the interface option empties the result field and swaps which inputs are
 * visible. The preset-template checkbox stays set only under the image-with-parameters option.
 * Under any other option the screen resets it and posts a notification.
 */
package kd.ai.cvp.msdemo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.host.FormView;
import kd.bos.host.Forms;

/** 微服务测试界面：选择接口服务清空结果并切换字段显示；预置模板勾选仅用于版式识别服务 */
class CvpMserviceTestPluginTest {

    @Test
    void choosingAnInterfaceClearsTheResultAndSwitchesFields() {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        // On a freshly opened screen the template number input is shown and the classifier input
        // is hidden.
        assertTrue(view.isVisible("templatenumber"));
        assertFalse(view.isVisible("classify"));

        // A stale result is planted first so that the clearing caused by the option change can be
        // observed.
        view.getModel().setValue("resultap", "上次结果");
        view.getModel().setValue("interface_service", "OcrClassifierService#singleClassify");
        assertEquals("", view.getModel().getValue("resultap"));
        assertTrue(view.isVisible("classify") && view.isVisible("attachmentfield"));
        assertFalse(view.isVisible("templatenumber") || view.isVisible("attachmentpanelap"));

        view.getModel().setValue("resultap", "上次结果");
        view.getModel().setValue("interface_service", "OcrService#createTdaTask");
        assertEquals("", view.getModel().getValue("resultap"));
        assertTrue(view.isVisible("attachmentpanelap") && view.isVisible("tdaplannumber") && view.isVisible("billid"));
        assertFalse(view.isVisible("classify") || view.isVisible("pagestr"));
    }

    @Test
    void presetTemplateCheckboxOnlyForImageRecognition() {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        view.getModel().setValue("interface_service", "OcrService#distinguishOcrImageWithParam");
        view.getModel().setValue("checkboxfield", true);
        assertTrue(view.isVisible("generaltablepreset"));
        assertFalse(view.isVisible("templatenumber"));
        assertTrue(view.getNotifications().isEmpty());

        // A second screen is used so that the first screen's option and checkbox state cannot
        // affect this case.
        FormView other = Forms.open("cvp_mservice_test", new HashMap<>());
        other.getModel().setValue("interface_service", "OcrService#distinguishOcrByUrl");
        other.getModel().setValue("checkboxfield", true);
        // The screen sets the value back to false rather than just refusing it, and it also posts
        // the notification checked below.
        assertEquals(Boolean.FALSE, other.getModel().getValue("checkboxfield"));
        assertTrue(other.getNotifications().contains("提示：仅支持注册服务为：“自定义模板+预置模板微服务测试”时使用。"));
    }
}
