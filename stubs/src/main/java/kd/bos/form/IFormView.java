// Stand-in for the Kingdee Cosmic platform (kd.bos): a form view as seen by plug-ins.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    <T> T getService(Class<T> type);

    String getPageId();

    IPageCache getPageCache();

    IDataModel getModel();

    FormShowParameter getFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    void setVisible(Boolean visible, String... keys);

    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    void close();

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void showErrorNotification(String message);

    void showErrMessage(String message, String title);
}
