/*
 * Checks that each licence helper refuses when the licence service declines, and that addNewTemp
 * opens the template bill and closes the caller only for a tab it handles.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.FormView;
import kd.bos.host.Forms;
import kd.bos.host.Host;

/** 许可相关公共调用均被许可服务拒绝；新增模板打开对应单据并关闭当前页面 */
class LicenseAndNewTemplateTest {
    @BeforeAll
    static void start() {
        Host.start();
    }

    @Test
    void licenceCallsShowTheRefusal() {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        // The refusal must appear as a notification and the API permission check must be false.
        // The remaining-count map must still come back, with a total of 0.
        assertFalse(LicenseUtils.checkLicenseAndDosage(view));
        assertTrue(view.getNotifications().contains("提示：未获得视觉识别服务许可，请先购买。"));
        assertFalse(LicenseUtils.validApiPermission());
        Map<String, Long> remain = LicenseDosageReqUtils.queryLicenseRemainCount(view, false);
        assertEquals(0L, remain.get("total"));
    }

    @Test
    void addNewTemplateOpensTheBillOfTheTab() {
        FormView view = Forms.open("cvp_mservice_test", new HashMap<>());
        // For tabpageap2 the tab is kept in the page cache, cvp_ie_mouldplan is shown and becomes
        // the current form, and the calling page is closed, so find returns null.
        CommonUtil.addNewTemp(view, "tabpageap2");
        assertEquals("tabpageap2", view.getPageCache().get("currentTab"));
        assertEquals("cvp_ie_mouldplan", view.getShownForms().get(0).getFormId());
        assertEquals("cvp_ie_mouldplan", Forms.current().getFormId());
        assertTrue(Forms.find(view.getPageId()) == null);

        FormView other = Forms.open("cvp_mservice_test", new HashMap<>());
        // For tabpageap9 no form is shown and the calling page stays open.
        CommonUtil.addNewTemp(other, "tabpageap9");
        assertTrue(other.getShownForms().isEmpty() && Forms.find(other.getPageId()) != null);
    }
}
