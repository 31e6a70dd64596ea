// Stand-in for the Kingdee Cosmic platform: a form view of the host (see Forms for the definitions). It holds the model,
// page cache, controls and plug-ins, records what the plug-ins show (notifications, visibility, custom-control data,
// shown forms) and takes the user's actions: setting values (the model), clicks, attachment uploads and custom events.
// An upload to an attachment panel goes into the temp file cache and into page cache "TampAttCache"+pageId as
// {panelKey: [{url, name, size, uid, type, status, lastModified, description}]}; an upload to a custom control is stored
// by the attachment file service under /upload/<file name> (the path a front end would pass on in its events).
package kd.bos.host;

import java.io.File;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.PageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FormView implements IFormView {
    private static final Log LOG = LogFactory.getLog(FormView.class);

    private final String formId;
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private final FormShowParameter param;
    private final FormView parent;
    private final PageCache pageCache = new PageCache(pageId);
    private final FormModel model;
    private final Map<String, Control> controls = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Boolean> visible = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    FormView(String formId, JSONObject def, FormShowParameter param, FormView parent) {
        this.formId = formId;
        this.param = param;
        this.parent = parent;
        this.model = new FormModel(this, formId, def);
        model.fieldNames().stream().filter(f -> !isTag(f)).forEach(f -> addControl(f, new Control()));
        JSONObject defined = def.getJSONObject("controls");
        if (defined != null) {
            defined.forEach((key, kind) -> addControl(key, "button".equals(kind) ? new Button()
                    : "attachment".equals(kind) ? new AttachmentPanel() : "custom".equals(kind) ? new CustomControl()
                    : "label".equals(kind) ? new Label() : new Control()));
        }
        JSONArray classes = def.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ClassNotFoundException e) {
                LOG.info("表单{}的插件{}不存在，跳过。", formId, classes.getString(i));
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("表单插件创建失败：" + classes.getString(i) + "，" + e);
            }
        }
    }

    /** "<key>_tag" holds the full text of large-text field key: part of that field, not a control of its own. */
    boolean isTag(String field) {
        return field.endsWith("_tag") && model.fieldNames().contains(field.substring(0, field.length() - 4));
    }

    private void addControl(String key, Control control) {
        control.setKey(key);
        controls.put(key, control);
    }

    void opened() {
        fire(p -> p.registerListener(new EventObject(this)));
        fire(p -> p.afterCreateNewData(new EventObject(model)));
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    private Control control(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new KDBizException("控件不存在：" + key);
        }
        return c;
    }

    /** Clicks a button: its click listeners get an event whose source is the button. */
    public void click(String key) {
        Control c = control(key);
        if (!(c instanceof Button)) {
            throw new KDBizException("不是按钮：" + key);
        }
        new ArrayList<>(((Button) c).getClickListeners()).forEach(l -> l.click(new EventObject(c)));
    }

    /** Sends a custom control's event to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control c = control(key);
        fire(p -> p.customEvent(new CustomEventArgs(c, c.getKey(), eventName, eventArgs)));
    }

    /** Uploads a file to an attachment panel or a custom control; returns its temp URL or stored path. */
    public String upload(String key, File file) throws java.io.IOException {
        Control c = control(key);
        byte[] data = Files.readAllBytes(file.toPath());
        String name = file.getName();
        if (c instanceof CustomControl) {
            return StoredFiles.ATTACHMENTS.save("/upload/" + name, data);
        }
        if (!(c instanceof AttachmentPanel)) {
            throw new KDBizException("不是附件面板：" + key);
        }
        String url = TempFiles.INSTANCE.saveAsUrl(name, data, 7200);
        String cacheKey = "TampAttCache" + pageId;
        JSONObject atts = pageCache.get(cacheKey) == null ? new JSONObject() : JSON.parseObject(pageCache.get(cacheKey));
        JSONObject att = new JSONObject(true);
        att.put("url", url);
        att.put("name", name);
        att.put("size", data.length);
        att.put("uid", "rc-upload-" + System.currentTimeMillis() + "-" + (atts.size() + 1));
        String type = URLConnection.guessContentTypeFromName(name);
        att.put("type", type == null ? "application/octet-stream" : type);
        att.put("status", "success");
        att.put("lastModified", file.lastModified());
        att.put("description", "");
        JSONArray list = atts.getJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            atts.put(key, list);
        }
        list.add(att);
        pageCache.put(cacheKey, atts.toJSONString());
        for (UploadListener l : new ArrayList<>(((AttachmentPanel) c).getUploadListeners())) {
            l.upload(new EventObject(c));
            l.afterUpload(new EventObject(c));
        }
        return url;
    }

    public String getFormId() {
        return formId;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** All keys (fields and controls) in definition order, shown or not. */
    public List<String> getKeys() {
        List<String> keys = new ArrayList<>();
        model.fieldNames().stream().filter(f -> !isTag(f)).forEach(keys::add);
        controls.keySet().stream().filter(k -> keys.stream().noneMatch(k::equalsIgnoreCase)).forEach(keys::add);
        return keys;
    }

    /** Whether the key is shown: true unless setVisible(false) was its last visibility call. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /** Keys whose visibility was set, shown or not. */
    public Map<String, Boolean> getVisibility() {
        return visible;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        return type == IPageCache.class ? type.cast(pageCache) : type == IDataModel.class ? type.cast(model) : null;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return Forms.find(pageId);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
            Control c = controls.get(key);
            if (c != null) {
                c.setVisible(Boolean.TRUE.equals(visible));
            }
        }
    }

    /** Records the parameter; a form with a definition opens as a child view (then the current view). */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        if (Forms.definition(parameter.getFormId()) != null) {
            Forms.open(parameter, this);
        } else {
            LOG.info("表单{}未定义，仅记录显示参数。", parameter.getFormId());
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    /** Closes the view; the parent's plug-in named in the close callback gets closedCallBack with the returned data. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        fire(p -> p.pageRelease(new EventObject(this)));
        Forms.closed(this);
        CloseCallBack callBack = param.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), returnData);
            parent.fire(p -> {
                if (p.getClass().getName().equals(callBack.getClassName())) {
                    p.closedCallBack(e);
                }
            });
        }
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("提示：" + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("成功：" + message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("错误：" + message);
    }

    @Override
    public void showErrMessage(String message, String title) {
        notifications.add("错误信息：" + title + "，" + message);
    }
}
