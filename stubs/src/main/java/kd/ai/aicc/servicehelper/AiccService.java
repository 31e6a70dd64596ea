// Stand-in for the AI platform's LLM gateway (ai/aicc AiccService), as CommonUtil.createLLMTask calls it:
// asyncService(callbackMap, serviceNumber, params) with params the JSON {stream, messages [{role, content}]} of
// CommonUtil.buildReqParam. It answers {errorCode "0", id (a new task id), message} at once, or errorCode "aicc.100003"
// for a service number other than DOUBAO_PRO_32K / DOUBAO_PRO_128K or an empty prompt. About 3 s later, on its own
// thread (with the caller's RequestContext), it calls the service the callback map names (notify_ms_cloudid,
// notify_ms_appid, notify_ms_service_name, notify_ms_method_name) with one Map argument {id, errorCode "0", message,
// content}: the whole answer in one message (no stream chunks), in the JSON shape the prompt asks for
// (IeCommon.InfoExtract.TIE_LLM_PROMPT): {"非表格字段": {field: value}, "表格字段": {table: [{field: value}]}}.
// The fields are the prompt's "字段n名称：{name}" / "table-字段n名称：{name}" lines; the values are read from the
// document text after "拆分好的文档片段：": `key: value` lines and markdown table rows whose key (or column header) is
// the field name or names the same contract field (algostub.Extract's labels); a field without a value is "not found".
package kd.ai.aicc.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import algostub.Extract;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AiccService {
    private static final Log LOG = LogFactory.getLog(AiccService.class);
    private static final long ANSWER_DELAY_MS = 3000L;
    private static final Pattern TABLE_FIELD = Pattern.compile("^(.+?)-字段\\d+名称：\\{(.*?)}");
    private static final Pattern FIELD = Pattern.compile("^字段\\d+名称：\\{(.*?)}");
    private static final Pattern KV = Pattern.compile("^\\s*([^:：|]{1,30}?)\\s*[:：]\\s*(.*?)\\s*$");

    public Map<String, String> asyncService(Map<String, String> callbackMap, String serviceNumber, String params) {
        Map<String, String> result = new HashMap<>();
        JSONArray messages = JSON.parseObject(params).getJSONArray("messages");
        String prompt = messages == null || messages.isEmpty() ? "" : messages.getJSONObject(messages.size() - 1).getString("content");
        if (!Arrays.asList("DOUBAO_PRO_32K", "DOUBAO_PRO_128K").contains(serviceNumber) || prompt == null || prompt.trim().isEmpty()) {
            result.put("errorCode", "aicc.100003");
            result.put("message", "大模型服务不存在或提示词为空：" + serviceNumber);
            return result;
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        Map<String, Object> answer = new HashMap<>();
        answer.put("id", id);
        answer.put("errorCode", "0");
        answer.put("message", "success");
        answer.put("content", answer(prompt).toJSONString());
        RequestContext rc = RequestContext.get();
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(ANSWER_DELAY_MS);
                RequestContext.set(rc);
                DispatchServiceHelper.invokeBizService(callbackMap.get("notify_ms_cloudid"), callbackMap.get("notify_ms_appid"),
                        callbackMap.get("notify_ms_service_name"), callbackMap.get("notify_ms_method_name"), answer);
            } catch (Exception e) {
                LOG.error("大模型结果回调失败", e);
            }
        }, "aicc-stub-" + id);
        t.setDaemon(true);
        t.start();
        result.put("errorCode", "0");
        result.put("id", id);
        result.put("message", "success");
        return result;
    }

    static JSONObject answer(String prompt) {
        int from = prompt.indexOf("如下：\n");
        int to = prompt.indexOf("\n输出要求：");
        int doc = prompt.lastIndexOf("拆分好的文档片段：");
        String[] fieldLines = from >= 0 && to > from ? prompt.substring(from + 4, to).split("\n") : new String[0];
        String[] docLines = doc >= 0 ? prompt.substring(doc + "拆分好的文档片段：".length()).split("\n") : new String[0];
        List<String[]> pairs = new ArrayList<>();
        List<List<String>> table = new ArrayList<>();
        List<List<List<String>>> tables = new ArrayList<>();
        for (String line : docLines) {
            Matcher kv = KV.matcher(line);
            if (line.trim().startsWith("|")) {
                List<String> cells = new ArrayList<>();
                for (String c : line.trim().split("\\|")) {
                    cells.add(c.trim());
                }
                cells.remove(0);
                if (cells.stream().noneMatch(c -> c.matches("-+"))) {
                    table.add(cells);
                }
                continue;
            } else if (kv.matches()) {
                pairs.add(new String[]{kv.group(1), kv.group(2)});
            }
            if (!table.isEmpty()) {
                tables.add(table);
                table = new ArrayList<>();
            }
        }
        if (!table.isEmpty()) {
            tables.add(table);
        }
        JSONObject common = new JSONObject(true);
        JSONObject tabs = new JSONObject(true);
        Map<String, List<String>> tableFields = new LinkedHashMap<>();
        for (String line : fieldLines) {
            Matcher tm = TABLE_FIELD.matcher(line.trim());
            Matcher fm = FIELD.matcher(line.trim());
            if (tm.find()) {
                tableFields.computeIfAbsent(tm.group(1), k -> new ArrayList<>()).add(tm.group(2));
            } else if (fm.find()) {
                common.put(fm.group(1), pairs.stream().filter(p -> Extract.sameField(p[0], fm.group(1))).map(p -> p[1]).findFirst().orElse("not found"));
            }
        }
        tableFields.forEach((name, fields) -> tabs.put(name, rows(fields, tables, pairs)));
        return new JSONObject(true).fluentPut("非表格字段", common).fluentPut("表格字段", tabs);
    }

    // rows of a table's fields: data rows of markdown tables whose header names a field, then `key: value` lines
    // (a new row starts when a field repeats)
    private static JSONArray rows(List<String> fields, List<List<List<String>>> tables, List<String[]> pairs) {
        JSONArray rows = new JSONArray();
        for (List<List<String>> t : tables) {
            List<String> header = t.get(0);
            for (List<String> cells : t.subList(1, t.size())) {
                JSONObject row = new JSONObject(true);
                for (String f : fields) {
                    int col = -1;
                    for (int i = 0; i < header.size(); i++) {
                        col = col < 0 && Extract.sameField(header.get(i), f) ? i : col;
                    }
                    row.put(f, col >= 0 && col < cells.size() ? cells.get(col) : "not found");
                }
                if (row.values().stream().anyMatch(v -> !"not found".equals(v))) {
                    rows.add(row);
                }
            }
        }
        JSONObject row = null;
        for (String[] p : pairs) {
            String f = fields.stream().filter(x -> Extract.sameField(p[0], x)).findFirst().orElse(null);
            if (f != null) {
                if (row == null || row.containsKey(f)) {
                    row = new JSONObject(true);
                    rows.add(row);
                }
                row.put(f, p[1]);
            }
        }
        return rows;
    }
}
