package kd.ai.cvp.utils;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;

/**
 * 打开表单工具类
 */
public final class ShowFormUtil {

    private ShowFormUtil() {
    }

    /**
     * 打开单据
     */
    public static void openBill(String appId, String billFormId, Object pkId, IFormView view,
                                Map<String, Object> customParams, String closeCallBackActionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(billFormId);
        customParams.forEach(showParameter::setCustomParam);
        view.showForm(showParameter);
    }
}
