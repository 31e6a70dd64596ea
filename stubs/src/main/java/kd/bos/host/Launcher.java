// Stand-in for the Kingdee Cosmic platform: the host's launcher. It boots the host (file database under the data folder
// unless cvp.host.dburl is set, algorithm service stand-in) and runs commands from the script file given as argument or
// from standard input, one per line ('#' starts a comment), printing plain text to stdout:
//   open <formId> [param=value...]   open a form (values: 123L -> Long, true/false -> Boolean, else text); it becomes current
//   set <field> <value>              set a field of the current form (basedata: number or pk; multi-basedata: a,b)
//   upload <panel> <file>            upload a file to an attachment panel (or a custom control) of the current form
//   click <key>                      click a button
//   custom <control> <event> <args>  send a custom control's event to the plug-ins (a form it closes is reported with
//                                    the data it returned to its parent)
//   task <class>                     run a scheduled task (AbstractTask) once
//   post <api> [name=value|name=@file...]   a signed multipart request to the algorithm service (as the app's create
//                                    calls send it, for entering a task behind a licence check); prints the answer
//   call <cloud> <app> <service> <method> <json-args>   call a microservice through DispatchServiceHelper
//   save <entity> field=value...     save a new row (or update the row of id=...); "quoted values" may hold spaces
//                                    (entry.n.field=value sets field of the entry's row n, added when missing)
//   wait <seconds>                   sleep
//   cache <key> <value>              put a value into the current form's page cache (as a business bill's plug-in does)
//   invoke <class> <method> <json-args>   call a public static method of the app (as the app's own plug-ins do); its
//                                    IFormView parameters get the current form, RequestContext ones the current context,
//                                    the others the JSON arguments in order; a returned FormShowParameter is opened
//                                    (as the plug-in that built it would show it)
//   show                             fields with a value, shown/hidden keys, and what is new since the last show:
//                                    notifications, custom-control data, shown forms
//   close                            close the current form (its parent becomes current)
// ${name} in a line is replaced by the last value seen under that key: the page id of the last opened form (pageId),
// the id of the last saved row (id), and every key of the custom-control data and call results (e.g. startComparison,
// taskId), so a script can pass on what the app answered.
// The exit code is 1 when a command failed.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public final class Launcher {
    private static final Pattern VAR = Pattern.compile("\\$\\{(\\w+)}");
    private static final Pattern PAIR = Pattern.compile("(\\S+?)=(\"([^\"]*)\"|\\S*)");
    private final PrintStream out;
    private final Map<Object, Integer> seen = new IdentityHashMap<>();
    private final Map<String, String> vars = new HashMap<>();

    public Launcher(PrintStream out) {
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        if (System.getProperty("cvp.host.dburl") == null) {
            System.setProperty("cvp.host.dburl", "jdbc:h2:file:" + new File(HostSettings.dataDir(), "cvp").getAbsolutePath());
        }
        Host.start();
        int errors;
        try (BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            errors = new Launcher(System.out).run(in);
        }
        System.out.flush();
        System.exit(errors == 0 ? 0 : 1);
    }

    /** Runs every command of the script; returns the number of failed commands. */
    public int run(BufferedReader in) throws IOException {
        int errors = 0;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            Matcher var = VAR.matcher(line);
            StringBuffer sb = new StringBuffer();
            while (var.find()) {
                var.appendReplacement(sb, Matcher.quoteReplacement(vars.getOrDefault(var.group(1), var.group())));
            }
            line = var.appendTail(sb).toString();
            out.println("> " + line);
            try {
                command(line);
            } catch (Exception e) {
                errors++;
                Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException) e).getTargetException() : e;
                out.println("错误：" + (t.getMessage() != null ? t.getMessage() : t.toString()));
            }
        }
        return errors;
    }

    private void command(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        String rest = w.length > 1 ? w[1].trim() : "";
        switch (w[0]) {
            case "open":
                String[] p = rest.split("\\s+");
                Map<String, Object> params = new LinkedHashMap<>();
                pairs(rest.substring(p[0].length())).forEach((k, v) -> params.put(k, v.matches("-?\\d+L") ? (Object) Long.valueOf(v.substring(0, v.length() - 1))
                        : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v) : v));
                FormView opened = Forms.open(p[0], params);
                out.println("已打开 " + opened.getFormId() + "，页面 " + opened.getPageId());
                vars.put("pageId", opened.getPageId());
                break;
            case "set":
                String[] s = rest.split("\\s+", 2);
                view().getModel().setValue(s[0], s.length > 1 ? s[1] : null);
                break;
            case "upload":
                String[] u = rest.split("\\s+", 2);
                out.println("已上传 " + u[1] + " -> " + view().upload(u[0], new File(u[1])));
                break;
            case "click":
                view().click(rest);
                break;
            case "custom":
                String[] c = rest.split("\\s+", 3);
                FormView target = view();
                Object cc = target.getControl(c[0]);
                int before = cc instanceof CustomControl ? ((CustomControl) cc).getAllData().size() : 0;
                target.customEvent(c[0], c[1], c.length > 2 ? c[2] : "");
                if (cc instanceof CustomControl) {
                    List<Object> data = ((CustomControl) cc).getAllData();
                    new ArrayList<>(data.subList(before, data.size())).forEach(d -> remember(JSON.toJSON(d)));
                }
                if (Forms.find(target.getPageId()) == null) {
                    out.println("已关闭 " + target.getFormId() + (target.getReturnData() == null ? "" : "，返回数据：" + text(target.getReturnData())));
                }
                break;
            case "task":
                Scheduler.runTask(rest);
                out.println("任务已执行 " + rest);
                break;
            case "post":
                String[] q = rest.split("\\s+", 2);
                MultipartEntityBuilder body = MultipartEntityBuilder.create();
                pairs(q.length > 1 ? q[1] : "").forEach((k, v) -> {
                    if (v.startsWith("@")) {
                        body.addBinaryBody(k, new File(v.substring(1)), ContentType.MULTIPART_FORM_DATA, new File(v.substring(1)).getName());
                    } else {
                        body.addTextBody(k, v, ContentType.create("text/plain", StandardCharsets.UTF_8));
                    }
                });
                String answer = OcrHttpClientUtils.kdCloudHttpClientPost(q[0], body.build());
                out.println(answer);
                remember(JSON.parse(answer));
                break;
            case "call":
                String[] a = rest.split("\\s+", 5);
                JSONArray args = a.length > 4 ? JSON.parseArray(a[4]) : new JSONArray();
                String result = text(DispatchServiceHelper.invokeBizService(a[0], a[1], a[2], a[3], args.toArray()));
                out.println(result);
                if (result.startsWith("{") || result.startsWith("[")) {
                    remember(JSON.parse(result));
                }
                break;
            case "save":
                save(rest);
                break;
            case "cache":
                String[] k = rest.split("\\s+", 2);
                view().getPageCache().put(k[0], k.length > 1 ? k[1] : null);
                break;
            case "invoke":
                String[] iv = rest.split("\\s+", 3);
                Object invoked = invoke(iv[0], iv[1], iv.length > 2 ? JSON.parseArray(iv[2]) : new JSONArray());
                if (invoked instanceof FormShowParameter) {
                    FormView shown = Forms.open((FormShowParameter) invoked, Forms.current());
                    out.println("已打开 " + shown.getFormId() + "，页面 " + shown.getPageId() + " " + JSON.toJSONString(shown.getFormShowParameter().getCustomParams()));
                    vars.put("pageId", shown.getPageId());
                } else {
                    out.println(text(invoked));
                }
                break;
            case "wait":
                Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                break;
            case "show":
                show(view());
                break;
            case "close":
                FormView closing = view();
                closing.close();
                out.println("已关闭 " + closing.getFormId());
                break;
            default:
                throw new KDBizException("未知命令：" + w[0]);
        }
    }

    private static Object invoke(String className, String name, JSONArray args) throws Exception {
        for (Method m : Class.forName(className).getMethods()) {
            Class<?>[] types = m.getParameterTypes();
            long views = Arrays.stream(types).filter(t -> IFormView.class.isAssignableFrom(t) || t == RequestContext.class).count();
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) && types.length - views == args.size()) {
                Object[] actual = new Object[types.length];
                for (int i = 0, k = 0; i < types.length; i++) {
                    actual[i] = IFormView.class.isAssignableFrom(types[i]) ? view() : types[i] == RequestContext.class ? RequestContext.get()
                            : TypeUtils.cast(args.get(k++), m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                Object result = m.invoke(null, actual);
                return m.getReturnType() == void.class ? "已调用 " + name : result;
            }
        }
        throw new KDBizException("方法不存在：" + className + "#" + name + "(" + args.size() + "个参数)");
    }

    private static FormView view() {
        FormView v = Forms.current();
        if (v == null) {
            throw new KDBizException("没有打开的表单。");
        }
        return v;
    }

    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher m = PAIR.matcher(text);
        while (m.find()) {
            map.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
        }
        return map;
    }

    private void save(String rest) {
        String entity = rest.split("\\s+")[0];
        Map<String, String> values = pairs(rest.substring(entity.length()));
        DynamicObject row = values.containsKey("id") ? BusinessDataServiceHelper.loadSingle(
                values.get("id").matches("\\d+") ? (Object) Long.valueOf(values.get("id")) : values.get("id"), entity) : null;
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            String[] ef = e.getKey().split("\\.");
            if (ef.length == 3 && ef[1].matches("\\d+")) {
                DynamicObjectCollection entries = row.getDynamicObjectCollection(ef[0]);
                while (entries.size() < Integer.parseInt(ef[1])) {
                    entries.addNew();
                }
                DynamicObject entryRow = entries.get(Integer.parseInt(ef[1]) - 1);
                IDataEntityProperty entryProp = entryRow.getDataEntityType().getProperty(ef[2]);
                if (entryProp == null) {
                    throw new KDBizException("字段不存在：" + entity + "." + e.getKey());
                }
                entryRow.set(entryProp.getName(), FormModel.convert((DynamicProperty) entryProp, e.getValue()));
                continue;
            }
            IDataEntityProperty prop = row.getDataEntityType().getProperty(e.getKey());
            if (prop == null) {
                throw new KDBizException("字段不存在：" + entity + "." + e.getKey());
            }
            row.set(prop.getName(), FormModel.convert((DynamicProperty) prop, e.getValue()));
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        out.println("已保存 " + entity + " id=" + row.getPkValue());
        vars.put("id", String.valueOf(row.getPkValue()));
    }

    /** Keeps every scalar value of the JSON under its key (the last one wins) for ${key} in later lines. */
    private void remember(Object json) {
        if (json instanceof Map) {
            ((Map<?, ?>) json).forEach((k, v) -> {
                if (v instanceof String || v instanceof Number || v instanceof Boolean) {
                    vars.put(String.valueOf(k), v.toString());
                } else {
                    remember(v);
                }
            });
        } else if (json instanceof List) {
            ((List<?>) json).forEach(this::remember);
        }
    }

    private void show(FormView v) {
        out.println("表单 " + v.getFormId() + "，页面 " + v.getPageId());
        for (String f : v.getModel().fieldNames()) {
            String value = text(v.getModel().getValue(f));
            if (!v.isTag(f) && v.isVisible(f) && !value.isEmpty() && !"false".equals(value) && !"0".equals(value)) {
                out.println("  " + f + " = " + value.replace("\n", "\n    "));
            }
        }
        out.println("  显示：" + v.getKeys().stream().filter(v::isVisible).collect(Collectors.joining(", ")));
        out.println("  隐藏：" + v.getVisibility().entrySet().stream().filter(e -> !e.getValue())
                .map(Map.Entry::getKey).collect(Collectors.joining(", ")));
        newItems(v.getNotifications(), v.getNotifications()).forEach(n -> out.println("  " + n));
        v.getControls().values().stream().filter(c -> c instanceof CustomControl).forEach(c -> newItems(c, ((CustomControl) c).getAllData())
                .forEach(d -> out.println("  自定义控件 " + c.getKey() + "：" + text(d))));
        for (FormShowParameter sp : newItems(v.getShownForms(), v.getShownForms())) {
            out.println("  显示表单 " + sp.getFormId() + " " + JSON.toJSONString(sp.getCustomParams())
                    + (sp instanceof ListShowParameter ? " " + sp : ""));
        }
    }

    /** The items added to the list since the last show. */
    private <T> List<T> newItems(Object owner, List<T> items) {
        int from = Math.min(seen.getOrDefault(owner, 0), items.size());
        seen.put(owner, items.size());
        return items.subList(from, items.size());
    }

    private static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            return o.get("number") != null ? o.getString("number") : String.valueOf(o.getPkValue());
        }
        if (value instanceof DynamicObjectCollection) {
            return ((DynamicObjectCollection) value).stream().map(r -> text(r.get("fbasedataid"))).collect(Collectors.joining(","));
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        return value instanceof String || value instanceof Number || value instanceof Boolean ? value.toString() : JSON.toJSONString(value);
    }
}
