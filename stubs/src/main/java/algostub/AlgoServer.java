// Stand-in for the CVP algorithm service (算法调度): a JDK HttpServer on 127.0.0.1 that answers the calls the app makes
// through OcrHttpClientUtils, computed from the request's own input (document text from a PDF text layer or a docx,
// `key: value` lines, page images rendered from the document). Started by the host launcher and the tests.
//
// Signature: every request needs X-Api-ClientID = cvp.host.clientid and X-Api-Signature = CommonUtil.sign(method,
// request path, sorted query params (raw, as sent), {X-Api-Nonce, X-Api-TimeStamp}, cvp.host.clientsecret), i.e.
// Base64(hex(HmacSHA256("METHOD\nurlenc(path)\nk=v&..\nx-api-nonce:n\nx-api-timestamp:t\n"))); otherwise 401.
//
// Shapes (JSON envelope {requestId, errorCode 0 | code, description, data}; ids are longs; times epoch ms):
//   doc/createTask (multipart originalFile|originalFileId, compareFile|compareFileId, ignoreItem ["header","footer",
//       "contents"]), tie/createTask (tieFile|fileId, targetPageNums "1,2"), complexTie/createTask (file|fileId,
//       extractTable, extractImageInDoc; other fields ignored) -> data {taskId, createTime}; file ids come from
//       license/queryFilePageCountAndFileId
//   tasks answer status "running" on their first query, then "success" / "error" (unreadable input) / "cancel".
//   doc/queryBatchTaskInfos {taskIds} -> [{taskId, status, progress, endDate, summary: JSON text {similarity, diffSum},
//       details: JSON text [{index, diffType insert|delete|modify, baseText, compareText, basePageNum, comparePageNum,
//       baseLocation, compareLocation}], baseImageList, compareImageList: [{imageId, imagePath, imageWidth, imageHeight,
//       pageNum}]}]
//   doc/queryCompareDataByTaskId ?taskId -> {taskId, status, progress, compareData {diffSummary, diffDetailsList,
//       baseImageList, compareImageList}}
//   doc/cancelTask ?taskId&userId -> {cancelResult, taskId, usedNum, totalNum, code (30007 done, 30008 cancelled, 30009 error)}
//   file/queryDivideFileIds {taskId} -> [zip part ids] (the parts concatenated are one zip of <imageId>.<ext> entries);
//   file/download ?fileId (zip part or image id) -> bytes; file/deleteTempFiles {fileIdList} -> count deleted
//   license/queryFilePageCountAndFileId (multipart file) -> {pageNum, fileId}; license/callApi (LicenseApiInfoVO) -> true;
//   license/queryCallNumByType (LicenseStatisticsVO) -> {totalCount, selfDesignTemplateCallCount, presetTemplateCallCount,
//       fileDifferenceCallCount, fileExtractCallCount, complexFileCallCount} of the tenant's calls in [beginTime, endTime]
//   tie/queryTieDataByTaskIds {taskIds} -> [TieExtractData {taskId, status, progress, endDate, tieDocContents [{pageNum,
//       pageDocument}], tieInfo (GeneralIE field -> [Dict]), tieTableInfo {payment, targeting: [{field: Dict}]}, tieImages,
//       layoutData, pageInfo [{pageNum, pageWidth, pageHeight}], withCTIEResult}]
//   layout block: {pageNum, layoutIdx, layoutType text|header|footer|contents|table|figure, text, layoutLocation {left_top,
//       right_top, left_bottom, right_bottom: {x, y}}, textLines [{words, location}], table {rowNumber, colNumber, cells
//       [{startRow, endRow, startCol, endCol, combinedText}]}, images [{imageName (image id), location, textInfo}]}
//   complexTie/queryComplexExtractResult {taskIds} -> [{taskId, status, progress, type (file ext), images, layoutData,
//       pageInfo, docContent}]
//   template/recognize (form imageBase64, ocrId unused) -> {ocrResult {recognitionArea {key: value}}} (no table);
//       template/textRecognize (form imageBase64) -> the text; preset paths (form imageData | imageBase64, or multipart file) -> {key: value}
//       (generalTableRec: [markdown table]); template/classify (multipart acrFiles, acrInfos = JSON array [{code, keyword}])
//       -> [{fileName, 类型编码: the code of the first template all of whose keywords (split on , ; space) are in the
//       file's text, or "not found"}]
//   ieservice/generalDocDiff (form docContent = QuickDocDiffLayout JSON {baseLayouts, compareLayouts: [ParagraphLayouts
//       {texts, ...}]}) -> {similarity, diffSum, details [{index, diffType insert|delete|modify, baseIndex, compareIndex,
//       baseText, compareText}]} (a paragraph = one ParagraphLayouts, its texts joined);
//       nlp_service/keywords_extract (form content) -> [{text (variable), begin, end, elements [{text (value), begin, end}]}]
//       from the content's `key: value` / `key：value` clauses (ended by a line end or ；;。), offsets into content, end exclusive;
//       nlp_service/red_line_differ (form docContent = [ParagraphLayouts], redStr JSON {bookmark: clause} or "bookmark: clause"
//       lines) -> [{bookmark, srcContent, trgContent (the most similar paragraph), modifyDetail [{modifyType, modifyBegin,
//       modifyEnd, modifyTextBefore, modifyTextAfter}]}]
package algostub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class AlgoServer {
    private static final int PART_SIZE = 512 * 1024;
    private static final List<String> PRESET = Arrays.asList("/presetocr/bankcard/recognize", "/demission/recognize",
            "/education/recognize", "/diploma/recognize", "/train/recognition", "/vatinvoice/recognition/five",
            "/template/bankTicketWithNlp", "/template/bankTicket", "/presetocr/idcard/recognize", "/delivery/recognize",
            "/presetocr/drivingLicense/recognize/front", "/presetocr/passport/recognize", "/presetocr/general/recognition",
            "/presetocr/general/detection", "/presetocr/general/spotting", "/table/generalTableRec/pdf",
            "/table/generalTableRec/statesmentRec", "/table/generalTableRec/rec", "/nlpservice/paymentExtract");

    private interface Route {
        Object call(Req r) throws Exception;
    }

    private interface Bytes {
        byte[] get() throws IOException;
    }

    private static final class Part {
        String name, fileName;
        byte[] data;
    }

    private static final class Req {
        String method, path, requestId;
        final TreeMap<String, String> raw = new TreeMap<>();
        final Map<String, String> params = new HashMap<>();
        final List<Part> files = new ArrayList<>();
        JSONObject json = new JSONObject();
        com.sun.net.httpserver.Headers headers;

        String param(String name) {
            String v = params.get(name);
            return v != null ? v : json.getString(name);
        }

        Part file(String... names) {
            for (Part p : files) {
                if (names.length == 0 || Arrays.asList(names).contains(p.name)) {
                    return p;
                }
            }
            return null;
        }
    }

    private static final class Task {
        long taskId, created, ended;
        String kind, state = "running", error;
        int queries;
        Docs.Doc base, cmp;
        List<String> ignore;
        List<Integer> pages;
        boolean tables = true, figures = true;
        JSONArray baseImages, cmpImages;
        JSONObject result;
        final List<Long> imageIds = new ArrayList<>();
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() * 100);
    private final Map<Long, Task> tasks = new ConcurrentHashMap<>();
    private final Map<Long, Docs.Doc> uploads = new ConcurrentHashMap<>();
    private final Map<Long, Bytes> images = new ConcurrentHashMap<>();
    private final Map<String, byte[]> parts = new ConcurrentHashMap<>();
    private final List<JSONObject> usage = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Route> routes = new HashMap<>();

    private AlgoServer(int port) throws IOException {
        routes.put("/vrsp/doc/createTask", this::createTda);
        routes.put("/vrsp/doc/queryBatchTaskInfos", r -> ok(r, each(r, t -> batchInfo(t))));
        routes.put("/vrsp/doc/queryCompareDataByTaskId", this::compareData);
        routes.put("/vrsp/doc/cancelTask", this::cancel);
        routes.put("/vrsp/file/queryDivideFileIds", this::divide);
        routes.put("/vrsp/file/download", this::download);
        routes.put("/vrsp/file/deleteTempFiles", this::deleteParts);
        routes.put("/vrsp/license/queryFilePageCountAndFileId", this::pageCount);
        routes.put("/vrsp/license/queryCallNumByType", this::callNum);
        routes.put("/vrsp/license/callApi", r -> {
            usage.add(r.json.fluentPut("time", System.currentTimeMillis()));
            return ok(r, Boolean.TRUE);
        });
        routes.put("/vrsp/tie/createTask", r -> createTask(r, "tie", doc(r, "fileId", "tieFile")));
        routes.put("/vrsp/tie/queryTieDataByTaskIds", r -> ok(r, each(r, t -> tieData(t))));
        routes.put("/vrsp/complexTie/createTask", r -> createTask(r, "ctie", doc(r, "fileId")));
        routes.put("/vrsp/complexTie/queryComplexExtractResult", r -> ok(r, each(r, t -> ctieData(t))));
        routes.put("/template/recognize", r -> withDoc(r, image(r, "imageBase64"),
                d -> new JSONObject().fluentPut("ocrResult", new JSONObject().fluentPut("recognitionArea", Docs.pairMap(Docs.pairs(d, null))))));
        routes.put("/template/textRecognize", r -> withDoc(r, image(r, "imageBase64"), d -> Docs.text(d, null)));
        for (String p : PRESET) {
            routes.put(p, r -> withDoc(r, r.file() != null ? Docs.load(r.file().fileName, r.file().data) : image(r, "imageData", "imageBase64"),
                    d -> r.path.contains("generalTableRec") ? Extract.markdownTables(d) : Docs.pairMap(Docs.pairs(d, null))));
        }
        routes.put("/template/classify", this::classify);
        routes.put("/ieservice/generalDocDiff", this::docDiff);
        routes.put("/ieservice/nlp_service/keywords_extract", this::keywords);
        routes.put("/ieservice/nlp_service/red_line_differ", this::redLine);
        executor = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "algo-stub");
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public static AlgoServer start(int port) throws IOException {
        return new AlgoServer(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        AlgoServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("cvp.algo.port", 0));
        System.out.println("算法调度替身已启动: http://127.0.0.1:" + s.port());
    }

    // ---------------------------------------------------------------- transport
    private void handle(HttpExchange ex) throws IOException {
        try {
            Req r = parse(ex);
            if (!signed(r)) {
                send(ex, 401, "application/json", json(fail(r, 401, "签名校验失败")));
                return;
            }
            Route route = null;
            int best = -1;
            for (Map.Entry<String, Route> e : routes.entrySet()) {
                if (r.path.endsWith(e.getKey()) && e.getKey().length() > best) {
                    route = e.getValue();
                    best = e.getKey().length();
                }
            }
            Object out = route == null ? null : route.call(r);
            if (out == null) {
                send(ex, 404, "application/json", json(fail(r, 404, "资源不存在：" + r.path)));
            } else if (out instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) out);
            } else {
                send(ex, 200, "application/json;charset=UTF-8", json(out));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain;charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] json(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        r.path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
        r.headers = ex.getRequestHeaders();
        r.requestId = r.headers.getFirst("X-Request-Id") != null ? r.headers.getFirst("X-Request-Id") : UUID.randomUUID().toString();
        String query = ex.getRequestURI().getRawQuery();
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (!kv.isEmpty()) {
                String[] p = kv.split("=", 2);
                r.raw.put(decode(p[0]), p.length > 1 ? p[1] : "");
                r.params.put(decode(p[0]), decode(p.length > 1 ? p[1] : ""));
            }
        }
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(r.headers.getFirst("Content-Type"));
        if (type.toLowerCase().startsWith("multipart/")) {
            multipart(r, body, type);
        } else if (type.toLowerCase().contains("x-www-form-urlencoded")) {
            for (String kv : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] p = kv.split("=", 2);
                r.params.put(decode(p[0]), decode(p.length > 1 ? p[1] : ""));
            }
        } else if (body.length > 0 && body[0] == '{') {
            r.json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
        }
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void multipart(Req r, byte[] body, String type) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!bm.find()) {
            return;
        }
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int start = pos + delim.length + 2;
            int next = indexOf(body, delim, start);
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || headEnd < 0 || headEnd > next) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            Part p = new Part();
            p.name = attr(head, "name");
            p.fileName = attr(head, "filename");
            p.data = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            if (p.fileName != null) {
                r.files.add(p);
            } else if (p.name != null) {
                r.params.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- signature (as CommonUtil.sign / hmac)
    private static boolean signed(Req r) throws Exception {
        String clientId = System.getProperty("cvp.host.clientid", "cvp-client");
        String secret = System.getProperty("cvp.host.clientsecret", "cvp-secret-for-this-host");
        String sig = r.headers.getFirst("X-Api-Signature");
        String nonce = r.headers.getFirst("X-Api-Nonce");
        String ts = r.headers.getFirst("X-Api-TimeStamp");
        if (sig == null || nonce == null || ts == null || !clientId.equals(r.headers.getFirst("X-Api-ClientID"))) {
            return false;
        }
        String expected = sign(r.method, r.path, "GET".equals(r.method) ? r.raw : new TreeMap<>(), nonce, ts, secret);
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), sig.trim().getBytes(StandardCharsets.UTF_8));
    }

    static String sign(String method, String path, TreeMap<String, String> params, String nonce, String ts, String secret) throws Exception {
        StringBuilder src = new StringBuilder(method.toUpperCase()).append('\n').append(URLEncoder.encode(path, "utf-8")).append('\n');
        StringBuilder ps = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            ps.append(ps.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), "utf-8")).append('=')
                    .append(URLEncoder.encode(e.getValue(), "utf-8"));
        }
        src.append(ps).append('\n').append("x-api-nonce:").append(nonce.trim()).append('\n')
                .append("x-api-timestamp:").append(ts.trim()).append('\n');
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.ISO_8859_1), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(src.toString().getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    // ---------------------------------------------------------------- envelopes and inputs
    private static JSONObject ok(Req r, Object data) {
        return new JSONObject(true).fluentPut("requestId", r.requestId).fluentPut("errorCode", 0)
                .fluentPut("description", "请求成功。").fluentPut("data", data);
    }

    private static JSONObject fail(Req r, int code, String description) {
        return new JSONObject(true).fluentPut("requestId", r.requestId).fluentPut("errorCode", code).fluentPut("description", description);
    }

    private interface DocAnswer {
        Object of(Docs.Doc d) throws Exception;
    }

    private static Object withDoc(Req r, Docs.Doc d, DocAnswer answer) throws Exception {
        if (d == null) {
            return fail(r, 30001, "文件不能为空");
        }
        return d.error != null ? fail(r, 30002, d.error) : ok(r, answer.of(d));
    }

    private static Docs.Doc image(Req r, String... names) {
        for (String n : names) {
            String b64 = r.param(n);
            if (b64 != null && !b64.isEmpty()) {
                byte[] data;
                try {
                    data = Base64.getMimeDecoder().decode(b64.replaceFirst("^data:[^,]*,", ""));
                } catch (IllegalArgumentException e) {
                    data = new byte[0];
                }
                return Docs.load(n, data);
            }
        }
        return null;
    }

    // a document given by a file id of queryFilePageCountAndFileId, or as a file part
    private Docs.Doc doc(Req r, String idParam, String... fileParams) {
        String id = r.param(idParam);
        if (id != null && !id.trim().isEmpty()) {
            return uploads.get(Long.parseLong(id.trim()));
        }
        Part p = r.file(fileParams);
        return p == null ? null : Docs.load(p.fileName, p.data);
    }

    private static List<String> list(String s) {
        List<String> out = new ArrayList<>();
        if (s != null && s.trim().startsWith("[")) {
            for (Object o : JSON.parseArray(s)) {
                out.add(o instanceof JSONObject ? ((JSONObject) o).getString("类型编码") : String.valueOf(o));
            }
        } else if (s != null) {
            for (String x : s.split("[,，]")) {
                if (!x.trim().isEmpty()) {
                    out.add(x.trim());
                }
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- tasks
    private Object createTda(Req r) {
        Task t = new Task();
        t.base = doc(r, "originalFileId", "originalFile");
        t.cmp = doc(r, "compareFileId", "compareFile");
        if (t.base == null || t.cmp == null) {
            return fail(r, 30001, "原文件和比对文件不能为空");
        }
        t.ignore = list(r.param("ignoreItem"));
        return register(r, t, "tda");
    }

    private Object createTask(Req r, String kind, Docs.Doc d) {
        if (d == null) {
            return fail(r, 30001, "文件不能为空");
        }
        Task t = new Task();
        t.base = d;
        t.pages = new ArrayList<>();
        for (String p : list(r.param("targetPageNums"))) {
            t.pages.add(Integer.parseInt(p));
        }
        t.tables = !"false".equalsIgnoreCase(r.param("extractTable"));
        t.figures = !"false".equalsIgnoreCase(r.param("extractImageInDoc"));
        return register(r, t, kind);
    }

    private Object register(Req r, Task t, String kind) {
        t.kind = kind;
        t.taskId = ids.incrementAndGet();
        t.created = System.currentTimeMillis();
        tasks.put(t.taskId, t);
        return ok(r, new JSONObject(true).fluentPut("taskId", t.taskId).fluentPut("createTime", t.created));
    }

    private int totalPages(Task t) {
        int n = t.pages != null && !t.pages.isEmpty() ? t.pages.size() : t.base.pages.size();
        return n + (t.cmp == null ? 0 : t.cmp.pages.size());
    }

    // first query: running; next: the final state, computed once
    private String advance(Task t) throws IOException {
        synchronized (t) {
            if ("running".equals(t.state) && t.queries++ > 0) {
                t.error = t.base.error != null ? t.base.error : t.cmp != null ? t.cmp.error : null;
                if (t.error == null && t.pages != null && !t.pages.isEmpty() && !t.base.pages.isEmpty()
                        && t.pages.stream().anyMatch(p -> p < 1 || p > t.base.pages.size())) {
                    t.error = "提取页码超出文档页数（共" + t.base.pages.size() + "页）";
                }
                if (t.error == null) {
                    t.baseImages = pageImages(t, t.base, t.pages);
                    t.cmpImages = t.cmp == null ? null : pageImages(t, t.cmp, null);
                    t.result = "tda".equals(t.kind) ? Extract.compare(t.base, t.cmp, t.ignore) : new JSONObject().fluentPut("layout",
                            Extract.layout(t.base, t.pages, t.tables, t.figures, this::figureId));
                }
                t.state = t.error == null ? "success" : "error";
                t.ended = System.currentTimeMillis();
            }
            return t.state;
        }
    }

    private String progress(Task t) {
        String doing = "tda".equals(t.kind) ? "比对" : "提取";
        switch (t.state) {
            case "running":
                return String.format("%s中，已完成%d/%d页", doing, t.queries > 0 ? totalPages(t) / 2 : 0, totalPages(t));
            case "success":
                return doing + "完成";
            case "cancel":
                return "任务已取消";
            default:
                return t.error;
        }
    }

    private JSONArray pageImages(Task t, Docs.Doc d, List<Integer> pages) {
        JSONArray out = new JSONArray();
        for (Docs.Page p : d.pages) {
            if (pages == null || pages.isEmpty() || pages.contains(p.num)) {
                long id = ids.incrementAndGet();
                int num = p.num;
                images.put(id, () -> Docs.pageImage(d, num));
                t.imageIds.add(id);
                out.add(new JSONObject(true).fluentPut("imageId", id).fluentPut("imagePath", "/vrsp/file/download?fileId=" + id)
                        .fluentPut("imageWidth", p.width).fluentPut("imageHeight", p.height).fluentPut("pageNum", p.num));
            }
        }
        return out;
    }

    private interface TaskAnswer {
        JSONObject of(Task t) throws Exception;
    }

    private JSONArray each(Req r, TaskAnswer answer) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray taskIds = r.json.getJSONArray("taskIds");
        for (int i = 0; taskIds != null && i < taskIds.size(); i++) {
            Task t = tasks.get(taskIds.getLong(i));
            out.add(t == null ? head(taskIds.getString(i), "error", "任务不存在") : answer.of(t));
        }
        return out;
    }

    private JSONObject head(Task t) throws IOException {
        JSONObject o = head(String.valueOf(t.taskId), advance(t), progress(t));
        if (t.ended > 0) {
            o.put("endDate", t.ended);
        }
        return o;
    }

    private static JSONObject head(String taskId, String status, String progress) {
        return new JSONObject(true).fluentPut("taskId", taskId).fluentPut("status", status).fluentPut("progress", progress);
    }

    private JSONObject batchInfo(Task t) throws IOException {
        JSONObject o = head(t);
        if ("success".equals(t.state)) {
            o.put("summary", t.result.getJSONObject("summary").toJSONString());
            o.put("details", t.result.getJSONArray("details").toJSONString());
            o.put("baseImageList", t.baseImages);
            o.put("compareImageList", t.cmpImages);
        }
        return o;
    }

    private Object compareData(Req r) throws IOException {
        Task t = tasks.get(Long.parseLong(String.valueOf(r.param("taskId")).trim()));
        if (t == null) {
            return fail(r, 30010, "任务不存在");
        }
        JSONObject o = head(t);
        if ("success".equals(t.state)) {
            o.put("compareData", new JSONObject(true).fluentPut("diffSummary", t.result.getJSONObject("summary"))
                    .fluentPut("diffDetailsList", t.result.getJSONArray("details"))
                    .fluentPut("baseImageList", t.baseImages).fluentPut("compareImageList", t.cmpImages));
        }
        return ok(r, o);
    }

    private JSONObject tieData(Task t) throws IOException {
        JSONObject o = head(t).fluentPut("withCTIEResult", true);
        if ("success".equals(t.state)) {
            List<Docs.Pair> pairs = Docs.pairs(t.base, t.pages);
            o.put("tieDocContents", Extract.docContents(t.base, t.pages));
            o.put("tieInfo", Extract.generalIE(pairs));
            o.put("tieTableInfo", new JSONObject(true).fluentPut("payment", Extract.rows(pairs, Extract.PAYMENT))
                    .fluentPut("targeting", Extract.rows(pairs, Extract.TARGETING)));
            o.put("tieImages", t.baseImages);
            o.put("layoutData", t.result.get("layout"));
            o.put("pageInfo", Docs.pageInfo(t.base, t.pages));
        }
        return o;
    }

    private JSONObject ctieData(Task t) throws IOException {
        JSONObject o = head(t).fluentPut("type", t.base.ext);
        if ("success".equals(t.state)) {
            o.put("images", t.baseImages);
            o.put("layoutData", t.result.get("layout"));
            o.put("pageInfo", Docs.pageInfo(t.base, null));
            o.put("docContent", Docs.text(t.base, null));
        }
        return o;
    }

    private Long figureId(byte[] data) {
        long id = ids.incrementAndGet();
        images.put(id, () -> data);
        return id;
    }

    private Object cancel(Req r) {
        Task t = tasks.get(Long.parseLong(String.valueOf(r.param("taskId")).trim()));
        if (t == null) {
            return fail(r, 30010, "任务不存在");
        }
        synchronized (t) {
            JSONObject o = new JSONObject(true).fluentPut("taskId", t.taskId).fluentPut("totalNum", totalPages(t));
            if ("running".equals(t.state)) {
                o.fluentPut("cancelResult", true).fluentPut("usedNum", t.queries > 0 ? totalPages(t) / 2 : 0).fluentPut("code", 0);
                t.state = "cancel";
                t.ended = System.currentTimeMillis();
            } else {
                int code = "success".equals(t.state) ? 30007 : "cancel".equals(t.state) ? 30008 : 30009;
                o.fluentPut("cancelResult", false).fluentPut("usedNum", 0).fluentPut("code", code);
            }
            return ok(r, o);
        }
    }

    // ---------------------------------------------------------------- files
    private Object divide(Req r) throws IOException {
        Task t = tasks.get(r.json.getLongValue("taskId"));
        if (t == null || !"success".equals(t.state)) {
            return fail(r, 30010, "任务不存在或未完成");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Long id : t.imageIds) {
                byte[] img = images.get(id).get();
                zip.putNextEntry(new ZipEntry(id + "." + ext(img)));
                zip.write(img);
                zip.closeEntry();
            }
        }
        byte[] all = bytes.toByteArray();
        JSONArray out = new JSONArray();
        for (int off = 0, n = 0; off < all.length; off += PART_SIZE, n++) {
            String id = "zip_" + t.taskId + "_" + ids.incrementAndGet();
            parts.put(id, Arrays.copyOfRange(all, off, Math.min(all.length, off + PART_SIZE)));
            out.add(id);
        }
        return ok(r, out);
    }

    private static String ext(byte[] img) {
        return img.length > 2 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8 ? "jpg"
                : img.length > 2 && img[0] == 'B' && img[1] == 'M' ? "bmp" : "png";
    }

    private Object download(Req r) throws IOException {
        String id = String.valueOf(r.param("fileId")).trim();
        byte[] part = parts.get(id);
        if (part != null) {
            return part;
        }
        Bytes img = id.matches("\\d+") ? images.get(Long.parseLong(id)) : null;
        return img == null ? null : img.get();
    }

    private Object deleteParts(Req r) {
        int n = 0;
        JSONArray list = r.json.getJSONArray("fileIdList");
        for (int i = 0; list != null && i < list.size(); i++) {
            n += parts.remove(list.getString(i)) != null ? 1 : 0;
        }
        return ok(r, n);
    }

    private Object pageCount(Req r) {
        Part p = r.file("file");
        if (p == null) {
            return fail(r, 30001, "文件不能为空");
        }
        Docs.Doc d = Docs.load(p.fileName, p.data);
        if (d.error != null) {
            return fail(r, 30002, d.error);
        }
        long id = ids.incrementAndGet();
        uploads.put(id, d);
        return ok(r, new JSONObject(true).fluentPut("pageNum", d.pages.size()).fluentPut("fileId", id));
    }

    private Object callNum(Req r) {
        JSONObject q = r.json;
        String[] names = {"", "selfDesignTemplateCallCount", "presetTemplateCallCount", "fileDifferenceCallCount",
                "fileExtractCallCount", "", "complexFileCallCount"};
        JSONObject out = new JSONObject(true).fluentPut("totalCount", 0L);
        for (String n : names) {
            if (!n.isEmpty()) {
                out.put(n, 0L);
            }
        }
        long begin = q.getLongValue("beginTime"), end = q.getLongValue("endTime");
        synchronized (usage) {
            for (JSONObject u : usage) {
                long time = u.getLongValue("time");
                if (!eq(q.getString("tenantCode"), u.getString("tenantCode")) || !eq(q.getString("licenseType"), u.getString("licenseType"))
                        || time < begin || (end > 0 && time > end)) {
                    continue;
                }
                long n = u.getLongValue("callNum");
                out.put("totalCount", out.getLongValue("totalCount") + n);
                int type = u.getIntValue("sourceType");
                if (type > 0 && type < names.length && !names[type].isEmpty()) {
                    out.put(names[type], out.getLongValue(names[type]) + n);
                }
            }
        }
        return ok(r, out);
    }

    private static boolean eq(String asked, String recorded) {
        return asked == null || asked.isEmpty() || asked.equals(recorded);
    }

    // ---------------------------------------------------------------- recognition services
    private Object classify(Req r) {
        JSONArray infos = r.param("acrInfos") == null ? new JSONArray() : JSON.parseArray(r.param("acrInfos"));
        JSONArray out = new JSONArray();
        for (Part p : r.files) {
            Docs.Doc d = Docs.load(p.fileName, p.data);
            String text = d.error == null ? Docs.text(d, null) : "", code = "not found";
            for (int k = 0; k < infos.size() && "not found".equals(code); k++) {
                List<String> words = new ArrayList<>(Arrays.asList(java.util.Objects.toString(infos.getJSONObject(k).get("keyword"), "").trim().split("[,，;；\\s]+")));
                words.removeIf(String::isEmpty);
                if (!words.isEmpty() && words.stream().allMatch(text::contains)) {
                    code = infos.getJSONObject(k).getString("code");
                }
            }
            out.add(new JSONObject(true).fluentPut("fileName", p.fileName).fluentPut("类型编码", code));
        }
        return out.isEmpty() ? fail(r, 30001, "文件不能为空") : ok(r, out);
    }

    // paragraph texts of a JSON array of ParagraphLayouts
    private static List<String> paragraphs(JSONArray layouts) {
        List<String> out = new ArrayList<>();
        for (int i = 0; layouts != null && i < layouts.size(); i++) {
            JSONArray texts = layouts.getJSONObject(i).getJSONArray("texts");
            out.add(texts == null ? "" : String.join("", texts.toJavaList(String.class)));
        }
        return out;
    }

    private Object docDiff(Req r) {
        JSONObject doc = r.param("docContent") == null ? null : JSON.parseObject(r.param("docContent"));
        if (doc == null || doc.getJSONArray("baseLayouts") == null || doc.getJSONArray("compareLayouts") == null) {
            return fail(r, 30001, "原文档和比对文档不能为空");
        }
        List<String> a = paragraphs(doc.getJSONArray("baseLayouts")), b = paragraphs(doc.getJSONArray("compareLayouts"));
        List<Diff.Op> ops = Diff.ops(a, b);
        JSONArray details = new JSONArray();
        for (Diff.Op op : ops) {
            if (!"equal".equals(op.type)) {
                details.add(new JSONObject(true).fluentPut("index", details.size() + 1).fluentPut("diffType", op.type)
                        .fluentPut("baseIndex", op.a).fluentPut("compareIndex", op.b)
                        .fluentPut("baseText", op.a < 0 ? "" : a.get(op.a)).fluentPut("compareText", op.b < 0 ? "" : b.get(op.b)));
            }
        }
        return ok(r, new JSONObject(true).fluentPut("similarity", Diff.similarity(ops, a.size(), b.size()))
                .fluentPut("diffSum", details.size()).fluentPut("details", details));
    }

    private Object keywords(Req r) {
        String content = r.param("content");
        if (content == null || content.trim().isEmpty()) {
            return fail(r, 30001, "抽取内容不能为空");
        }
        Map<String, JSONObject> vars = new java.util.LinkedHashMap<>();
        Matcher m = Pattern.compile("([^:：；;。\\s][^:：；;。\\r\\n]{0,29}?)[ \\t]*[:：][ \\t]*([^:：；;。\\r\\n]*[^:：；;。\\s])").matcher(content);
        while (m.find()) {
            JSONObject v = vars.computeIfAbsent(m.group(1), k -> new JSONObject(true).fluentPut("text", k).fluentPut("begin", m.start(1))
                    .fluentPut("end", m.end(1)).fluentPut("elements", new JSONArray()));
            v.getJSONArray("elements").add(new JSONObject(true).fluentPut("text", m.group(2)).fluentPut("begin", m.start(2)).fluentPut("end", m.end(2)));
        }
        return ok(r, new JSONArray(new ArrayList<>(vars.values())));
    }

    private Object redLine(Req r) {
        String red = r.param("redStr");
        if (red == null || red.trim().isEmpty()) {
            return fail(r, 30001, "红线条款内容为空");
        }
        if (r.param("docContent") == null) {
            return fail(r, 30001, "文档内容不能为空");
        }
        JSONObject clauses = new JSONObject(true);
        if (red.trim().startsWith("{")) {
            clauses = JSON.parseObject(red.trim(), com.alibaba.fastjson.parser.Feature.OrderedField);
        } else {
            for (String line : red.split("\n")) {
                String[] kv = line.split("[:：]", 2);
                if (kv.length == 2 && !kv[0].trim().isEmpty()) {
                    clauses.put(kv[0].trim(), kv[1].trim());
                }
            }
            if (clauses.isEmpty()) {
                clauses.put("1", red.trim());
            }
        }
        return ok(r, Extract.redLine(paragraphs(JSON.parseArray(r.param("docContent"))), clauses));
    }
}
