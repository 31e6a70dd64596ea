/*
 * Static helpers shared by the vision pages: pushing data to front-end custom controls, converting
 * between streams and Base64, trimming or rendering PDFs, shrinking large images, unescaping
 * backslash-u sequences, loading records by one field with a hard failure when none is found, and
 * writing an API call record. The stream helpers hold the whole content in memory and return a new
 * ByteArrayInputStream.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.common.OcrConstantCommon.OcrInvokeInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 视觉识别控件、文件流处理公共工具类
 */
public final class OcrControlUtils {

    private static final Log logger = LogFactory.getLog(OcrControlUtils.class);

    /** 超过该字节数的图片做压缩处理 */
    private static final int ZIP_IMAGE_SIZE = 2 * 1024 * 1024;

    /** 压缩后图片最长边像素 */
    private static final int ZIP_IMAGE_MAX_SIDE = 4096;

    /**
     * Rendering resolution for PDF pages; at 200 dpi an A4 page of 8.27 x 11.69 inches comes out
     * near 1654 x 2338 pixels.
     */
    private static final int PDF_RENDER_DPI = 200;

    /**
     * Matches a literal backslash, the letter u and four hex digits; the backslash is doubled once
     * for the Java string and once for the regex.
     */
    private static final Pattern UNICODE_PATTERN = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    private OcrControlUtils() {
    }

    /**
     * 差异分析、信息提取自定义控件推送数据
     */
    public static void setTdaOrTieCustomcontrolData(IFormView view, String controlKey, String command, Object data) {
        setCustomcontrolData(view, controlKey, command, data);
    }

    /**
     * 向前端自定义控件推送数据，VO转换为JSON结构
     */
    public static void setCustomcontrolData(IFormView view, String controlKey, String command, Object data) {
        // The payload is a one-entry map from command to the data converted to JSON, so the
        // control receives an object with a single key such as showF7.
        CustomControl customControl = view.getControl(controlKey);
        Map<String, Object> toWeb = new HashMap<>(2);
        toWeb.put(command, JSON.toJSON(data));
        customControl.setData(toWeb);
    }

    /**
     * 前端自定义控件状态校验，返回true表示事件已处理
     */
    public static boolean checkWebStatus(IFormView view, String eventName, String args) {
        return false;
    }

    public static String getFileBase64ByIO(InputStream in) {
        // Reads the whole stream into memory before encoding it.
        return Base64.getEncoder().encodeToString(StreamHandleUtils.copyStream(in));
    }

    public static InputStream getByteArrayInputStreamByBase64(String base64) {
        // If the text contains the OCR_FILE_PER marker, everything up to and including it is
        // dropped; otherwise the whole string is decoded. Null input throws NullPointerException.
        // trim removes only leading and trailing whitespace, so line breaks inside the text make
        // the basic decoder throw IllegalArgumentException.
        int index = base64.indexOf(OcrConstant.OCR_FILE_PER);
        String data = index < 0 ? base64 : base64.substring(index + OcrConstant.OCR_FILE_PER.length());
        return new ByteArrayInputStream(Base64.getDecoder().decode(data.trim()));
    }

    /**
     * 取PDF第一页
     */
    public static InputStream getPDFFirstInputStream(InputStream pdfIn) throws IOException {
        try (PDDocument document = PDDocument.load(pdfIn); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Deletes pages from the last one down to index 1, so the indices still to be removed
            // stay valid. A one-page PDF skips the loop, and the saved copy holds only the first
            // page.
            for (int i = document.getNumberOfPages() - 1; i > 0; i--) {
                document.removePage(i);
            }
            document.save(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * PDF第一页转图片
     */
    public static InputStream getImageInputStreamByPDFInputStream(InputStream pdfIn) throws IOException {
        try (PDDocument document = PDDocument.load(pdfIn); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Renders only page index 0 as RGB at PDF_RENDER_DPI and encodes it as JPEG.
            BufferedImage image = new PDFRenderer(document).renderImageWithDPI(0, PDF_RENDER_DPI, ImageType.RGB);
            ImageIO.write(image, "jpg", out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * 大图压缩：按最长边缩放并转jpg，小图或无法解析的图片返回原内容
     */
    public static InputStream getZipImageInputStream(InputStream imageIn, boolean flag) throws IOException {
        // The whole input is read first; anything at or under 2 MB is returned byte for byte.
        byte[] bytes = StreamHandleUtils.copyStream(imageIn);
        if (bytes.length <= ZIP_IMAGE_SIZE) {
            return new ByteArrayInputStream(bytes);
        }
        // ImageIO.read returns null when no reader understands the bytes, and in that case the
        // original bytes are returned.
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) {
            logger.info("图片无法解析，不做压缩处理");
            return new ByteArrayInputStream(bytes);
        }
        // scale caps the longer side at ZIP_IMAGE_MAX_SIDE and never enlarges. A 6000 x 3000 image
        // gives scale 4096/6000 ≈ 0.683 and becomes 4096 x 2048, while a 3000 x 2000 image keeps
        // scale 1 and is only re-encoded. Math.max(1, ...) keeps very thin images from reaching
        // zero width or height.
        double scale = Math.min(1d, (double) ZIP_IMAGE_MAX_SIDE / Math.max(source.getWidth(), source.getHeight()));
        int width = Math.max(1, (int) (source.getWidth() * scale));
        int height = Math.max(1, (int) (source.getHeight() * scale));
        // TYPE_INT_RGB has no alpha; drawing onto a white background makes transparent areas white
        // in the JPEG.
        BufferedImage target = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = target.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(source, 0, 0, width, height, Color.WHITE, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(target, "jpg", out);
        logger.info("图片压缩：原大小{}字节，压缩后{}字节", bytes.length, out.size());
        // The re-encoded JPEG is used only when it is smaller than the input; otherwise the
        // original bytes are returned.
        return new ByteArrayInputStream(out.size() < bytes.length ? out.toByteArray() : bytes);
    }

    /**
     * 将unicode转义序列还原为字符
     */
    public static String unicodeDecode(String str) {
        if (str == null) {
            return null;
        }
        Matcher matcher = UNICODE_PATTERN.matcher(str);
        StringBuffer buffer = new StringBuffer(str.length());
        while (matcher.find()) {
            char c = (char) Integer.parseInt(matcher.group(1), 16);
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(String.valueOf(c)));
        }
        matcher.appendTail(buffer);
        return buffer.toString();
    }

    public static DynamicObject getBindingObjCacheByNumber(String entityNumber, String number) {
        return loadSingleFromCache(entityNumber, "number", number);
    }

    public static DynamicObject getObjByPlanBusinessObject(String businessObject) {
        return loadSingleFromCache(OcrConstant.PLAN_NAME, OcrConstant.PLAN_BUSINESS_OBJECT, businessObject);
    }

    /**
     * Loads through the platform cache with one equality filter. It throws a localized
     * KDBizException naming the entity and value when nothing matches, so callers never receive
     * null.
     */
    private static DynamicObject loadSingleFromCache(String entityNumber, String field, String value) {
        QFilter filter = new QFilter(field, "=", value);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, new QFilter[]{filter});
        if (obj == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据不存在（%1$s：%2$s），请检查配置或联系管理员处理。",
                    "OcrControlUtils_0", "ai-cvp-common"), entityNumber, value));
        }
        return obj;
    }

    /**
     * 保存调用详单
     */
    public static void saveApiInfo(String invokeType, int errorCode, Object callObjectId, String callObjectName,
                                   long costTime, RequestContext rc, String bizObject, Object taskId) {
        // Builds one API call record and saves it; any failure, including a null RequestContext,
        // is logged and not rethrown, so the calling operation goes on.
        try {
            DynamicObject info = BusinessDataServiceHelper.newDynamicObject(OcrInvokeInfo.KEY_CVP_API);
            info.set(OcrInvokeInfo.TRACE_ID, rc.getTraceId());
            info.set(OcrInvokeInfo.CREATE_DATE, new Date());
            // Stored via String.valueOf, so a null id becomes the text null.
            info.set(OcrInvokeInfo.CALL_OBJECT_ID, String.valueOf(callObjectId));
            info.set(OcrInvokeInfo.CALL_OBJECT_NAME, callObjectName);
            info.set(OcrInvokeInfo.ERROR_CODE, errorCode);
            info.set(OcrInvokeInfo.CALL_TIME, costTime);
            info.set(OcrInvokeInfo.USER_ID, rc.getCurrUserId());
            info.set(OcrInvokeInfo.USER_NAME, TdaUtils.getUserName(rc.getCurrUserId()));
            Map<String, Object> resultInfo = new HashMap<>(2);
            resultInfo.put("bizObject", bizObject);
            resultInfo.put("taskId", taskId);
            // bizObject and taskId are stored together as one JSON object with those two keys.
            info.set(OcrInvokeInfo.result_info, JSON.toJSONString(resultInfo));
            // The invoke type is written into the status field.
            info.set(OcrInvokeInfo.STATUS, invokeType);
            SaveServiceHelper.save(new DynamicObject[]{info});
        } catch (Exception e) {
            logger.error("保存调用详单异常", e);
        }
    }
}
