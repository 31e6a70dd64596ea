// Stand-in for the CVP algorithm service (算法调度): document reading for AlgoServer.
// A document is a list of pages; a page holds blocks in reading order: text lines (type text/header/footer/contents),
// tables and figures, each with a box in page pixels. PDF: PDFBox text layer (lines with positions), embedded images as
// figures, runs of "a | b" lines as tables, pages rendered at 108 dpi. docx: POI paragraphs/tables/pictures laid out on
// A4 pages of 42 rows (explicit page breaks honoured), headers/footers on every page, TOC styles as "contents".
// Images: one page; their text is the PNG tEXt/iTXt chunks, if any (no OCR). Other formats (OLE2 doc/wps, ofd) fail.
package algostub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.pdfbox.util.Matrix;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFHeaderFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

final class Docs {
    static final float SCALE = 1.5f;
    static final int W = 794, H = 1123, MARGIN = 60, ROW = 24, ROWS = 42, CHARS = 48;
    private static final Pattern KV = Pattern.compile("^\\s*([^:：|]{1,30}?)\\s*[:：]\\s*(.*?)\\s*$");

    static class Block {
        String type = "text";   // text, header, footer, contents, table, figure
        String text = "";
        List<List<String>> rows; // table
        byte[] image;            // figure
        int x, y, w, h, page, idx;
    }

    static class Page {
        int num, width, height;
        final List<Block> blocks = new ArrayList<>();
    }

    static class Doc {
        String name, ext, error;
        byte[] data;
        final List<Page> pages = new ArrayList<>();
    }

    static class Pair {
        String key, value;
        Block line;
        int group;
    }

    private Docs() {
    }

    static Doc load(String name, byte[] data) {
        Doc d = new Doc();
        d.name = name == null ? "" : name;
        d.data = data;
        d.ext = d.name.contains(".") ? d.name.substring(d.name.lastIndexOf('.') + 1).toLowerCase() : "";
        try {
            if (data == null || data.length == 0) {
                throw new IOException("文件内容为空");
            } else if (startsWith(data, "%PDF")) {
                loadPdf(d);
            } else if (startsWith(data, "PK")) {
                loadDocx(d);
            } else {
                loadImage(d);
            }
            int idx = 0;
            for (Page p : d.pages) {
                for (Block b : p.blocks) {
                    b.page = p.num;
                    b.idx = idx++;
                }
            }
        } catch (Exception e) {
            d.pages.clear();
            d.error = "文档解析失败：" + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
        return d;
    }

    private static boolean startsWith(byte[] data, String magic) {
        return data.length >= magic.length() && new String(data, 0, magic.length(), StandardCharsets.ISO_8859_1).equals(magic);
    }

    static String clean(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            sb.append(c < 0x20 || c == 0x7f ? ' ' : c);
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- PDF
    private static class PdfReader extends PDFTextStripper {
        final Doc doc;
        Page page;
        StringBuilder cur = new StringBuilder();
        float x0, y0, x1, y1;

        PdfReader(Doc doc) throws IOException {
            this.doc = doc;
            setSortByPosition(true);
        }

        @Override
        protected void startPage(PDPage p) {
            page = new Page();
            page.num = doc.pages.size() + 1;
            page.width = (int) Math.max(1, Math.floor(p.getCropBox().getWidth() * SCALE));
            page.height = (int) Math.max(1, Math.floor(p.getCropBox().getHeight() * SCALE));
            doc.pages.add(page);
            x0 = y0 = Float.MAX_VALUE;
            x1 = y1 = 0;
        }

        @Override
        protected void writeString(String text, List<TextPosition> tps) {
            cur.append(text);
            for (TextPosition t : tps) {
                x0 = Math.min(x0, t.getXDirAdj());
                x1 = Math.max(x1, t.getXDirAdj() + t.getWidthDirAdj());
                y0 = Math.min(y0, t.getYDirAdj() - t.getHeightDir());
                y1 = Math.max(y1, t.getYDirAdj());
            }
        }

        @Override
        protected void writeWordSeparator() {
            cur.append(' ');
        }

        @Override
        protected void writeLineSeparator() {
            String text = clean(cur.toString());
            if (!text.isEmpty()) {
                page.blocks.add(box(new Block(), text, x0 * SCALE, y0 * SCALE, (x1 - x0) * SCALE, (y1 - y0) * SCALE));
            }
            cur.setLength(0);
            x0 = y0 = Float.MAX_VALUE;
            x1 = y1 = 0;
        }

        @Override
        protected void endPage(PDPage p) {
            writeLineSeparator();
        }

        @Override
        protected void processOperator(Operator op, List<COSBase> operands) throws IOException {
            if ("Do".equals(op.getName()) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
                PDXObject x = getResources().getXObject((COSName) operands.get(0));
                if (x instanceof PDImageXObject) {
                    Matrix m = getGraphicsState().getCurrentTransformationMatrix();
                    float top = getCurrentPage().getCropBox().getHeight() - m.getTranslateY() - m.getScalingFactorY();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    ImageIO.write(((PDImageXObject) x).getImage(), "png", out);
                    Block f = box(new Block(), "", m.getTranslateX() * SCALE, top * SCALE,
                            m.getScalingFactorX() * SCALE, m.getScalingFactorY() * SCALE);
                    f.type = "figure";
                    f.image = out.toByteArray();
                    page.blocks.add(f);
                }
            }
            super.processOperator(op, operands);
        }
    }

    private static Block box(Block b, String text, float x, float y, float w, float h) {
        b.text = text;
        b.x = Math.round(x);
        b.y = Math.max(1, Math.round(y));
        b.w = Math.round(w);
        b.h = Math.max(1, Math.round(h));
        return b;
    }

    private static void loadPdf(Doc d) throws IOException {
        try (PDDocument pdf = PDDocument.load(d.data)) {
            PdfReader reader = new PdfReader(d);
            reader.writeText(pdf, new StringWriter());
        }
        for (Page p : d.pages) {
            p.blocks.sort((a, b) -> a.y != b.y ? Integer.compare(a.y, b.y) : Integer.compare(a.x, b.x));
            groupPipeTables(p);
        }
    }

    // consecutive lines "a | b | c" (2+ of them) form one table block
    private static void groupPipeTables(Page p) {
        List<Block> out = new ArrayList<>();
        List<Block> run = new ArrayList<>();
        for (Block b : p.blocks) {
            if ("text".equals(b.type) && cells(b.text).size() > 1) {
                run.add(b);
                continue;
            }
            flushRun(run, out);
            out.add(b);
        }
        flushRun(run, out);
        p.blocks.clear();
        p.blocks.addAll(out);
    }

    private static void flushRun(List<Block> run, List<Block> out) {
        if (run.size() > 1) {
            Block t = new Block();
            t.type = "table";
            t.rows = new ArrayList<>();
            int x0 = Integer.MAX_VALUE, x1 = 0;
            for (Block b : run) {
                t.rows.add(cells(b.text));
                x0 = Math.min(x0, b.x);
                x1 = Math.max(x1, b.x + b.w);
            }
            Block last = run.get(run.size() - 1);
            box(t, tableText(t.rows), x0, run.get(0).y, x1 - x0, last.y + last.h - run.get(0).y);
            out.add(t);
        } else {
            out.addAll(run);
        }
        run.clear();
    }

    private static List<String> cells(String line) {
        List<String> cells = new ArrayList<>();
        if (line.contains("|")) {
            for (String c : line.replaceAll("^\\s*\\|", "").replaceAll("\\|\\s*$", "").split("\\|", -1)) {
                cells.add(c.trim());
            }
        }
        return cells;
    }

    static String tableText(List<List<String>> rows) {
        StringBuilder sb = new StringBuilder();
        for (List<String> r : rows) {
            sb.append(sb.length() > 0 ? "\n" : "").append(String.join(" | ", r));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- docx
    private static void loadDocx(Doc d) throws IOException {
        try (XWPFDocument docx = new XWPFDocument(new ByteArrayInputStream(d.data))) {
            int[] row = {ROWS};
            for (IBodyElement el : docx.getBodyElements()) {
                if (el instanceof XWPFParagraph) {
                    XWPFParagraph p = (XWPFParagraph) el;
                    if (p.isPageBreak() && row[0] > 0) {
                        row[0] = ROWS;
                    }
                    String text = clean(p.getText());
                    int need = Math.max(1, (text.length() + CHARS - 1) / CHARS);
                    Block b = place(d, row, need);
                    box(b, text, MARGIN, b.y, Math.min(W - 2 * MARGIN, text.length() * 14), need * ROW);
                    String style = p.getStyleID();
                    if (style != null && style.toLowerCase().startsWith("toc")) {
                        b.type = "contents";
                    }
                    if (!text.isEmpty()) {
                        last(d).blocks.add(b);
                    }
                    for (XWPFRun r : p.getRuns()) {
                        for (XWPFPicture pic : r.getEmbeddedPictures()) {
                            addPicture(d, row, pic.getPictureData().getData());
                        }
                    }
                    if (p.getCTP().xmlText().contains("w:type=\"page\"")) {
                        row[0] = ROWS;
                    }
                } else if (el instanceof XWPFTable) {
                    Block t = new Block();
                    t.type = "table";
                    t.rows = new ArrayList<>();
                    for (XWPFTableRow r : ((XWPFTable) el).getRows()) {
                        List<String> cells = new ArrayList<>();
                        for (XWPFTableCell c : r.getTableCells()) {
                            cells.add(clean(c.getText()));
                        }
                        t.rows.add(cells);
                    }
                    int need = Math.max(1, Math.min(ROWS, t.rows.size()));
                    Block at = place(d, row, need);
                    box(t, tableText(t.rows), MARGIN, at.y, W - 2 * MARGIN, need * ROW);
                    last(d).blocks.add(t);
                }
            }
            if (d.pages.isEmpty()) {
                place(d, row, 1);
            }
            String header = headerText(docx.getHeaderList());
            String footer = headerText(docx.getFooterList());
            for (Page p : d.pages) {
                if (!header.isEmpty()) {
                    Block b = box(new Block(), header, MARGIN, 20, W - 2 * MARGIN, ROW);
                    b.type = "header";
                    p.blocks.add(0, b);
                }
                if (!footer.isEmpty()) {
                    Block b = box(new Block(), footer, MARGIN, H - 44, W - 2 * MARGIN, ROW);
                    b.type = "footer";
                    p.blocks.add(b);
                }
            }
        }
    }

    private static String headerText(List<? extends XWPFHeaderFooter> list) {
        return list.isEmpty() ? "" : clean(list.get(0).getText());
    }

    private static Page last(Doc d) {
        return d.pages.get(d.pages.size() - 1);
    }

    // reserves `need` rows on the current page (a new page when they do not fit); returns a block placed there
    private static Block place(Doc d, int[] row, int need) {
        if (row[0] + need > ROWS || d.pages.isEmpty()) {
            Page p = new Page();
            p.num = d.pages.size() + 1;
            p.width = W;
            p.height = H;
            d.pages.add(p);
            row[0] = 0;
        }
        Block b = new Block();
        b.y = MARGIN + row[0] * ROW;
        row[0] += need;
        return b;
    }

    private static void addPicture(Doc d, int[] row, byte[] data) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
        int w = img == null ? 200 : img.getWidth(), h = img == null ? 100 : img.getHeight();
        double s = Math.min(1d, Math.min((W - 2.0 * MARGIN) / w, 10.0 * ROW / h));
        int need = Math.max(1, (int) Math.ceil(h * s / ROW));
        Block f = place(d, row, need);
        box(f, "", MARGIN, f.y, (float) (w * s), (float) (h * s));
        f.type = "figure";
        f.image = data;
        last(d).blocks.add(f);
    }

    // ---------------------------------------------------------------- images
    private static void loadImage(Doc d) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(d.data));
        if (img == null) {
            throw new IOException("不支持的文件格式" + (d.ext.isEmpty() ? "" : "：" + d.ext));
        }
        Page p = new Page();
        p.num = 1;
        p.width = img.getWidth();
        p.height = img.getHeight();
        d.pages.add(p);
        int y = 10;
        for (String line : pngText(d.data).split("\n")) {
            if (!clean(line).isEmpty()) {
                p.blocks.add(box(new Block(), clean(line), 10, y, Math.max(1, p.width - 20), 20));
                y += 24;
            }
        }
    }

    // text carried by PNG tEXt / iTXt chunks
    private static String pngText(byte[] b) {
        StringBuilder sb = new StringBuilder();
        int pos = 8;
        while (startsWith(b, "\u0089PNG") && pos + 8 <= b.length) {
            int len = ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
            String type = new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int start = pos + 8, end = start + len;
            if (len < 0 || end > b.length) {
                break;
            }
            int k = start;
            while (k < end && b[k] != 0) {
                k++;
            }
            if ("tEXt".equals(type) && k < end) {
                sb.append(new String(b, k + 1, end - k - 1, StandardCharsets.ISO_8859_1)).append('\n');
            } else if ("iTXt".equals(type) && k + 3 < end) {
                boolean zip = b[k + 1] == 1;
                int t = k + 3;
                for (int zeros = 0; t < end && zeros < 2; t++) {
                    zeros += b[t] == 0 ? 1 : 0;
                }
                byte[] raw = Arrays.copyOfRange(b, t, end);
                sb.append(new String(zip ? inflate(raw) : raw, StandardCharsets.UTF_8)).append('\n');
            }
            pos = end + 4;
        }
        return sb.toString();
    }

    private static byte[] inflate(byte[] raw) {
        try {
            Inflater inf = new Inflater();
            inf.setInput(raw);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
            inf.end();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // ---------------------------------------------------------------- queries
    static boolean wanted(Block b, List<Integer> pages) {
        return pages == null || pages.isEmpty() || pages.contains(b.page);
    }

    // text lines (tables give one line per row) of the chosen pages, leaving out the block types in `ignore`
    static List<Block> lines(Doc d, List<Integer> pages, List<String> ignore) {
        List<Block> out = new ArrayList<>();
        for (Page p : d.pages) {
            for (Block b : p.blocks) {
                if (!wanted(b, pages) || "figure".equals(b.type) || (ignore != null && ignore.contains(b.type))) {
                    continue;
                }
                if ("table".equals(b.type)) {
                    for (int i = 0; i < b.rows.size(); i++) {
                        Block r = box(new Block(), String.join(" | ", b.rows.get(i)), b.x, b.y + i * b.h / b.rows.size(), b.w, b.h / b.rows.size());
                        r.page = b.page;
                        out.add(r);
                    }
                } else {
                    out.add(b);
                }
            }
        }
        return out;
    }

    static String text(Doc d, List<Integer> pages) {
        StringBuilder sb = new StringBuilder();
        for (Block b : lines(d, pages, null)) {
            sb.append(sb.length() > 0 ? "\n" : "").append(b.text);
        }
        return sb.toString();
    }

    // `key: value` lines; a table gives header[i]: cell[i] for each body row (one group per row) and, when it has two
    // columns, cell[0]: cell[1] for each row
    static List<Pair> pairs(Doc d, List<Integer> pages) {
        List<Pair> out = new ArrayList<>();
        int group = 0;
        for (Page p : d.pages) {
            for (Block b : p.blocks) {
                if (!wanted(b, pages)) {
                    continue;
                }
                if ("table".equals(b.type)) {
                    List<String> head = b.rows.get(0);
                    for (int r = 0; r < b.rows.size(); r++) {
                        List<String> row = b.rows.get(r);
                        group++;
                        for (int c = 0; r > 0 && c < Math.min(head.size(), row.size()); c++) {
                            add(out, head.get(c), row.get(c), b, group);
                        }
                        if (row.size() == 2) {
                            add(out, row.get(0), row.get(1), b, -1);
                        }
                    }
                } else if (!"figure".equals(b.type)) {
                    Matcher m = KV.matcher(b.text);
                    if (m.matches()) {
                        add(out, m.group(1), m.group(2), b, -1);
                    }
                }
            }
        }
        return out;
    }

    private static void add(List<Pair> out, String key, String value, Block b, int group) {
        if (key != null && !key.trim().isEmpty() && value != null && !value.trim().isEmpty()) {
            Pair p = new Pair();
            p.key = key.trim();
            p.value = value.trim();
            p.line = b;
            p.group = group;
            out.add(p);
        }
    }

    static JSONObject pairMap(List<Pair> pairs) {
        JSONObject m = new JSONObject(true);
        for (Pair p : pairs) {
            m.putIfAbsent(p.key, p.value);
        }
        return m;
    }

    static JSONObject location(Block b) {
        JSONObject l = new JSONObject(true);
        l.put("left_top", point(b.x, b.y));
        l.put("right_top", point(b.x + b.w, b.y));
        l.put("left_bottom", point(b.x, b.y + b.h));
        l.put("right_bottom", point(b.x + b.w, b.y + b.h));
        return l;
    }

    private static JSONObject point(int x, int y) {
        JSONObject p = new JSONObject(true);
        p.put("x", x);
        p.put("y", y);
        return p;
    }

    static JSONArray pageInfo(Doc d, List<Integer> pages) {
        JSONArray a = new JSONArray();
        for (Page p : d.pages) {
            if (pages == null || pages.isEmpty() || pages.contains(p.num)) {
                a.add(JSON.parseObject(String.format("{\"pageNum\":%d,\"pageWidth\":%d,\"pageHeight\":%d}", p.num, p.width, p.height)));
            }
        }
        return a;
    }

    // ---------------------------------------------------------------- page images
    static byte[] pageImage(Doc d, int pageNum) throws IOException {
        if (startsWith(d.data, "%PDF")) {
            try (PDDocument pdf = PDDocument.load(d.data)) {
                return png(new PDFRenderer(pdf).renderImageWithDPI(pageNum - 1, 72 * SCALE));
            }
        }
        if (!startsWith(d.data, "PK")) {
            return d.data;
        }
        Page p = d.pages.get(pageNum - 1);
        BufferedImage img = new BufferedImage(p.width, p.height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, p.width, p.height);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        for (Block b : p.blocks) {
            if ("figure".equals(b.type)) {
                BufferedImage pic = ImageIO.read(new ByteArrayInputStream(b.image));
                if (pic != null) {
                    g.drawImage(pic, b.x, b.y, b.w, b.h, null);
                }
            } else {
                String[] rows = "table".equals(b.type) ? b.text.split("\n") : wrap(b.text);
                for (int i = 0; i < rows.length; i++) {
                    g.drawString(rows[i], b.x, b.y + i * ROW + 17);
                }
                if ("table".equals(b.type)) {
                    g.drawRect(b.x - 4, b.y, b.w, b.h);
                }
            }
        }
        g.dispose();
        return png(img);
    }

    private static String[] wrap(String text) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < text.length(); i += CHARS) {
            out.add(text.substring(i, Math.min(text.length(), i + CHARS)));
        }
        return out.toArray(new String[0]);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
