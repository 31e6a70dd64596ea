// Stand-in for the CVP algorithm service (算法调度): the answers AlgoServer computes from a document (see AlgoServer's
// header for the shapes). Contract fields come from `key: value` lines (and table rows) whose key is the field name or
// one of its Chinese labels below (a value that is itself a label, i.e. a table header row, is skipped); a value is a
// Dict {value, pageNum, layoutIdx}.
package algostub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public final class Extract {
    static final String[][] GENERAL = {{"part_a", "甲方"}, {"part_b", "乙方"}, {"project_num", "项目编号"},
            {"contract_num", "合同编号"}, {"contract_name", "合同名称"}, {"part_a_account_num", "甲方银行账户", "甲方账号"},
            {"part_b_account_num", "乙方银行账户", "乙方账号"}, {"part_a_account", "甲方开户名称"}, {"part_b_account", "乙方开户名称"},
            {"part_a_bank", "甲方开户行"}, {"part_b_bank", "乙方开户行"}, {"part_a_address", "甲方地址"}, {"part_b_address", "乙方地址"},
            {"part_a_uscc", "甲方信用代码", "甲方统一社会信用代码"}, {"part_b_uscc", "乙方信用代码", "乙方统一社会信用代码"},
            {"part_a_phone", "甲方电话"}, {"part_b_phone", "乙方电话"}, {"part_a_fax", "甲方传真"}, {"part_b_fax", "乙方传真"},
            {"part_a_email", "甲方邮箱"}, {"part_b_email", "乙方邮箱"}, {"part_a_contacts", "甲方联系人"}, {"part_b_contacts", "乙方联系人"},
            {"amount_capital", "大写金额"}, {"amount", "合同金额"}, {"tax_amount", "税额"}, {"currency", "货币类型", "币种"},
            {"tax_rate", "税率"}, {"signing_date", "签订日期"}, {"delivery_date", "交货日期"}, {"place_of_delivery", "交货地点"},
            {"method_of_payment", "付款方式"}};
    static final String[][] PAYMENT = {{"payment_money", "付款金额"}, {"phase_of_payment", "付款阶段"}, {"ratio_of_payment", "付款比例"}};
    static final String[][] TARGETING = {{"targetName", "标的物名称", "标的名称"}, {"origin", "产地"}, {"manufacturer", "生产厂家", "制造商"},
            {"brand", "品牌"}, {"material", "材质"}, {"color", "颜色"}, {"specification", "规格"}, {"model", "型号"},
            {"modelAndSpecification", "规格型号"}, {"unit", "单位"}, {"quantity", "数量"}, {"unitPrice", "单价"},
            {"priceIncludeTax", "含税单价"}, {"amountIncludeTax", "含税金额"}, {"amountExcludeTax", "不含税金额"}, {"total", "总价", "合计"},
            {"taxAssessment", "标的税额"}, {"taxRate", "标的税率"}, {"taxInclusiveTotalAmount", "价税合计"}, {"deliveryTime", "交付时间"},
            {"deliveryPlace", "交付地点"}, {"personIncharge", "负责人"}, {"shipingFee", "运费"}};

    private Extract() {
    }

    private static String field(String key, String[][] fields) {
        for (String[] f : fields) {
            for (String name : f) {
                if (name.equalsIgnoreCase(key)) {
                    return f[0];
                }
            }
        }
        return null;
    }

    /** Whether two keys name the same field (a field name or one of its labels), or are equal ignoring case. */
    public static boolean sameField(String a, String b) {
        if (a.trim().equalsIgnoreCase(b.trim())) {
            return true;
        }
        for (String[][] fields : new String[][][]{GENERAL, PAYMENT, TARGETING}) {
            String f = field(a.trim(), fields);
            if (f != null && f.equals(field(b.trim(), fields))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject dict(Docs.Pair p) {
        JSONObject d = new JSONObject(true);
        d.put("value", p.value);
        d.put("pageNum", p.line.page);
        d.put("layoutIdx", p.line.idx);
        return d;
    }

    static JSONObject generalIE(List<Docs.Pair> pairs) {
        JSONObject ie = new JSONObject(true);
        for (String[] f : GENERAL) {
            ie.put(f[0], new JSONArray());
        }
        for (Docs.Pair p : pairs) {
            String f = field(p.key, GENERAL);
            if (f != null && field(p.value, GENERAL) == null) {
                ie.getJSONArray(f).add(dict(p));
            }
        }
        return ie;
    }

    // rows of a table type: a table row is one row; among free lines a new row starts when a field repeats
    static JSONArray rows(List<Docs.Pair> pairs, String[][] fields) {
        JSONArray out = new JSONArray();
        JSONObject cur = null;
        int group = Integer.MIN_VALUE;
        for (Docs.Pair p : pairs) {
            String f = field(p.key, fields);
            if (f == null || field(p.value, fields) != null) {
                continue;
            }
            if (cur == null || cur.containsKey(f) || p.group != group) {
                cur = new JSONObject(true);
                out.add(cur);
                group = p.group;
            }
            cur.put(f, dict(p));
        }
        return out;
    }

    static JSONArray layout(Docs.Doc d, List<Integer> pages, boolean tables, boolean figures, Function<byte[], Long> figureIds) {
        JSONArray out = new JSONArray();
        for (Docs.Page p : d.pages) {
            for (Docs.Block b : p.blocks) {
                boolean figure = "figure".equals(b.type);
                if (!Docs.wanted(b, pages) || (figure && !figures)) {
                    continue;
                }
                JSONObject o = new JSONObject(true);
                o.put("pageNum", b.page);
                o.put("layoutIdx", b.idx);
                o.put("layoutType", "table".equals(b.type) && !tables ? "text" : b.type);
                o.put("text", b.text);
                o.put("layoutLocation", Docs.location(b));
                o.put("continued", false);
                JSONArray lines = new JSONArray();
                if ("table".equals(b.type)) {
                    JSONArray cells = new JSONArray();
                    int cols = 0;
                    for (int r = 0; r < b.rows.size(); r++) {
                        cols = Math.max(cols, b.rows.get(r).size());
                        for (int c = 0; c < b.rows.get(r).size(); c++) {
                            cells.add(JSON.parseObject(String.format("{\"startRow\":%d,\"endRow\":%d,\"startCol\":%d,\"endCol\":%d}",
                                    r + 1, r + 1, c + 1, c + 1)).fluentPut("combinedText", b.rows.get(r).get(c)));
                        }
                    }
                    o.put("table", new JSONObject(true).fluentPut("rowNumber", b.rows.size()).fluentPut("colNumber", cols).fluentPut("cells", cells));
                } else if (figure) {
                    JSONObject img = new JSONObject(true).fluentPut("imageName", String.valueOf(figureIds.apply(b.image)));
                    o.put("images", new JSONArray(Arrays.asList(img.fluentPut("location", Docs.location(b)).fluentPut("textInfo", new JSONArray()))));
                }
                if (!figure && (!"table".equals(b.type) || !tables)) {
                    lines.add(new JSONObject(true).fluentPut("words", b.text).fluentPut("location", Docs.location(b)));
                }
                o.put("textLines", lines);
                out.add(o);
            }
        }
        return out;
    }

    static JSONArray docContents(Docs.Doc d, List<Integer> pages) {
        JSONArray out = new JSONArray();
        for (Docs.Page p : d.pages) {
            if (pages == null || pages.isEmpty() || pages.contains(p.num)) {
                out.add(new JSONObject(true).fluentPut("pageNum", p.num).fluentPut("pageDocument", Docs.text(d, Arrays.asList(p.num))));
            }
        }
        return out;
    }

    // line diff of two documents: {summary{similarity, diffSum}, details[...]}
    static JSONObject compare(Docs.Doc base, Docs.Doc cmp, List<String> ignore) {
        List<Docs.Block> a = Docs.lines(base, null, ignore);
        List<Docs.Block> b = Docs.lines(cmp, null, ignore);
        List<Diff.Op> ops = Diff.ops(texts(a), texts(b));
        JSONArray details = new JSONArray();
        for (Diff.Op op : ops) {
            if ("equal".equals(op.type)) {
                continue;
            }
            JSONObject d = new JSONObject(true);
            d.put("index", details.size() + 1);
            d.put("diffType", op.type);
            side(d, "base", op.a < 0 ? null : a.get(op.a));
            side(d, "compare", op.b < 0 ? null : b.get(op.b));
            details.add(d);
        }
        JSONObject summary = new JSONObject(true);
        summary.put("similarity", Diff.similarity(ops, a.size(), b.size()));
        summary.put("diffSum", details.size());
        return new JSONObject(true).fluentPut("summary", summary).fluentPut("details", details);
    }

    private static void side(JSONObject d, String side, Docs.Block line) {
        d.put(side + "Text", line == null ? "" : line.text);
        if (line != null) {
            d.put(side + "PageNum", line.page);
            d.put(side + "Location", Docs.location(line));
        }
    }

    static List<String> texts(List<Docs.Block> lines) {
        List<String> out = new ArrayList<>();
        for (Docs.Block b : lines) {
            out.add(b.text);
        }
        return out;
    }

    // red-line clauses: each clause against the most similar paragraph of the document, with char-level changes
    static JSONArray redLine(List<String> paragraphs, JSONObject clauses) {
        JSONArray out = new JSONArray();
        for (String bookmark : clauses.keySet()) {
            String src = clauses.getString(bookmark);
            String best = "";
            double bestSim = -1;
            for (String l : paragraphs) {
                List<Diff.Op> ops = Diff.ops(Diff.chars(src), Diff.chars(l));
                double sim = Diff.similarity(ops, src.length(), l.length()).doubleValue();
                if (sim > bestSim) {
                    bestSim = sim;
                    best = l;
                }
            }
            JSONArray mods = new JSONArray();
            List<Diff.Op> ops = Diff.ops(Diff.chars(src), Diff.chars(best));
            int lastA = -1;
            for (int k = 0; k < ops.size(); ) {
                if ("equal".equals(ops.get(k).type)) {
                    lastA = ops.get(k++).a;
                    continue;
                }
                StringBuilder before = new StringBuilder(), after = new StringBuilder();
                int begin = lastA + 1;
                for (; k < ops.size() && !"equal".equals(ops.get(k).type); k++) {
                    Diff.Op op = ops.get(k);
                    if (op.a >= 0) {
                        before.append(src.charAt(op.a));
                        lastA = op.a;
                    }
                    if (op.b >= 0) {
                        after.append(best.charAt(op.b));
                    }
                }
                String type = before.length() > 0 && after.length() > 0 ? "replace" : before.length() > 0 ? "delete" : "insert";
                mods.add(new JSONObject(true).fluentPut("modifyType", type).fluentPut("modifyBegin", begin)
                        .fluentPut("modifyEnd", begin + before.length()).fluentPut("modifyTextBefore", before.toString())
                        .fluentPut("modifyTextAfter", after.toString()));
            }
            out.add(new JSONObject(true).fluentPut("bookmark", bookmark).fluentPut("srcContent", src)
                    .fluentPut("trgContent", best).fluentPut("modifyDetail", mods));
        }
        return out;
    }

    // tables of a document as markdown strings (generalTableRec)
    static JSONArray markdownTables(Docs.Doc d) {
        JSONArray out = new JSONArray();
        for (Docs.Page p : d.pages) {
            for (Docs.Block b : p.blocks) {
                if ("table".equals(b.type)) {
                    StringBuilder sb = new StringBuilder();
                    for (int r = 0; r < b.rows.size(); r++) {
                        sb.append("| ").append(String.join(" | ", b.rows.get(r))).append(" |\n");
                        if (r == 0) {
                            sb.append(new String(new char[b.rows.get(0).size()]).replace("\0", "| --- ")).append("|\n");
                        }
                    }
                    out.add(sb.toString());
                }
            }
        }
        return out;
    }
}
