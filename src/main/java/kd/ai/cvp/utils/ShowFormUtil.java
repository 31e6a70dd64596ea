/*
 * Opens one record of a bill form from a view. It fills a bill show parameter with the app, form
 * id, primary key and custom parameters, then the view shows it.
 */
package kd.ai.cvp.utils;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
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
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setAppId(appId);
        showParameter.setFormId(billFormId);
        showParameter.setPkId(pkId);
        // customParams must be non-null because forEach is called on it directly; each entry is
        // copied under its own key.
        customParams.forEach(showParameter::setCustomParam);
        view.showForm(showParameter);
    }
}
