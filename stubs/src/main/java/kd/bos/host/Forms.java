// Stand-in for the Kingdee Cosmic platform: the host's form runtime. Form definitions come from the classpath resources
// metadata/bos-forms.json (the platform's) and metadata/forms.json (the app's), keyed by form id:
// {plugins: [class names], fields: {name: type as in entities ("text", "boolean", "basedata:cvp_template", ...) or
// "combo:option1,option2,..."}, defaults: {field: value}, controls: {key: button|attachment|custom|label|panel}}.
// Open views are kept by page id; the current view is the one opened last that is still open.
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;

public final class Forms {
    private static Map<String, JSONObject> defs;
    private static final Map<String, FormView> OPEN = new LinkedHashMap<>();

    private Forms() {
    }

    /** The definition of the form (ignoring case); null if there is none. */
    public static synchronized JSONObject definition(String formId) {
        if (defs == null) {
            defs = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String res : new String[]{"metadata/bos-forms.json", "metadata/forms.json"}) {
                JSONObject all = Meta.readJson(res);
                all.keySet().forEach(id -> defs.put(id, all.getJSONObject(id)));
            }
        }
        return formId == null ? null : defs.get(formId);
    }

    /** Opens a form with custom parameters (the launcher's open). */
    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        customParams.forEach(param::setCustomParam);
        return open(param, null);
    }

    /** Opens the form of the parameter as a child of parent (null for none) and raises the opening events. */
    public static FormView open(FormShowParameter param, FormView parent) {
        JSONObject def = definition(param.getFormId());
        if (def == null) {
            throw new KDBizException("表单不存在：" + param.getFormId());
        }
        FormView view = new FormView(param.getFormId(), def, param, parent);
        synchronized (OPEN) {
            OPEN.put(view.getPageId(), view);
        }
        view.opened();
        return view;
    }

    public static FormView find(String pageId) {
        synchronized (OPEN) {
            return OPEN.get(pageId);
        }
    }

    /** The view opened last that is still open; null if none. */
    public static FormView current() {
        synchronized (OPEN) {
            List<FormView> views = new ArrayList<>(OPEN.values());
            return views.isEmpty() ? null : views.get(views.size() - 1);
        }
    }

    static void closed(FormView view) {
        synchronized (OPEN) {
            OPEN.remove(view.getPageId());
        }
    }
}
