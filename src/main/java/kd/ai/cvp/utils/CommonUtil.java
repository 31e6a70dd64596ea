/*
 * Static helpers for a document-recognition module. They sign requests with HMAC, check uploaded
 * files and count their pages, collect attachment lists for a form control, parse page-range
 * input, upload extracted images, cancel remote tasks, read Word paragraph layouts, and build
 * large-model prompts and request maps. A file check copies an attachment to a local temp file,
 * then checks its format in validFileType and its page count in checkFilePageNum. Failures surface
 * as KDBizException, or as a false result that errorTips writes back to a custom control. Most
 * remote calls go through OcrHttpClientUtils to /vrsp paths, and the JSON replies are read with
 * fastjson. The only static fields are the logger and constant strings, so calls share no mutable
 * state, and the throwing constructor leaves the class usable only through its static methods.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.hash.HashCode;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultForDeleteZipTempFileVO;
import kd.ai.cvp.entity.AlgoResultForTdaOrTie;
import kd.ai.cvp.entity.CallBackVO;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.ValidFileVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.HtmlImage;
import kd.ai.cvp.entity.ie.IeCellEntity;
import kd.ai.cvp.entity.ie.PicAndPdfCellVO;
import kd.ai.cvp.entity.ie.PicAndPdfTableVO;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.ParagraphLayouts;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.tda.att.AttData;
import kd.ai.cvp.entity.tda.att.AttachmentVO;
import kd.ai.cvp.servicehelper.ServiceFactory;
import kd.ai.cvp.task.TieCallBackTask;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionManager;
import kd.bos.util.StringUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.message.BasicNameValuePair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xwpf.usermodel.BodyElementType;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.IRunElement;
import org.apache.poi.xwpf.usermodel.ISDTContent;
import org.apache.poi.xwpf.usermodel.ISDTContents;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFSDT;
import org.apache.poi.xwpf.usermodel.XWPFSDTContent;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * 通用工具类
 */
public class CommonUtil {

    /**
     * 私有化构造函数防止实例化
     */
    private CommonUtil() {
        // Throwing, rather than only hiding the constructor, also stops reflective instantiation;
        // every member of the class is static.
        throw new KDBizException("init error");
    }

    private static final Log logger = LogFactory.getLog(CommonUtil.class);

    /**
     * 24 * 60 * 60 = 86400 is passed as the lifetime of TempFileCache saves, which is one day if
     * the cache reads it as seconds.
     */
    private static final int TIMEOUT = 24 * 60 * 60;

    /**
     * Shared message for every malformed range in validAndGetInputPages, such as "3-1", "a-b" or
     * "1-2-3".
     */
    private static final String TIPS = "自定义提取范围无效，请按提示输入。";

    /**
     * Raised when the page list has an empty slot, for example "1,,3" or a trailing comma as in
     * "1,2,".
     */
    private static final String TIPS_BLANK_INPUT = "输入内容包含空页，请重新输入。";

    /**
     * Comma-separated image extensions. getFilePageNumAndFilePath splits the list and counts any
     * of these types as a single page, and validFileWhenInit extends it with document types.
     */
    private static final String SUPPORT_IMAGE_TYPE = "jpg,jpeg,png,bmp";

    /**
     * JCA algorithm name used both for SecretKeySpec and for Mac.getInstance in all three HMAC
     * helpers.
     */
    private static final String SECKEY = "HmacSHA256";

    /**
     * Charset name handed to URLEncoder in sign; it is a name string, so a misspelling would only
     * show up at run time as UnsupportedEncodingException.
     */
    private static final String CHARSET_UTF8 = "utf-8";

    /**
     * Keys of the result map sent to the custom control after validation: the local temp file id,
     * and the Boolean outcome under KEY_VALID_RESULT.
     */
    private static final String KEY_TEMP_FILE_ID = "tempFileId";

    private static final String KEY_VALID_RESULT = "validResult";

    /**
     * Keys of the map built by getLLMModelAndPrompt and read back by createLLMTask: the chosen
     * service number and the final prompt.
     */
    private static final String KEY_SERVICE = "service";
    private static final String KEY_PROMPT = "prompt";


    /**
     * Passed unchanged as the AppParam app id in getCvpAppParam.
     */
    private static final String SYSPARAM_APPID = "1/J7/D=83VB9";

    /**
     * Resource app id for every ResManager.loadKDString call that uses APPID.
     */
    private static final String APPID = "ai-cvp-common";

    /**
     * Joined with a suffix to form resource keys, so CLAZZ_PREFIX + "4" gives the key
     * "CommonUtil_4".
     */
    private static final String CLAZZ_PREFIX = "CommonUtil_";

    /**
     * Selects the direction for updateStringCellForOutputExcel: ToBase64Str encodes a cell's text
     * and ToCommonStr decodes it. The method compares the constants themselves with ==.
     */
    public enum TypeTransferEnum{
        //字符串转base64
        ToBase64Str(1),
        //base64转字符串
        ToCommonStr(2);
        TypeTransferEnum(int type){
            this.type = type;
        }
        /**
         * Numeric code stored for each constant; updateStringCellForOutputExcel matches on the
         * constant identity, not on this value.
         */
        int type;
    }

    /**
     * HMACSHA256 hash计算
     *
     * @param data {@link byte[]} 数据
     * @param key {@link byte[]} 秘钥
     * @return {@link String}
     */
    public static String HMACSHA256(byte[] data, byte[] key)
            throws InvalidKeyException, NoSuchAlgorithmException {
        // Keyed SHA-256 over the raw bytes, returned through byte2hex as 64 upper-case hex
        // characters: 32 MAC bytes, two digits each.
        SecretKeySpec signingKey = new SecretKeySpec(key, SECKEY);
        Mac mac = Mac.getInstance(SECKEY);
        mac.init(signingKey);
        return byte2hex(mac.doFinal(data));
    }

    /**
     * HmacSHA256
     *
     * @param data {@link String}
     * @param key {@link String}
     * @return {@link String}
     */
    public static String HMACSHA256(String data, String key) throws Exception {
        // Same digest as the byte[] overload, with both strings encoded as UTF-8 and its own hex
        // loop; for equal bytes the two overloads return the same upper-case text.
        Mac sha256_HMAC = Mac.getInstance(SECKEY);
        // 根据给定的字节数组构造一个密钥,第二参数指定一个密钥算法的名称
        SecretKeySpec secret_key =
                new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), SECKEY);
        // 用给定密钥初始化 Mac 对象
        sha256_HMAC.init(secret_key);
        byte[] array = sha256_HMAC.doFinal(data.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte item : array) {
            // OR-ing with 0x100 forces a three-digit hex string, and substring(1, 3) keeps the
            // last two digits, which zero-pads. Byte 0x0A gives 0x10A, then "10a", then "0a",
            // which is upper-cased at the end to "0A".
            sb.append(Integer.toHexString((item & 0xFF) | 0x100).substring(1, 3));
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Builds a canonical request text and signs it with hmac. The text is the upper-cased method,
     * the URL-encoded url, and the encoded params joined as k=v with '&', each of these three
     * followed by a newline, then one lower-cased "key:trimmed value" line per header. SortedMap
     * iteration makes the text stable for the same entries whatever order they were inserted in.
     */
    public static String sign(
            String method,
            String url,
            SortedMap<String, String> params,
            SortedMap<String, String> headers,
            String key)
            throws Exception {
        // 获取源字符串
        String source = method.toUpperCase() + "\n";
        // URLEncoder uses form encoding, so "/" becomes "%2F" and a space becomes "+": "/a b"
        // gives "%2Fa+b".
        source += URLEncoder.encode(url, CHARSET_UTF8) + "\n";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> obj : params.entrySet()) {
            sb.append(URLEncoder.encode(obj.getKey(), CHARSET_UTF8))
                    .append('=')
                    .append(URLEncoder.encode(obj.getValue(), CHARSET_UTF8))
                    .append('&');
        }
        String paramsString = sb.toString();
        // Drops the trailing '&', so params {a=1, b=2} give "a=1&b=2". With no params the section
        // is an empty line, so header lines always start after the third newline.
        if (paramsString.length() > 0) {
            paramsString = paramsString.substring(0, paramsString.length() - 1);
            source += paramsString + "\n";
        } else {
            source += paramsString + "\n";
        }

        sb = new StringBuilder();
        for (Map.Entry<String, String> obj : headers.entrySet()) {
            // Header names are lower-cased and values trimmed; each header line ends with '\n', so
            // with any headers present the signed text ends in a newline.
            sb.append(obj.getKey().toLowerCase()).append(':').append(obj.getValue().trim()).append('\n');
        }
        StringBuilder sourceBuild = new StringBuilder(source);
        sourceBuild.append(sb);
        //得到HmacSHA256
        return hmac(sourceBuild.toString(), key);
    }

    /**
     * 字节数组转十六进制的字节数组形式.
     *
     * @param hashInBytes {@link byte[]}
     */
    private static byte[] bytesToHex(byte[] hashInBytes) {
        // convert the byte array into a hexadecimal string
        StringBuilder sb = new StringBuilder();
        // Lower-case, zero-padded hex of each byte: {0x0F, 0xA0} gives "0fa0". The result is
        // returned as ISO-8859-1 bytes, one byte per hex digit, ready for Base64.
        for (int i = 0; i < hashInBytes.length; i++) {
            String hex = Integer.toHexString(hashInBytes[i] & 0xFF);
            if (hex.length() < 2) {
                hex = '0' + hex;
            }
            sb.append(hex);
        }
        return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * 字节数组转16进制字符串
     *
     * @param b {@link byte[]} 数据
     * @return {@link String}
     */
    private static String byte2hex(byte[] b) {
        StringBuilder hs = new StringBuilder();
        // A null array yields the empty string instead of throwing; the output is upper-case and
        // padded, so {0x05} gives "05".
        for (int n = 0; b != null && n < b.length; n++) {
            String stmp = Integer.toHexString(b[n] & 0xFF);
            if (stmp.length() == 1) {
                hs.append('0');
            }
            hs.append(stmp);
        }
        return hs.toString().toUpperCase();
    }

    /**
     * Encodes key and source as ISO-8859-1, so characters above U+00FF turn into '?' before
     * hashing. The result is Base64 of the lower-case hex text, not of the raw MAC: 32 MAC bytes
     * become 64 hex bytes, and then an 88-character Base64 string.
     */
    private static String hmac(String source, String key) throws Exception {
        byte[] keyBytes = key.getBytes(StandardCharsets.ISO_8859_1);
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, SECKEY);
        Mac mac = Mac.getInstance(SECKEY);
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(source.getBytes(StandardCharsets.ISO_8859_1));
        byte[] hexBytes = bytesToHex(rawHmac);
        Base64.Encoder encoder = Base64.getEncoder();
        byte[] bytes = encoder.encode(hexBytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 从父单据中解析单据编码
     *
     * @param parentObj {@link DynamicObject}
     * @return 单据编码 {@link String}
     */
    public static String getBillNumber(DynamicObject parentObj) {
        // Returns the empty string when neither property can be read, so callers always get a
        // non-null default in that case.
        String number = StringUtils.getEmpty();
        // 从父单据中尝试获取number字段
        try {
            number = parentObj.getString("number");
        } catch (Exception e) {
            logger.error("父单据不存在number属性，尝试获取billno属性", e);
            // The fallback runs only when reading "number" throws; a document that has "number"
            // with an empty value returns that value, and "billno" is never tried.
            try {
                // 备用方案：尝试获取billno字段
                number = parentObj.getString("billno");
            } catch (Exception ex) {
                logger.error("父单据不存在billno属性，无法获取编码字段，忽略", ex);
            }
        }
        return number;
    }

    /**
     * 从父单据中解析单据名称
     *
     * @param parentObj {@link DynamicObject}
     * @return 单据名称 {@link String}
     */
    public static String getBillName(DynamicObject parentObj) {
        // Same two-step lookup as getBillNumber, using "name" then "billname"; when both reads
        // throw, the failures are only logged and the empty string is returned.
        String name = StringUtils.getEmpty();
        // 从父单据中尝试获取name字段
        try {
            name = parentObj.getString("name");
        } catch (Exception e) {
            logger.error("父单据不存在name属性，尝试获取billname属性", e);
            try {
                // 备用方案：尝试获取billname字段
                name = parentObj.getString("billname");
            } catch (Exception ex) {
                logger.error("父单据获取billname失败，忽略属性值", ex);
            }
        }
        return name;
    }

    /**
     * word 或者ofd 获取页码
     *
     * @param inputStream word文件流
     * @param fileName 文件名
     */
    public static AlgoPageNumAndFileIdVO getWordOrOfdPages(
            InputStream inputStream, String fileName) throws Exception {
        // Sends the stream as one multipart part named "file" that carries fileName, to the
        // endpoint that returns both the page count and a file id.
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        multipartEntityBuilder.addBinaryBody("file", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
        HttpEntity httpEntity = multipartEntityBuilder.build();
        logger.info("开始请求算法调度获取页码数接口...");
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryFilePageCountAndFileId", httpEntity);
        logger.info("结束算法调度页码数接口...");
        // An errorCode of 0 means success. The data field is turned back into text and parsed
        // again into the page-count VO; any other code is logged with the raw reply and raised as
        // error 41009.
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // 获取页码数
        if (0 == resultData.getErrorCode()) {
            // 0为请求正常，其余查看标准错误码表，找到对应错误信息
            return JSON.parseObject(String.valueOf(resultData.getData()), AlgoPageNumAndFileIdVO.class);
        } else {
            logger.info(String.format("视觉识别信息提取，文件解析获取页数异常，操作请求信息: %s", resultStr));
            throw new KDBizException(new ErrorCode(
                    "41009",
                    ResManager.loadKDString("解析文件获取页数异常", CLAZZ_PREFIX + "4", APPID)));
        }
    }


    /**
     * 验证选取的文件是否合法
     *
     * @param view 当前页面视图
     * @param args 扩展参数
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     */
    public static void validSelectedFile(
            IFormView view,
            String args,
            String selfControlName,
            String commandStr,
            VisualTypeEnum typeEnum) {
        // The result map starts empty. On success it holds the temp file id and validResult true;
        // every failure path goes through the private errorTips, which writes an empty id and
        // false to the same control.
        Map<String, Object> resultMap = new HashMap<>(10);
        // A blank args string means the front end sent nothing to parse, so the user sees a
        // missing-file tip.
        if (StringUtils.isEmpty(args)) {
            errorTips(view, resultMap, "文件校验失败，文件不存在。", "文件校验入参为空", selfControlName, commandStr);
            return;
        }
        // args is JSON with url, fileName and type. Only url and fileName are required here; type
        // matters only in the comparison branch.
        ValidFileVO validFileInfo = JSON.parseObject(args, ValidFileVO.class);
        // 单据文件url
        String url = validFileInfo.getUrl();
        // 文件名称
        String fileName = validFileInfo.getFileName();
        // 文件类型
        String type = validFileInfo.getType();
        // 校验前端传的参数合法性
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(fileName)) {
            errorTips(view, resultMap, "文件校验失败，必要参数为空，请联系管理员处理。", "文件校验失败，必要参数为空。", selfControlName, commandStr);
            return;
        }
        // 获取文件在附件服务中的真实路径
        url = FileServiceFactory.getAttachmentFileService().getFileServiceExt().getRealPath(url);
        // From here url holds the storage path resolved by the attachment file service. A
        // KDBizException is shown with its own message, and any other exception with a generic
        // text.
        try {
            IPageCache pageCache = view.getPageCache();
            // Comparison uploads need a known file type and an existing file before they are
            // copied to a temp file; unlike the extraction branch, their temp id is not put in the
            // page cache.
            if (typeEnum == VisualTypeEnum.DIFF_COMPARISON) {
                // 对比校验前端传的参数合法性
                boolean baseFlag = diffComparisonBaseValid(view, selfControlName, commandStr, resultMap, type, url);
                if (!baseFlag) {
                    return;
                }
                String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
                resultMap.put(KEY_TEMP_FILE_ID, localTempId);
                resultMap.put(KEY_VALID_RESULT, Boolean.TRUE);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
                return;
            }
            // Types other than comparison and extraction return here, leaving the control
            // untouched and showing no message.
            if (typeEnum != VisualTypeEnum.INFO_EXTRACT) {
                return;
            }
            // Extraction copies the attachment to a temp file and also records its id under
            // "tempFileId_extract" in the page cache, besides sending it to the control.
            boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
            if (exists) {
                String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
                resultMap.put(KEY_TEMP_FILE_ID, localTempId);
                pageCache.put("tempFileId_extract", localTempId);
                resultMap.put(KEY_VALID_RESULT, Boolean.TRUE);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
            } else {
                errorTips(view, resultMap, "文件不存在，请上传后重试！", "上传的文件不存在。", selfControlName, commandStr);
            }
        } catch (KDBizException kde) {
            // Business exceptions carry user-facing text, so it is shown as is and also logged.
            errorTips(view, resultMap, kde.getMessage(), kde.getMessage(), selfControlName, commandStr);
        } catch (Exception th) {
            // 报统一异常提示
            errorTips(view, resultMap, "系统异常，请联系管理员处理。", th.getMessage(), selfControlName, commandStr);
        }
    }

    /**
     * 初始化时校验文件
     *
     * @param attData 文件数据
     * @param type 文件类型
     */
    public static void validFileWhenInit(InitTdaTieAttData attData, String type) throws Exception {
        // Three missing-file cases raise the same resource message TdaUtils_020: no data, a
        // missing url, name or size, and a url the attachment service does not find.
        if (attData == null) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "文件不存在，请上传后重试。",
                            "TdaUtils_020",
                            "ai-cvp-common"));
        }
        attData.getFileType();
        Object fileSizeObj = attData.getFileSize();
        Object fileNameObj = attData.getFileName();
        Object urlObj = attData.getUrl();
        // 参数不为空时
        if (urlObj == null
                || fileNameObj == null
                || fileSizeObj == null
        ) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "文件不存在，请上传后重试。",
                            "TdaUtils_020",
                            "ai-cvp-common"));
        }
        String url = urlObj.toString();
        fileSizeObj.toString();
        String fileName = fileNameObj.toString();
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "文件不存在，请上传后重试。",
                            "TdaUtils_020",
                            "ai-cvp-common"));
        }
        // The attachment is copied locally so fileValid can read its content and count pages. The
        // allowed list becomes jpg, jpeg, png, bmp, pdf, doc, docx, ofd and wps, and the page
        // limit is 500.
        String localTempId = CvpFileServiceUtils.attFile2TempFile(url);
        FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
        // 50 * 1024 * 1024 is evaluated in int (52,428,800, which fits) before * 4L widens it,
        // giving 209,715,200 bytes.
        fileValid(localTempId, fileName, tEnum, SUPPORT_IMAGE_TYPE.concat(",pdf,doc,docx,ofd,wps"), 50 * 1024 * 1024 * 4L, 500);
    }

    /**
     * 对比校验原文件
     *
     * @param view 当前页面视图
     * @param selfControlName 自定义控件标识
     * @param commandStr 自定义控件命令
     * @param resultMap 校验结果map
     * @param type 文件类型
     * @param url 文件url
     * @return 比对文件校验合法性结果
     */
    private static boolean diffComparisonBaseValid(
            IFormView view,
            String selfControlName,
            String commandStr,
            Map<String, Object> resultMap,
            String type,
            String url
    ) {
        // The type must be non-empty and accepted by FileValidTypeEnum.exist. getTypeEnum is still
        // checked for null, so a name that maps to no constant fails with its own message.
        if (StringUtils.isEmpty(type) || !FileValidTypeEnum.exist(type)) {
            errorTips(view, resultMap, "文件校验失败，必要参数为空或无效，请联系管理员处理。", "文件校验失败，必要参数为空或无效。", selfControlName,
                    commandStr);
            return false;
        }
        FileValidTypeEnum tEnum = FileValidTypeEnum.getTypeEnum(type);
        if (tEnum == null) {
            errorTips(view, resultMap, "文件校验失败，必要参数无效，请联系管理员处理。", "文件校验失败，必要参数无效。", selfControlName,
                    commandStr);
            return false;
        }
        // Returns false only after writing the error through errorTips, so the caller just stops.
        // The message starts with the document role from getTypeStr, for example the base or
        // comparison document.
        boolean exists = FileServiceFactory.getAttachmentFileService().exists(url);
        if (!exists) {
            errorTips(view, resultMap, getTypeStr(tEnum).concat("不存在。请上传后重试！"), "上传文件不存在。", selfControlName, commandStr);
            return false;
        }
        return true;
    }

    /**
     * 文件合法性校验（文件类型校验与页数校验）
     * 
     * @param localTempId 本地临时文件标识
     * @param fileName 文件名称
     * @param fileTypeEnum 文件类型枚举
     * @param allowTypes 允许的文件类型
     * @param maxFileSize 文件大小
     * @param maxFileNum 最大页数
     */
    public static AlgoPageNumAndFileIdVO fileValid(
            String localTempId,
            String fileName,
            FileValidTypeEnum fileTypeEnum,
            String allowTypes,
            long maxFileSize,
            int maxFileNum) throws Exception {
        // Checks format, then page count. validFileType reads the temp file content against
        // allowTypes, then checkFilePageNum counts pages and returns the VO, whose file id is set
        // only for Word or WPS input.
        if (StringUtils.isEmpty(localTempId)) {
            throw new KDBizException(
                    BosErrorCode.nullError,
                    "校验失败，文件不存在，请联系管理员处理。");
        }
        // An IOException from either step is logged and turned into a KDBizException, so callers
        // see only business exceptions; KDBizException from the checks passes through unchanged.
        try {
            validFileType(localTempId, allowTypes, fileTypeEnum);
            return checkFilePageNum(localTempId, fileName, fileTypeEnum, maxFileNum);
        } catch (IOException e) {
            logger.error("io 异常，请查看。", e);
            throw new KDBizException("系统io 异常，请联系管理员处理。");
        }
    }

    /**
     * 基准上传文件和对比上传文件进行哈希校验,如果校验通过,说明此两份文件不同.
     *
     * @param baseLocalTempId 基线文件本地临时id
     * @param compareLocalTempId 对比文件本地临时id
     * @throws NoSuchAlgorithmException e
     */
    public static void md5SumValid(String baseLocalTempId, String compareLocalTempId)
            throws NoSuchAlgorithmException {
        // Hashes both temp files with HMAC-SHA512 under the same random 16-byte salt. The salt
        // only has to match between the two calls, because the hashes are compared with each other
        // and not kept.
        try {
            long beginMd5Valid = System.currentTimeMillis();
            logger.info("文件重复交验开始");
            try (InputStream baseInputStream =
                         CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseLocalTempId);
                 InputStream compareInputStream =
                         CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareLocalTempId)) {
                // Either stream being null is reported as a system error; try-with-resources skips
                // null resources and closes the one that did open.
                if (baseInputStream == null || compareInputStream == null) {
                    throw new KDBizException(
                            "系统异常，获取文件异常，请联系管理员处理。");
                }
                byte[] salt = new byte[16];
                SecureRandom random = new SecureRandom();
                random.nextBytes(salt);
                String baseMD5Str = calculateHash(baseInputStream, salt);
                String compareMD5Str = calculateHash(compareInputStream, salt);
                logger.info("重复性校验结束，耗时：{}", System.currentTimeMillis() - beginMd5Valid);
                // Equal HMACs stand for identical content, so comparing a document with itself is
                // refused with error 30110.
                if (baseMD5Str.equals(compareMD5Str)) {
                    throw new KDBizException(
                            new ErrorCode(
                                    "30110",
                                    ResManager.loadKDString(
                                            "两篇文档为同一篇，请上传不同版本的文档进行比对。",
                                            CLAZZ_PREFIX + "01",
                                            APPID)));
                }
            }
        } catch (IOException e) {
            // Read failures during hashing become error 41008 with a retry hint.
            throw new KDBizException(
                    new ErrorCode(
                            "41008",
                            ResManager.loadKDString(
                                    "文件重复性校验失败，请稍后重试。若重复出现，请联系管理员处理。",
                                    CLAZZ_PREFIX + "012",
                                    APPID)));
        }
    }

    /**
     * 获取文件hash
     *
     * @param is 文件流
     * @param salt 盐值
     * @return hash 值的string
     */
    private static String calculateHash(InputStream is, byte[] salt) throws IOException {
        // Buffers the whole stream in memory before hashing, so memory use grows with file size.
        // Guava's HashCode.toString gives lower-case hex, 128 characters for the 64-byte HMAC.
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int numBytesRead;
            while ((numBytesRead = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, numBytesRead);
            }
            outputStream.flush();
            HashFunction hashFunction = Hashing.hmacSha512(salt);
            HashCode hashCode = hashFunction.hashBytes(outputStream.toByteArray());
            return hashCode.toString();
        }
    }

    /**
     * 校验文件页数
     *
     * @param id 文件id
     * @param fileName 文件名称
     * @param fileTypeEnum 文件类型
     * @param maxFileNum 最大文件页数
     * @return 文件页数和文件id
     */
    private static AlgoPageNumAndFileIdVO checkFilePageNum(
            String id,
            String fileName,
            FileValidTypeEnum fileTypeEnum,
            int maxFileNum) throws Exception {
        // Opens the temp file, asks getFilePageNumAndFilePath for the count, then applies the
        // limit: 501 pages against a limit of 500 fails with a message naming the document role
        // and the limit.
        logger.info("checkFilePageNum begin...");
        try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, id)) {
            if (inputStream == null) {
                throw new KDBizException("获取文件异常，请联系管理员处理。");
            }
            if (StringUtils.isEmpty(fileName)) {
                throw new KDBizException("文件异常，请检查文件是否正常。");
            }
            // 获取文件页码数以及文件path
            AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = getFilePageNumAndFilePath(inputStream, fileName);
            int pageNum = algoPageNumAndFileIdVO.getPageNum();
            // A negative count from a counting branch is treated as a system error, not as a user
            // error.
            if (pageNum < 0) {
                logger.error("获取pdf页码异常。");
                throw new KDBizException("系统异常，请联系管理员处理。");
            }
            if (pageNum > maxFileNum) {
                throw new KDBizException(
                        getTypeStr(fileTypeEnum)
                                .concat("页数超出")
                                .concat(String.valueOf(maxFileNum))
                                .concat("页,请重新上传。"));
            }
            return algoPageNumAndFileIdVO;
        }
    }

    /**
     * 获取文件页码数和文件path
     *
     * @param inputStream 文件流
     * @param fileName 文件名称
     * @return AlgoPageNumAndFileIdVO
     */
    public static AlgoPageNumAndFileIdVO getFilePageNumAndFilePath(InputStream inputStream, String fileName) throws Exception {
        // Reads the stream fully into memory and closes it, then works on fresh
        // ByteArrayInputStreams so the same content can be typed and parsed more than once.
        if (inputStream == null) {
            throw new KDBizException(
                    ResManager.loadKDString("文件不存在，请稍后再试。", "CommonUtil_033", APPID));
        }
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = new AlgoPageNumAndFileIdVO();
        byte[] bytes = StreamHandleUtils.copyStream(inputStream);
        StreamHandleUtils.closeResource(inputStream);
        InputStream secondInpuStream = null;
        // 获取文件页数
        int pageNum = -1;
        try {
            InputStream headInputStream = new ByteArrayInputStream(bytes);
            try {
                // The type comes from the content header, not from the name; the name's extension
                // is used only to confirm OFD.
                String typeHead = StreamHandleUtils.getTypeResult(headInputStream);
                String fileTyp = "";
                // fileTyp is the text after the last dot: "a.b.OFD" gives "OFD", which the OFD
                // branch accepts case-insensitively.
                if (StringUtils.isNotEmpty(fileName) && fileName.contains(".")) {
                    fileTyp = fileName.substring(fileName.lastIndexOf(".") + 1);
                }
                List<String> imageSupportList = Arrays.asList(SUPPORT_IMAGE_TYPE.split(","));
                long begin = System.currentTimeMillis();
                // Branch order matters. Images count as one page without parsing, PDF is counted
                // locally, OFD needs both a matching header and an .ofd name, and doc, docx or wps
                // go to the remote service; any other type throws.
                if (StreamHandleUtils.validFileTypeInTypes(typeHead, imageSupportList)) {
                    logger.info("上传图片类型文件。");
                    pageNum = 1;
                } else if (StreamHandleUtils.validFileTypeInTypes(typeHead, Collections.singletonList("pdf"))) {
                    logger.info("开始自研获取pdf页码数");
                    pageNum = getPdfPageNumByInputStream(bytes);
                } else if (StreamHandleUtils.validFileTypeInTypes(typeHead, Collections.singletonList("ofd"))
                        && StringUtils.isNotEmpty(fileTyp) && "ofd".equalsIgnoreCase(fileTyp)) {
                    logger.info("开始查询ofd文档的页数");
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    if (StringUtils.isEmpty(fileName)) {
                        throw new KDBizException(new ErrorCode(
                                "40002",
                                ResManager.loadKDString("参数异常，文件为空请检查后重试。", "CommonUtil_032", APPID)));
                    }
                    pageNum = getOfdPageNum(secondInpuStream, fileName);
                } else if (StreamHandleUtils.validFileTypeInTypes(typeHead, Arrays.asList("doc", "docx")) || StreamHandleUtils.validFileTypeInTypes(typeHead, Collections.singletonList("wps"))) {
                    logger.info("开始查询word文档的页数");
                    secondInpuStream = new ByteArrayInputStream(bytes);
                    if (StringUtils.isEmpty(fileName)) {
                        throw new KDBizException(ResManager.loadKDString("系统异常，请联系管理员处理。", "CommonUtil_032", APPID));
                    }
                    // 请求算法调度接口获取页码数量，此接口同时可获取fileId
                    AlgoPageNumAndFileIdVO wordOrOfdPages = getWordOrOfdPages(secondInpuStream, fileName);
                    pageNum = wordOrOfdPages.getPageNum();
                    // Only the Word and WPS branch sets a file id; for images, PDF and OFD the
                    // returned VO carries just the page count.
                    algoPageNumAndFileIdVO.setFileId(wordOrOfdPages.getFileId());
                } else {
                    throw new KDBizException("未知异常，请联系管理员处理。");
                }
                logger.info("记录时间：{}，页数：{}", System.currentTimeMillis() - begin, pageNum);
            } finally {
                StreamHandleUtils.closeResource(headInputStream);
            }
        } finally {
            // secondInpuStream stays null for image and PDF input, which use only the header
            // stream and the byte array.
            StreamHandleUtils.closeResource(secondInpuStream);
        }
        algoPageNumAndFileIdVO.setPageNum(pageNum);
        return algoPageNumAndFileIdVO;
    }

    /**
     * 通过统计 Document.xml 中的页面标签获取ofd页数
     *
     * @param secondInpuStream ofd文件流
     * @param fileName 文件名称
     * @return 页数
     */
    private static int getOfdPageNum(InputStream secondInpuStream, String fileName) {
        // Scans zip entries until the first whose name contains "Document.xml", such as
        // "Doc_0/Document.xml", reads it fully and counts self-closing ofd:Page tags; later
        // entries are not examined.
        String targetName = "Document.xml";
        int count = 0;
        try (ZipInputStream zis = new ZipInputStream(secondInpuStream)) {
            ZipEntry nextEntry = zis.getNextEntry();
            while (nextEntry != null) {
                String entryName = nextEntry.getName();
                if (entryName.equals(targetName) || entryName.contains(targetName)) {
                    byte[] resultByteArr = new byte[0];
                    byte[] buffer = new byte[1024];
                    int len;
                    // Reads only the current entry, because ZipInputStream.read returns -1 at the
                    // end of the entry.
                    while ((len = zis.read(buffer)) > 0) {
                        byte[] newByte = Arrays.copyOfRange(buffer, 0, len);
                        resultByteArr = ArrayUtils.addAll(resultByteArr, newByte);
                    }
                    String xmlContent = new String(resultByteArr, StandardCharsets.UTF_8);
                    // [^<^>]* forbids '<', '^' and '>' before the closing "/>". A tag like
                    // ofd:Page with ID and BaseLoc attributes that closes with "/>" counts once; a
                    // Page element with children or a separate closing tag does not match.
                    String regex = "<ofd:Page [^<^>]*/>";
                    Pattern compile = Pattern.compile(regex);
                    Matcher matcher = compile.matcher(xmlContent);
                    while (matcher.find()) {
                        String group = matcher.group();
                        if (StringUtils.isNotEmpty(group)) {
                            count++;
                        }
                    }
                    break;
                }
                nextEntry = zis.getNextEntry();
            }
        } catch (IOException ie) {
            logger.error("获取页码数异常，io异常", ie);
            throw new KDBizException(
                    new ErrorCode(
                            "40000", ResManager.loadKDString("系统异常，获取文件页数异常。", CLAZZ_PREFIX + "022", APPID)));
        }
        logger.info("文件名：{},页码数：{}", fileName, count);
        // Zero matches, including the case where no entry name contains Document.xml, is raised as
        // error 30112 instead of returning a zero-page count.
        if (count < 1) {
            throw new KDBizException(new ErrorCode(
                    "30112",
                    ResManager.loadKDString("获取文档页数异常，请联系管理员处理。", CLAZZ_PREFIX + "023", APPID)));
        }
        return count;
    }

    /**
     * 自研组件获取pdf页码数
     *
     * @param bytes 文件流
     * @return pagenum
     */
    public static int getPdfPageNumByInputStream(byte[] bytes) {
        // Tries the in-house counter first and, when it reports fewer than one page, loads the
        // bytes again with PDFBox; both streams are closed in finally even if the fallback throws.
        ByteArrayInputStream firstInputStream = null;
        ByteArrayInputStream secondInputStream = null;
        int pageNum = 0;
        try {
            firstInputStream = new ByteArrayInputStream(bytes);
            long begin = System.currentTimeMillis();
            pageNum = PDFPageNumUtil.getPdfPageNumByBufferedArrNew(firstInputStream);
            logger.info("记录上传pdf文件页码数：页数大小为：{}，耗时：{}", pageNum, System.currentTimeMillis() - begin);
            // 对页数进行自研识别不准确导致的问题，进行校正。
            if (pageNum < 1) {
                secondInputStream = new ByteArrayInputStream(bytes);
                // PDFBox parses the whole document, so it is only used to correct a count below 1.
                pageNum = validOrGetPdfNum(secondInputStream);
                logger.info("记录修正之后的pdf文件页码数：" + pageNum);
            }
        } finally {
            StreamHandleUtils.closeResource(firstInputStream);
            StreamHandleUtils.closeResource(secondInputStream);
        }
        return pageNum;
    }

    /**
     * pdf文件校验和获取页码数
     *
     * @param inputStreamCopy 文件流
     * @return pagenum
     */
    public static int validOrGetPdfNum(InputStream inputStreamCopy) {
        // IOException from PDDocument.load, for a corrupt file or a PDF that needs a password,
        // becomes a KDBizException asking the user to retry.
        try (PDDocument document = PDDocument.load(inputStreamCopy)) {
            if (document != null) {
                return document.getNumberOfPages();
            } else {
                throw new KDBizException("pdf页码数获取异常，请联系管理员。");
            }
        } catch (IOException ie) {
            logger.error("pdf获取页数异常。", ie);
            throw new KDBizException("获取pdf页数异常，请稍后重试。");
        }
    }

    /**
     * 文件校验异常错误提示
     *
     * @param view 当前页面视图
     * @param tips 错误提示
     * @param logMsg 日志错误信息
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     */
    public static void errorTips(
            IFormView view, String tips, String logMsg, String selfControlName, String commandStr) {
        // Logs logMsg, shows tips or a generic text, then passes Boolean.FALSE as the control
        // data. Unlike the private overload, it sends no result map with a temp id.
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        } else {
            view.showTipNotification("未知异常，请联系管理员处理。");
        }
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, Boolean.FALSE);
    }

    /**
     * 文件校验异常错误提示
     *
     * @param view 当前页面视图
     * @param resultMap 错误提示
     * @param tips 错误提示
     * @param logMsg 日志错误信息
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     */
    private static void errorTips(
            IFormView view,
            Map<String, Object> resultMap,
            String tips,
            String logMsg,
            String selfControlName,
            String commandStr) {
        // A null map is replaced so the control still gets the failure payload: tempFileId "" and
        // validResult false. Both are written over any values an earlier step put in the same map.
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        } else {
            view.showTipNotification("未知异常，请联系管理员处理。");
        }
        if (resultMap == null) {
            resultMap = new HashMap<>(10);
        }
        resultMap.put(KEY_TEMP_FILE_ID, StringUtils.getEmpty());
        resultMap.put(KEY_VALID_RESULT, Boolean.FALSE);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
    }

    /**
     * 文件校验异常错误提示
     *
     * @param view 当前页面视图
     * @param resultMap 错误提示
     * @param tips 错误提示
     * @param logMsg 日志错误信息
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     * @param withView 是否带view直接返回回调处理
     */
    public static void tdaErrorTips(
            IFormView view,
            Map<String, Object> resultMap,
            String tips,
            String logMsg,
            String selfControlName,
            String commandStr, boolean withView) {
        // When there is no view, or withView is false, only the log entry is written; no
        // notification is shown and no control data is sent.
        if (withView && view != null) {
            tdaErrorTipsWithView(view, resultMap, tips, logMsg, selfControlName, commandStr);
        } else {
            tdaErrorTipsWithoutView(resultMap, tips, logMsg, selfControlName, commandStr);
        }
    }

    /**
     * 文件校验异常错误提示
     *
     * @param resultMap 错误提示
     * @param tips 错误提示
     * @param logMsg 日志错误信息
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     */
    private static void tdaErrorTipsWithoutView(
            Map<String, Object> resultMap,
            String tips,
            String logMsg,
            String selfControlName,
            String commandStr) {
        // Routes through the view variant with a null view, which logs and returns before touching
        // the UI.
        tdaErrorTipsWithView(null, resultMap, tips, logMsg, selfControlName, commandStr);
    }

    /**
     * 文件校验异常错误提示
     *
     * @param view 当前页面视图
     * @param resultMap 错误提示
     * @param tips 错误提示
     * @param logMsg 日志错误信息
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     */
    private static void tdaErrorTipsWithView(
            IFormView view,
            Map<String, Object> resultMap,
            String tips,
            String logMsg,
            String selfControlName,
            String commandStr
    ) {
        if (!StringUtils.isEmpty(logMsg)) {
            logger.error(logMsg);
        }
        // Logging happens before this check, so errors are recorded even when there is no view to
        // notify.
        if (view == null) {
            return;
        }
        if (!StringUtils.isEmpty(tips)) {
            view.showTipNotification(tips);
        } else {
            view.showTipNotification("未知异常，请联系管理员处理。");
        }
        if (resultMap == null) {
            resultMap = new HashMap<>(10);
        }
        // Clears both temp ids of a comparison pair along with the flag, so after any failure
        // neither upload stays referenced in the control data.
        resultMap.put("compareTempFileId", StringUtils.getEmpty());
        resultMap.put("baseTempFileId", StringUtils.getEmpty());
        resultMap.put(KEY_VALID_RESULT, Boolean.FALSE);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, resultMap);
    }

    /**
     * 文件类型字符串
     *
     * @param fileTypeEnum 文件类型枚举
     * @return 文件字符串
     */
    private static String getTypeStr(FileValidTypeEnum fileTypeEnum) {
        String result;
        // A null enum yields the resource text for the extraction file. BASE and COMPARISON yield
        // their document names, and any other constant yields a generic word for file.
        if (fileTypeEnum == null) {
            result = ResManager.loadKDString("信息提取文件", CLAZZ_PREFIX + "200", APPID);
            return result;
        }
        switch (fileTypeEnum) {
            case BASE:
                result = ResManager.loadKDString("原文档", CLAZZ_PREFIX + "201", APPID);
                break;
            case COMPARISON:
                result = ResManager.loadKDString("比对文档", CLAZZ_PREFIX + "202", APPID);
                break;
            default:
                result = ResManager.loadKDString("文件", CLAZZ_PREFIX + "203", APPID);
                break;
        }
        return result;
    }

    /**
     * 文件类型校验（通过文件格式验证）
     *
     * @param url 文件url
     * @param allowedTypes 允许的文件类型
     * @throws IOException io 异常
     */
    public static void validFileType(String url, String allowedTypes, FileValidTypeEnum fileTypeEnum)
            throws IOException {
        // The parameter named url is used as a temp-storage id, read through CvpFileServiceUtils
        // with StorageTypeEnum.TMP. Only the stream reaches validFileTypeInTypes, so the judgement
        // rests on content, not on a file name.
        logger.info("validFileType begin...");
        // The list is split on commas with no trimming, so "pdf, doc" would make the second entry
        // " doc" with its leading space.
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, url)) {
            if (inputStream == null) {
                throw new KDBizException(
                        new ErrorCode(
                                "40002",
                                ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", CLAZZ_PREFIX + "010", APPID)));
            }
            // 判断文件类型合法性。
            boolean fileTypeValid = StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList);
            // 文件不合法
            if (!fileTypeValid) {
                // Error 30111 puts the document role from getTypeStr in front of the message.
                throw new KDBizException(
                        new ErrorCode(
                                "30111",
                                getTypeStr(fileTypeEnum).concat("格式不是系统支持的格式，请确认后再试。")));
            }
        }
    }


    /**
     * 基于本地缓存的文件类型校验
     *
     * @param cacheUrl 文件缓存路径
     * @param allowedTypes 允许的文件类型
     * @throws IOException io 异常
     */
    public static void validFileTypeByCommonCache(
            String cacheUrl,
            String allowedTypes)
            throws IOException {
        // Same content check as validFileType, but it ends in a fixed resource message with error
        // 30010 and names no document role.
        logger.info("common cache valid file type begin ...");
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream fileIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, cacheUrl)) {
            if (fileIn == null) {
                throw new KDBizException(
                        ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_030", APPID));
            }
            // 判断文件类型合法性。
            boolean fileTypeValid = StreamHandleUtils.validFileTypeInTypes(fileIn, allowTypesList);
            // 文件不合法
            if (!fileTypeValid) {
                throw new KDBizException(
                        new ErrorCode(
                                "30010",
                                ResManager.loadKDString("传递的文件类型不支持,请检查传递的文件类型是否正确。（可通过文件流查看文件真实类型。）", "CommonUtil_031", APPID)));
            }
        }
    }

    /**
     * 文件类型校验（通过文件格式验证）
     *
     * @param tempfileId 文件url
     * @param allowedTypes 允许的文件类型
     * @throws IOException io 异常
     */
    public static void validFileType(String tempfileId, String allowedTypes)
            throws IOException {
        // Reads from LocalTempFileCache rather than from the TMP storage type used by the other
        // two checks, and throws a message without an error code.
        logger.info("common valid file type begin ...");
        List<String> allowTypesList = Arrays.asList(allowedTypes.split(","));
        try (InputStream inputStream = LocalTempFileCache.getInputStream(tempfileId)) {
            if (inputStream == null) {
                throw new KDBizException(
                        ResManager.loadKDString("系统异常，获取文件异常，请联系管理员处理。", "CommonUtil_030", APPID));
            }
            // 判断文件类型合法性。
            boolean fileTypeValid = StreamHandleUtils.validFileTypeInTypes(inputStream, allowTypesList);
            // 文件不合法
            if (!fileTypeValid) {
                throw new KDBizException(
                        ResManager.loadKDString("传递的文件类型不支持,请检查传递的文件类型是否正确。（可通过文件流查看文件真实类型。）", "CommonUtil_031", APPID));
            }
        }
    }

    /**
     * 构建附件列表并写入自定义控件
     *
     * @param view 当前页面视图
     * @param args 扩展参数
     * @param selfControlName 自定义按钮控件名称
     * @param commandStr 自定义按钮控件命令
     * @param allowTypesArr 允许的文件类型数组
     */
    public static void createAttachmentList(
            IFormView view,
            String args,
            String selfControlName,
            String commandStr,
            String[] allowTypesArr) {
        // Contract attachments cached on the parent page come first. Then each attachment panel of
        // the parent form adds one AttachmentVO listing the bos_attachment rows for this bill
        // whose extension is in allowTypesArr, and the whole list is written to the control at the
        // end.
        List<AttachmentVO> attachments = new ArrayList<>(3);
        addContractAttachments(attachments, view, allowTypesArr);
        FormShowParameter showParameter = view.getFormShowParameter();
        // args is used as the bill's primary key for the FInterID filter; the form number comes
        // from the businessobject custom parameter.
        String billId = args;
        String billKey = showParameter.getCustomParam("businessobject");
        Object parentPageId = showParameter.getCustomParam("pageId");
        // Without a parent page id or parent view, the method returns before writing anything to
        // the control, including contract attachments already collected.
        if (parentPageId == null) {
            logger.info("parent pageid is null,no attachments added.");
            return;
        }
        // 获取父页面视图
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null");
            return;
        }
        // 遍历父页面表单的附件面板
        String idByNumber = MetadataDao.getIdByNumber(billKey, MetaCategory.Form);
        FormMetadata formMetadata = (FormMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Form);
        List<ControlAp<?>> items = formMetadata.getItems();
        items.forEach(
                obj -> {
                    if (obj instanceof AttachmentPanelAp) {
                        String key = obj.getKey();
                        // 遍历附件面板控件
                        Control control = parentView.getControl(key);
                        boolean invisible = true;
                        if (control != null) {
                            invisible = control.isInvisible();
                            logger.info("invisible:{}", invisible);
                        }
                        // 获取附件数据
                        QFilter[] filters = {
                                new QFilter("FBillType", "=", billKey),
                                new QFilter("FInterID", "=", billId),
                                new QFilter("fattachmentpanel", "=", key),
                                new QFilter("fextname", "in", allowTypesArr)
                        };
                        // The four filters tie the rows to this form number, bill id, panel key
                        // and allowed extensions.
                        String attachmentEntity = "bos_attachment";
                        String selectField =
                                "fnumber,fcreatemen,fcreatetime,ffileid,fattachmentname,fextname,fattachmentsize,fdescription";
                        DynamicObject[] atts =
                                BusinessDataServiceHelper.load(attachmentEntity, selectField, filters);

                        logger.info(
                                String.format(
                                        "TDA/TIE 自定义控件操作 - 获取附件列表 附件面板标识：%s,文件数量:%s ",
                                        key, atts != null ? atts.length : 0));
                        if (atts != null) {
                            List<AttData> attDatas =
                                    Arrays.stream(atts)
                                            .map(o -> {
                                                String createName = StringUtils.getEmpty();
                                                try {
                                                    DynamicObject fcreatemen = o.getDynamicObject("fcreatemen");
                                                    if (fcreatemen != null) {
                                                        // The creator's display name is the locale value of
                                                        // the base data's name property; any failure leaves
                                                        // createName empty instead of dropping the
                                                        // attachment.
                                                        createName = (((OrmLocaleValue) fcreatemen.get(((BasedataEntityType) (fcreatemen.getDataEntityType())).getNameProperty())).getLocaleValue());
                                                    }
                                                } catch (Exception e) {
                                                    logger.error("获取创建用户信息异常", e);
                                                }
                                                return new AttData(
                                                        o.get("fnumber"),
                                                        createName,
                                                        o.getDate("fcreatetime").getTime(),
                                                        o.getString("ffileid"),
                                                        o.getString("fattachmentname"),
                                                        o.getString("fextname"),
                                                        o.getLong("fattachmentsize"),
                                                        o.getString("fdescription"));
                                            })
                                            .collect(Collectors.toList());
                            // Hidden panels with no matching files are skipped, while visible
                            // panels are listed even when empty; the return leaves only this
                            // lambda call, not the forEach.
                            if (invisible && attDatas.isEmpty()) {
                                //不可见且无数据 不在进行传递该信息
                                return;
                            }
                            attachments.add(new AttachmentVO(key, obj.getName().getLocaleValue(), attDatas));
                        }
                    }
                });
        // 写入自定义控件表单数据
        OcrControlUtils.setCustomcontrolData(view, selfControlName, commandStr, attachments);
    }

    /**
     * 添加合同附件到附件列表
     *
     * @param attachments 附件列表
     * @param view 当前页面视图
     * @param allowTypesArr 允许的文件类型数组
     */
    public static void addContractAttachments(
            List<AttachmentVO> attachments, IFormView view, String[] allowTypesArr) {
        // Reads JSON from the parent page's big-object cache under "contractAtt". An object is one
        // tab and an array is several tabs, and each is filtered by validAndAdd before it is
        // appended.
        String PAGE_ID = "pageId";
        FormShowParameter formShowParameter = view.getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Object parentPageId = formShowParameter.getCustomParam(PAGE_ID);
        if (parentPageId == null) {
            logger.info("parent pageid is null,no attachments added.");
            return;
        }
        // 获取父页面视图
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null");
            return;
        }
        String contractAttStr = parentView.getPageCache().getBigObject("contractAtt");
        try {
            if (!StringUtils.isEmpty(contractAttStr)) {
                // Long templates are logged as their first 199 characters, so a 500-character
                // template logs characters 0 to 198.
                logger.info(
                        "自定义合同模板：{}",
                        contractAttStr.length() > 200 ? contractAttStr.substring(0, 199) : contractAttStr);
                Object parse = JSON.parse(contractAttStr);
                if (parse instanceof JSONObject) {
                    logger.info("单页签");
                    AttachmentVO contractAttVo = JSON.parseObject(contractAttStr, AttachmentVO.class);
                    validAndAdd(attachments, contractAttVo, allowTypesArr);
                } else if (parse instanceof JSONArray) {
                    logger.info("多页签");
                    List<AttachmentVO> attachmentVOS = JSON.parseArray(contractAttStr, AttachmentVO.class);
                    for (AttachmentVO att : attachmentVOS) {
                        validAndAdd(attachments, att, allowTypesArr);
                    }
                } else {
                    logger.error("无法处理的类型，请联系管理员处理。");
                }
            } else {
                logger.warn("当前不存在自定义合同模板...");
            }
        } catch (Exception e) {
            // Parse or filter failures are logged and shown as an error notification but not
            // rethrown, so createAttachmentList still goes on to list the panel attachments.
            logger.error("添加自定义合同模板失败，请检查合同模板的格式是否正确。", e);
            view.showErrorNotification("添加自定义合同模板错误，合同模板格式错误。");
        }
    }

    /**
     * Keeps only entries whose fileType text appears in allowTypesArr, compared case-sensitively
     * with equals, and drops entries without a type. The VO is changed in place and then appended.
     */
    private static void validAndAdd(
            List<AttachmentVO> attachments, AttachmentVO contractAttVo, String[] allowTypesArr) {
        String contractKeyName = contractAttVo.getKey();
        String contractName = contractAttVo.getName();
        List<AttData> data = contractAttVo.getData();
        // 只保留允许类型的附件
        if (data != null && !data.isEmpty()) {
            // A null or empty data list is left as it was, so a tab with no files is still
            // appended.
            contractAttVo.setData(
                    data.stream()
                            .filter(
                                    att ->
                                            att.getFileType() != null
                                                    && Arrays.asList(allowTypesArr).contains(att.getFileType().toString()))
                            .collect(Collectors.toList()));
        }
        // A missing key or name falls back to "contractAtt" and a default title, so every appended
        // tab has both.
        contractAttVo.setKey(StringUtils.isEmpty(contractKeyName) ? "contractAtt" : contractKeyName);
        contractAttVo.setName(StringUtils.isEmpty(contractName) ? "合同模板附件" : contractName);
        attachments.add(contractAttVo);
    }

    /**
     * 按照正则验证字符串的有效性
     *
     * @param str 被验证字符串
     * @param regexStr 正则表达式字符串
     * @return 验证字符串的有效性
     */
    public static boolean validStrByPattern(String str, String regexStr) {
        // Returns true when the last find() match is non-empty, so "ab12" with "\\d+" matches "12"
        // and gives true. Only the final match decides, and an empty regex returns false before
        // compiling.
        if (StringUtils.isEmpty(regexStr)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regexStr);
        Matcher matcher = pattern.matcher(str);
        String result = "";
        while (matcher.find()) {
            result = matcher.group();
        }
        return !StringUtils.isEmpty(result);
    }

    /**
     * 验证用户的输入是否有效
     *
     * @param resultSet 输入页码保存的集合
     * @param str 用户输入的字符串
     * @throws KDBizException 输入无效时抛出
     */
    public static void validAndGetInputPages(Set<Integer> resultSet, String str) throws KDBizException {
        // Accepts a comma list of page numbers and ranges, full-width commas included, and adds
        // every page to resultSet: "1-3，5" adds 1, 2, 3 and 5. Repeated entries collapse because
        // they pass through a Set.
        if (StringUtils.isEmpty(str)) {
            logger.error("用户输入为空。。。");
            throw new KDBizException("输入内容为空,请输入后再试。");
        }
        if (str.contains("，")) {
            str = str.replace('，', ',');
        }
        // The trailing comma is checked before splitting because String.split drops trailing empty
        // strings, so "1,2," would otherwise pass as "1,2".
        if (str.endsWith(",")) {
            throw new KDBizException(TIPS_BLANK_INPUT);
        }
        String[] split = str.split(",");
        // Inner empty slots survive split, so "1,,2" or "1, ,2" fail here.
        List<String> emptyList =
                Arrays.stream(split).filter(s -> StringUtils.isEmpty(s.trim())).collect(Collectors.toList());
        if (!emptyList.isEmpty()) {
            throw new KDBizException(TIPS_BLANK_INPUT);
        }
        Set<String> strings = Arrays.stream(split).map(String::trim).collect(Collectors.toSet());
        for (String st : strings) {
            if (st.contains("-")) {
                // split("-") also drops trailing empties: "3-" yields one part, and "-3" yields ""
                // and "3", which the filter reduces to one. Both then fail the two-part check;
                // "1-2-3" has three parts and fails first.
                String[] split1 = st.split("-");
                if (split1.length > 2) {
                    throw new KDBizException(TIPS);
                }
                List<String> collect1 =
                        Arrays.stream(split1).filter(s -> !StringUtils.isEmpty(s.trim())).map(String::trim).collect(Collectors.toList());
                if (collect1.size() < 2) {
                    throw new KDBizException(TIPS);
                }
                String smallerStr = collect1.get(0);
                String biggerStr = collect1.get(1);
                if (StringUtils.isEmpty(smallerStr) || StringUtils.isEmpty(biggerStr)) {
                    throw new KDBizException(TIPS);
                }
                int bigInt = parsePage(biggerStr);
                int smallint = parsePage(smallerStr);
                // A range must start at 1 or more and strictly increase, so "0-2" and "4-4" are
                // rejected; single numbers go to the other branch and skip these checks.
                if (smallint < 1 || bigInt <= smallint) {
                    throw new KDBizException(TIPS);
                }
                Set<Integer> set = transferToSet(smallint, bigInt);
                if (!set.isEmpty()) {
                    resultSet.addAll(set);
                }
            } else {
                resultSet.add(parsePage(st));
            }
        }
    }

    /**
     * Any NumberFormatException, including overflow past Integer.MAX_VALUE as with "9999999999",
     * becomes the generic range message.
     */
    private static int parsePage(String page) throws KDBizException {
        try {
            return Integer.parseInt(page);
        } catch (NumberFormatException e) {
            throw new KDBizException(TIPS);
        }
    }

    /**
     * 保存 taskId 与 traceId 的关系
     *
     * @param taskId 返回 的任务id
     * @param traceId 请求时的追踪id
     */
    public static void setTaskIdAndTraceIdRelation(String taskId, String traceId) {
        // The mapping is written to the ai-cvp app cache only when the PROCVPRN perform group is
        // licensed and the product version is not "1.0"; otherwise the call does nothing.
        boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        if (!"1.0".equalsIgnoreCase(productVersion) && cvprn_License) {
            IAppCache appCache = AppCache.get("ai-cvp");
            appCache.put(taskId, traceId);
        }
    }

    /**
     * 获取图片的外部链接地址
     *
     * @param imageId 图片id
     * @param fileType 文件类型
     * @param fileName 文件名称
     * @param entityNumber 实体编码
     * @return 图片的外部链接地址
     * @throws Exception 文件字节获取异常
     */
    public static String getPermanentUrlByImagePath(
            String imageId, String fileType, String fileName, String entityNumber) throws Exception {
        FileService service = FileServiceFactory.getAttachmentFileService();
        List<OcrParam> params = new ArrayList<>(2);
        // Backslashes in the id become forward slashes before it is sent as the fileId query
        // parameter, so "a\b.png" becomes "a/b.png".
        if (StringUtils.isNotEmpty(imageId) && imageId.contains("\\")) {
            imageId = imageId.replace("\\", "/");
        }
        params.add(new OcrParam("fileId", imageId));
        byte[] bytes = OcrHttpClientUtils.httpGetImageUrl("/vrsp/file/download", params);
        // The downloaded bytes are uploaded again to the attachment service. fileName fills the
        // imageId position, so it becomes the base name of the stored file, followed by '.' and
        // fileType.
        return getPermanentUrlByBytes(bytes, fileName, fileType, entityNumber, service);
    }

    /**
     * 文件字节转流 再获取永久地址
     *
     * @param bytes 文件字节
     * @param imageId 图片id
     * @param fileType 文件类型
     * @param entityNumber 实体编码
     * @param fileService 文件服务
     * @return 图片的永久访问地址
     */
    public static String getPermanentUrlByBytes(
            byte[] bytes,
            String imageId,
            String fileType,
            String entityNumber,
            FileService fileService) {
        // Wraps the bytes so the stream-based upload in getPermanentUrl can be reused; the path
        // returned by the upload is the result.
        try (ByteArrayInputStream in = new ByteArrayInputStream(bytes)) {
            return getPermanentUrl(in, imageId, fileType, entityNumber, fileService);
        } catch (IOException ie) {
            throw new KDBizException(
                    new ErrorCode(
                            "ai.cvp.ioerror.1001",
                            ResManager.loadKDString("文件获取异常，请联系管理员检查。", CLAZZ_PREFIX + "1001", APPID)));
        }
    }

    private static Set<Integer> transferToSet(int smallint, int bigint) throws KDBizException {
        // Builds the inclusive range in ascending order: (2, 4) yields [2, 3, 4]. Counting from
        // smallint - 1 and adding i + 1 is the same as counting from smallint.
        if (smallint < 1 || bigint < 1 || bigint <= smallint) {
            throw new KDBizException("自定义提取范围无效，请重新输入。");
        }
        Set<Integer> set = new TreeSet<>();
        for (int i = smallint - 1; i < bigint; i++) {
            set.add(i + 1);
        }
        return set;
    }

    /**
     * 异步清理临时文件
     *
     * @param tempFileId 临时文件id
     */
    public static void asyncClearTempFile(String tempFileId) {
        // Removal runs on the ThreadUtils executor, so the caller returns at once and the outcome
        // shows only in the log.
        ThreadUtils.get()
                .execute(
                        () -> {
                            boolean removeFlag = LocalTempFileCache.remove(tempFileId);
                            logger.info("删除临时文件结果：{},文件id:{}", removeFlag, tempFileId);
                        });
    }

    /**
     * 获取图片的外部链接地址
     *
     * @param inputStream 文件流
     * @param imageId 图片id
     * @param fileType 文件类型
     * @param entityNumber 实体编码
     * @return 图片的外部链接地址
     */
    public static String getPermanentUrlByImageService(
            InputStream inputStream, String imageId, String fileType, String entityNumber) {
        // Same upload as getPermanentUrl, always on the image file service.
        FileService imageFileService = FileServiceFactory.getImageFileService();
        return getPermanentUrl(inputStream, imageId, fileType, entityNumber, imageFileService);
    }

    /**
     * 通过文件流获取永久地址
     *
     * @param inputStream 文件流
     * @param imageId 图片id
     * @param fileType 文件类型
     * @param entityNumber 实体编码
     * @param fileService 文件服务
     * @return 图片的永久访问地址
     */
    public static String getPermanentUrl(
            InputStream inputStream,
            String imageId,
            String fileType,
            String entityNumber,
            FileService fileService) {
        // Tenant and account are read from the current RequestContext; the stored name is
        // imageId.fileType, so "12" and "png" give "12.png".
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        String fullFileName = String.format("%s.%s", imageId, fileType);
        String path = getUploadFileUrl(tenantId, accountId, entityNumber, fullFileName);
        FileItem item = new FileItem(fullFileName, path, inputStream);
        return fileService.upload(item);
    }

    /**
     * 获取上传的路径
     *
     * @param tenantId 租户id
     * @param accountId 账套id
     * @param entityNumber 实体编码
     * @param fileName 文件名称
     * @return 文件上传的路径
     */
    public static String getUploadFileUrl(
            String tenantId, String accountId, String entityNumber, String fileName) {
        // A new SimpleDateFormat per call keeps the non-thread-safe formatter unshared. Tenant
        // "t1", account "a1", entity "e" and "12.png" give "/t1/a1/<today as yyyyMMdd>/e/12.png",
        // grouping uploads by day.
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd");
        String day = sf.format(new Date());
        return String.format("/%s/%s/%s/%s/%s", tenantId, accountId, day, entityNumber, fileName);
    }

    /**
     * 获得excel文件中的字段所在列
     *
     * @param theRow excel文件中的第一行
     * @param fieldCode 字段英文名字
     */
    public static int getCellSiteByField(Row theRow, String fieldCode) {
        // Returns the column index of the first cell whose text equals fieldCode exactly, or -1;
        // POI's getStringCellValue throws on numeric cells, so the row is expected to hold text.
        Iterator<Cell> iterator = theRow.iterator();
        Cell nextCell;
        while (iterator.hasNext()) {
            nextCell = iterator.next();
            String cellValue = nextCell.getStringCellValue();
            if (!StringUtils.isEmpty(cellValue) && cellValue.equals(fieldCode)) {
                return nextCell.getColumnIndex();
            }
        }
        return -1;
    }

    /**
     * 更新输出excel的字段，按类型进行base64编码或解码。
     *
     * @param theRow 被修改的excel行。
     * @param col 被修改的excel行的列数。
     */
    public static void updateStringCellForOutputExcel(Row theRow, int col, TypeTransferEnum typeEnum) {
        // A missing cell is created first so the read gives "" rather than failing. The old text
        // is read before createCell replaces the cell at col: "abc" becomes "YWJj" with
        // ToBase64Str and turns back with ToCommonStr.
        Cell oldCell = theRow.getCell(col);
        if (oldCell == null){
            oldCell = theRow.createCell(col);
        }
        String oldCellValue = oldCell.getStringCellValue();
        Cell newCell = theRow.createCell(col);
        if (typeEnum == TypeTransferEnum.ToBase64Str) {
            oldCellValue = encodeASBase64(oldCellValue);
        }else if (typeEnum == TypeTransferEnum.ToCommonStr){
            oldCellValue = decodeBase64Str(oldCellValue);
        }
        newCell.setCellValue(oldCellValue);
    }

    /**
     * base64编码
     *
     * @param str 被编码的字符串
     * @return 编码后的字符串
     */
    public static String encodeASBase64(String str) {
        // Null passes through; otherwise the UTF-8 bytes are encoded with the standard alphabet
        // and padding, so the three-byte "中" gives "5Lit".
        if (null == str) {
            return str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getEncoder().encode(str.getBytes(utf8)), utf8);
    }

    /**
     * base64解码
     *
     * @param base64Str 被解码的字符串的base64字符串
     * @return 解码后的字符串
     */
    public static String decodeBase64Str(String base64Str) {
        // Null passes through; text that is not valid Base64 makes the JDK decoder throw
        // IllegalArgumentException, which is not caught here.
        if (null == base64Str) {
            return base64Str;
        }
        Charset utf8 = StandardCharsets.UTF_8;
        return new String(Base64.getDecoder().decode(base64Str.getBytes(utf8)), utf8);
    }

    /**
     * 删除上传的文件
     *
     * @param path 图片地址
     * @param fileServiceTypeEnum 文件服务方式枚举
     */
    public static void clearUploadFile(String path, FileServiceTypeEnum fileServiceTypeEnum) {
        // The enum picks the service the path was stored in, and an unknown or null choice is only
        // logged. An empty or missing path is skipped, and a failed delete is logged rather than
        // rethrown.
        FileService service = null;
        if (fileServiceTypeEnum == FileServiceTypeEnum.IMAGE_FILE_SERVICE) {
            service = FileServiceFactory.getImageFileService();
        } else if (fileServiceTypeEnum == FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE) {
            service = FileServiceFactory.getAttachmentFileService();
        } else {
            logger.error("未知的文件上传方式，无法清理。");
            return;
        }
        if (!StringUtils.isEmpty(path) && service.exists(path)) {
            logger.info("删除上传的源文件。。。");
            try {
                service.delete(path);
            } catch (Exception e) {
                logger.error("删除文件异常，请管理员查看日志", e);
            }
        }
    }

    /**
     * 加密字符串
     *
     * @param str 被加密的字符串。
     * @return 加密后的字符串
     */
    public static String encryptString(String str) {
        // Null and empty strings are returned unchanged, so encrypting and then decoding "" still
        // yields "".
        return !StringUtils.isEmpty(str) ? Encrypters.encode(str) : str;
    }

    /**
     * 解密字符串
     *
     * @param str 被解密的字符串。
     * @return 解密后的字符串
     */
    public static String decodeString(String str) {
        // Mirrors encryptString: only non-empty text is passed to Encrypters.decode.
        return !StringUtils.isEmpty(str) ? Encrypters.decode(str) : str;
    }

    /**
     * 上传图片
     *
     * @param images 图片信息
     * @param taskId 任务id
     * @param isTest 是否测试
     * @return {@link List < String >}
     * @throws Exception 异常
     */
    public static List<String> batchUploadImagesNew(List<ConversionAlgoInfo> images, String taskId, boolean isTest)
            throws Exception {
        // Asks the algorithm service for the task's zip part ids, downloads and unpacks them so
        // each image gets a URL, and returns those ids. A download or upload failure triggers
        // remote cleanup and error 41008; a null or empty id list ends in 41009.
        if (images == null || images.isEmpty()) {
            logger.error("图片为空。。。");
            throw new KDBizException(
                    new ErrorCode(
                            "40002",
                            ResManager.loadKDString("必要参数为空。", CLAZZ_PREFIX + "002", APPID)));
        }
        List<String> zipFileKeys = getZipFileKeys(taskId);
        if (zipFileKeys != null && !zipFileKeys.isEmpty()) {
            try {
                doDownloadAllFiles(images, zipFileKeys, isTest, taskId);
                return zipFileKeys;
            } catch (Exception e) {
                // 清理算法端的压缩文件和临时文件
                deleteZipAndTempFile(zipFileKeys);
                // If deleteZipAndTempFile itself throws, that exception leaves the method instead
                // of this 41008 error.
                throw new KDBizException(
                        new ErrorCode(
                                "41008",
                                ResManager.loadKDString("保存文件失败，请稍后再试，若多次出现，请联系管理员处理。", CLAZZ_PREFIX + "100", APPID)));
            }
        }
        throw new KDBizException(
                new ErrorCode(
                        "41009", ResManager.loadKDString("获取压缩文件或分片文件失败，请稍后重试。", CLAZZ_PREFIX + "001", APPID)));
    }

    /**
     * 获取回调地址
     *
     * @param path 地址
     * @return {@link String} url
     */
    public static String getAccountUrl(final String path) {
        // Adds the current account id as the kdcdc query parameter, through getAccountCookieUrl.
        return getAccountCookieUrl(path, RequestContext.get().getAccountId());
    }

    /**
     * 获取当前系统有账户后缀的地址
     *
     * @param path {@link String} 相对地址
     * @param accountId {@link String} 账套id
     * @return 带账套id参数的地址
     */
    private static String getAccountCookieUrl(String path, String accountId) {
        // An empty accountId falls back to the one in the current RequestContext.
        return getUrlByParams(path, StringUtils.isNotEmpty(accountId) ? accountId : RequestContext.get().getAccountId());
    }

    /**
     * 根据情况 获取对应的参数
     *
     * @param path {@link String} 地址
     * @param accountId {@link String} 账套
     * @return {@link String} url
     */
    private static String getUrlByParams(String path, String accountId) {
        // An existing kdcdc parameter wins. Otherwise the separator depends on whether a query is
        // present: "/f" gives "/f?kdcdc=acc" and "/f?x=1" gives "/f?x=1&kdcdc=acc".
        if (path.contains("kdcdc=")) {
            return path;
        }
        if (path.contains("?")) {
            // 只添加
            return path + "&kdcdc=" + accountId;
        }
        return path + "?kdcdc=" + accountId;
    }

    /**
     * 下载所有文件
     *
     * @param images 图片信息
     * @param zipFileKeys 压缩包对应key值
     * @param isTest 是否为测试
     * @param taskId 任务id
     * @throws Exception 任务执行异常
     */
    private static void doDownloadAllFiles(List<ConversionAlgoInfo> images, List<String> zipFileKeys, boolean isTest, String taskId)
            throws Exception {
        // getLocalZipFileKey downloads every part and returns the task id, which then serves as
        // the LocalTempFileCache key of the zip read by setCosmicFileUrl; cvp_tda_task_image is
        // the entity number in the upload path.
        if (zipFileKeys == null || zipFileKeys.isEmpty()) {
            logger.error("处理文件异常，稍后重试。");
            throw new KDBizException("处理文件异常，稍后重试");
        }
        // The key must be present, since it is the only link from the downloads to the zip read
        // next.
        String localZipFileKey = getLocalZipFileKey(zipFileKeys, taskId);
        if (StringUtils.isEmpty(localZipFileKey)) {
            throw new KDBizException("本地缓存文件异常。");
        }
        setCosmicFileUrl(images, localZipFileKey, "cvp_tda_task_image", isTest);
    }

    /**
     * 设置图片url
     *
     * @param images 图片集合
     * @param zipFileKey {@link String} 压缩文件的key
     * @param entityNumber 实体编码
     * @param isTest 是否测试
     */
    private static void setCosmicFileUrl(
            List<ConversionAlgoInfo> images,
            String zipFileKey,
            String entityNumber,
            boolean isTest) {
        // Each zip entry is copied to its own temp file under a random key, uploaded, and matched
        // to an image by its numeric name. Each per-entry file is removed in the inner finally and
        // the zip in the outer finally, also on failure.
        InputStream inputStream = LocalTempFileCache.getInputStream(zipFileKey);
        if (inputStream == null) {
            logger.info("系统异常，本地临时文件不存在。");
            throw new KDBizException("系统异常，本地临时文件不存在。");
        }
        try (ZipInputStream zipInputStream = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    logger.info("zip中的目录不处理。");
                    continue;
                }
                // 取文件名称
                String name = entry.getName();
                logger.info("文件名称：{}", name);
                if (StringUtils.isEmpty(name)) {
                    logger.error("文件名为空。。。zip解压失败");
                    throw new KDBizException("获取提取结果异常，请联系管理员处理。");
                }
                // UUID text without dashes gives a 32-character hex key, so entries in the same
                // zip never share a temp file.
                String fileKey = UUID.randomUUID().toString().replace("-", "");
                InputStream localFileInputStream = null;
                try {
                    fillInFile(zipInputStream, fileKey);
                    // 文件名称包含后缀，将后缀处理掉
                    String imageId = name.substring(0, name.lastIndexOf('.'));
                    // The entry name without its extension is the image id, so "1024.png" gives
                    // "1024". A name without a dot makes substring throw, which the outer catch
                    // reports as a save failure.
                    localFileInputStream = LocalTempFileCache.getInputStream(fileKey);
                    String fullUrl;
                    // Test runs get a temporary link carrying the CSRF ticket and account; real
                    // runs get a stored path in the image service. Both use the png extension
                    // whatever the entry's own extension is.
                    if (isTest) {
                        fullUrl = getTempUrl(localFileInputStream, imageId);
                    } else {
                        fullUrl =
                                getPermanentUrlByImageService(
                                        localFileInputStream, imageId, "png", entityNumber);
                    }
                    setUrl(images, fullUrl, imageId);
                    zipInputStream.closeEntry();
                } finally {
                    StreamHandleUtils.closeResource(localFileInputStream);
                    LocalTempFileCache.remove(fileKey);
                }
            }
        } catch (Exception e) {
            // Every failure, including a KDBizException raised in the loop, is rewrapped with its
            // message; the formatted text is handed to loadKDString as the default text of
            // IeUitls_1.
            String message =
                    ResManager.loadKDString(
                            String.format("TIE 信息提取保存图片到图片服务失败，错误信息：%s", e.getMessage()),
                            "IeUitls_1",
                            APPID);
            logger.error(message, e);
            throw new KDBizException(message);
        } finally {
            StreamHandleUtils.closeResource(inputStream);
            LocalTempFileCache.remove(zipFileKey);
        }
    }

    /**
     * 获取本地压缩文件key
     *
     * @param zipFileIds 算法端压缩文件id列表
     * @param taskId 任务id
     * @return 本地压缩文件key（即任务id）
     */
    private static String getLocalZipFileKey(List<String> zipFileIds, String taskId) throws Exception {
        // One OcrParam is reused for every part: its value is set, the download runs, then the
        // param and the list are cleared, so each request carries exactly one fileId. Downloads
        // run one after another, and the total time is logged.
        StopWatch sw = new StopWatch();
        logger.info("循环下载文件开始...");
        List<OcrParam> params = new ArrayList<>(2);
        OcrParam ocrParam = new OcrParam();
        ocrParam.setkParam("fileId");
        sw.start();
        for (String algoFileKey : zipFileIds) {
            ocrParam.setValue(algoFileKey);
            params.add(ocrParam);
            OcrHttpClientUtils.httpGetResponseFileAndUploadCosmic("/vrsp/file/download", params, taskId);
            ocrParam.clearObject();
            params.clear();
        }
        sw.stop();
        logger.info("循环下载文件耗时：{}", sw.getTime(TimeUnit.MILLISECONDS));
        return taskId;
    }

    /**
     * 获取备份的 fileKeys
     *
     * @param taskId 任务id
     * @return {@link List < String >}
     * @throws Exception 异常
     */
    private static List<String> getZipFileKeys(String taskId)
            throws Exception {
        // Posts {"taskId": ...} as JSON and returns the data list when errorCode is 0; a null list
        // then makes batchUploadImagesNew throw 41009.
        Map<String, String> paramMap = new HashMap<>(10);
        paramMap.put("taskId", taskId);
        StringEntity paramStr =
                new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        paramStr.setContentEncoding("UTF-8");
        logger.info("开始请求压缩文件分片id");
        long beginTime = System.currentTimeMillis();
        String resultQuery =
                OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/file/queryDivideFileIds", paramStr);
        logger.info(String.format("视觉识别服务-获取压缩文件id,完成,耗时：%s秒", System.currentTimeMillis() - beginTime));
        AlgoResultForTdaOrTie algoResult =
                JSON.parseObject(resultQuery, AlgoResultForTdaOrTie.class);
        int errorCode = algoResult.getErrorCode();
        if (errorCode == 0) {
            return algoResult.getData();
        }
        logger.info(String.format("视觉识别获取文件压缩分片失败，操作请求信息: %s", algoResult.getDescription()));
        throw new KDBizException(new ErrorCode(
                "41009",
                "获取压缩文件分片信息失败"));
    }

    /**
     * 将zip当前条目写入本地临时文件
     *
     * @param zipInputStream zip流
     * @param localFileKey 本地临时文件key
     */
    private static void fillInFile(ZipInputStream zipInputStream, String localFileKey)
            throws IOException {
        // Copies only the current zip entry, because ZipInputStream.read returns -1 at the entry's
        // end; FileOutputStream overwrites any file already behind the key.
        byte[] buf = new byte[8192];
        File file = LocalTempFileCache.getFile(localFileKey);
        try (FileOutputStream out = new FileOutputStream(file)) {
            int len;
            while ((len = zipInputStream.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            out.flush();
        }
    }

    /**
     * 获取临时链接
     *
     * @param inputStream 文件流
     * @param imageId 图片id
     * @return 临时链接
     */
    private static String getTempUrl(InputStream inputStream, String imageId) {
        // Saves the image under "<imageId>.png" with the TIMEOUT lifetime. Unless the URL already
        // holds kd_cs_ticket, it appends the session's CSRF token with '&', then adds the account
        // with getAccountUrl.
        String fullFileName = String.format("%s.%s", imageId, "png");
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fullUrl = tfc.saveAsFullUrl(fullFileName, inputStream, TIMEOUT);
        if (org.apache.commons.lang3.StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return getAccountUrl(fullUrl);
    }

    /**
     * 设置为永久url
     *
     * @param tieImages 图片id
     * @param fullUrl 完整的url
     * @param imageId 图片id
     */
    private static void setUrl(List<ConversionAlgoInfo> tieImages, String fullUrl, String imageId) {
        // Images are matched by parsing the base name as a Long, so "0012" matches id 12 and a
        // non-numeric name throws NumberFormatException. Only the first match gets the URL, and no
        // match is just logged.
        if (tieImages == null || tieImages.isEmpty()) {
            return;
        }
        logger.info("图片地址：{},imageId:{}", fullUrl, imageId);
        logger.info(
                "images:{}", tieImages.stream().map(ConversionAlgoInfo::getImageId).collect(Collectors.toList()));
        List<ConversionAlgoInfo> collect =
                tieImages
                        .stream()
                        .filter(timage -> Long.valueOf(imageId).equals(timage.getImageId()))
                        .collect(Collectors.toList());
        if (!collect.isEmpty()) {
            collect.get(0).setImagePath(fullUrl);
            logger.info("设置图片地址成功。");
        } else {
            logger.info("未找到图片地址。imageId:{}", imageId);
        }
    }

    /**
     * 从算法服务下载图片并保存为临时服务地址
     *
     * @param imageId 图片id
     * @return 临时服务地址
     */
    public static String getPicFromAlgoForCosmicTempUrl(String imageId) throws Exception {
        // Unlike getTempUrl, uses saveAsUrl and adds no CSRF ticket, only the account parameter.
        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("fileId", imageId));
        byte[] bytes =
                OcrHttpClientUtils.httpGetImageUrl("/vrsp/file/download", params);
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
            String fullFileName = String.format("%s.%s", imageId, "png");
            TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
            String fullUrl = tfc.saveAsUrl(fullFileName, inputStream, TIMEOUT);
            return getAccountUrl(fullUrl);
        }
    }

    /**
     * 批量保存图片 到 数据库 到图片库
     *
     * @param tieImages 图片集合
     * @param taskId 任务id
     * @param sourceType 原文件类型
     */
    public static void batchSaveImages(List<ConversionAlgoInfo> tieImages, String taskId, String sourceType) {
        // 保存图片所在地址
        saveToImageDB(tieImages, taskId, sourceType);
    }

    /**
     * 保存图片地址到 图片库
     *
     * @param images 图片集合
     * @param currenTaskId 任务id
     * @param sourceType 原文件类型
     */
    private static void saveToImageDB(List<ConversionAlgoInfo> images, String currenTaskId, String sourceType) {
        // Builds one cvp_tda_task_image row per image with task id, path, size, page and image id,
        // and sets sourcefiletype only when given. All rows are saved in a single call, and an
        // empty list saves nothing.
        List<DynamicObject> imagesList = new ArrayList<>(images.size());
        images.forEach(
                extractImage -> {
                    String imagePath = extractImage.getImagePath();
                    Integer imageWidth = extractImage.getImageWidth();
                    Integer imageHeight = extractImage.getImageHeight();
                    Integer pageNum = extractImage.getPageNum();
                    Long imageId = extractImage.getImageId();
                    DynamicObject image =
                            BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_image");
                    image.set("taskid", currenTaskId);
                    image.set("imagepath", imagePath);
                    image.set("imagewidth", imageWidth);
                    image.set("imageheight", imageHeight);
                    image.set("pagenum", pageNum);
                    image.set("imageid", imageId);
                    if (StringUtils.isNotEmpty(sourceType)) {
                        image.set("sourcefiletype", sourceType);
                    }
                    imagesList.add(image);
                });
        if (!imagesList.isEmpty()) {
            SaveServiceHelper.save(imagesList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 删除zip或者临时文件
     *
     */
    public static void deleteZipAndTempFile(List<String> filePathList)
            throws Exception {
        // zip 或者 文件对应的fileIds
        Map<String, List<String>> paramMap = new HashMap<>(10);
        // Posts {"fileIdList": [...]} to the delete endpoint; a non-zero errorCode is only logged,
        // so a failed cleanup does not raise.
        paramMap.put("fileIdList", filePathList);
        StringEntity paramStr =
                new StringEntity(JSON.toJSONString(paramMap), ContentType.APPLICATION_JSON);
        logger.info("开始请求清理算法调度压缩文件和临时文件");
        String resultQuery =
                OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/file/deleteTempFiles", paramStr);
        logger.info("结束清理。");
        AlgoResultForDeleteZipTempFileVO result = JSON.parseObject(resultQuery, AlgoResultForDeleteZipTempFileVO.class);
        if (0 == result.getErrorCode()) {
            logger.info("清理压缩文件与临时文件正常...");
        } else {
            logger.error("清理文件异常");
        }
    }

    /**
     * 取消任务。
     *
     * @param taskId 任务id
     * @param licenseCountEnum 任务计数服务枚举
     * @param sourceTypeEnum 任务来源枚举
     * @return 取消任务结果
     */
    public static TdaCancelTaskResultVO cancelTask(String taskId, LicenseCountServiceNameEnum licenseCountEnum, SourceTypeEnum sourceTypeEnum) {
        // A null result counts as a failed cancel. An unsuccessful cancel maps its code to a
        // specific message, and only a successful one goes on to charge used pages.
        TdaCancelTaskResultVO resultVO = doCancelTask(taskId);
        if (resultVO == null) {
            throw new KDBizException(
                    ResManager.loadKDString(
                            "取消任务失败。",
                            "TdaUtils_020",
                            "ai-cvp-common"));
        }
        if (!resultVO.getCancelResult()) {
            int code = resultVO.getCode();
            String alertMsg;
            // Known codes tell why cancelling was refused: the task already finished, was already
            // cancelled, or had failed; any other code gets a generic message.
            switch (code) {
                case OcrCommon.ResCode.DOC_DIF_COMPLETE_CANCEL_ERROR:
                    alertMsg =
                            ResManager.loadKDString(
                                    "文档已完成识别或提取，无法取消任务。结果正在同步中，请耐心等待。",
                                    "TdaUtils_003",
                                    "ai-cvp-common");
                    break;
                case OcrCommon.ResCode.DOC_DIF_CANCELED_ERROR:
                    alertMsg =
                            ResManager.loadKDString(
                                    "取消任务失败，已取消的任务无法再次取消。",
                                    "TdaUtils_004",
                                    "ai-cvp-common");
                    break;
                case OcrCommon.ResCode.DOC_DIF_FAILED_CANCEL_ERROR:
                    alertMsg =
                            ResManager.loadKDString(
                                    "取消任务失败，异常的任务无法取消。",
                                    "TdaUtils_005",
                                    "ai-cvp-common");
                    break;
                default:
                    alertMsg =
                            ResManager.loadKDString(
                                    "不可预料的异常结果，请联系管理员处理。",
                                    "TdaUtils_006",
                                    "ai-cvp-common");
                    break;
            }
            throw new KDBizException(alertMsg);
        }
        // 取消成功的任务，需要根据业务结果进行增加使用过的调用次数。
        ensureCallPages(resultVO, taskId, licenseCountEnum, sourceTypeEnum);
        return resultVO;
    }

    /**
     * 按已使用页数核销调用次数。
     *
     * @param resultVO 算法服务结果
     * @param taskId 任务id
     * @param licenseCountEnum cvp计数服务枚举
     * @param sourceTypeEnum cvp 任务来源枚举
     */
    private static void ensureCallPages(TdaCancelTaskResultVO resultVO, String taskId, LicenseCountServiceNameEnum licenseCountEnum, SourceTypeEnum sourceTypeEnum) {
        // Pages the service reports as used are still charged through LicenseUtils after a
        // successful cancel. A count of 0 charges nothing, and the charge result is only logged.
        boolean result = resultVO.getCancelResult();
        int usedCount = resultVO.getUsedNum();
        if (result && usedCount > 0) {
            boolean ensureResult = LicenseUtils.ensurePracticalCallNumByTaskIdAndPageNum(taskId, usedCount, licenseCountEnum.getName(), sourceTypeEnum);
            logger.info("取消任务成功,任务id:{},核销结果：{}", taskId, ensureResult);
        }
    }

    /**
     * 取消任务
     *
     * @param taskId 任务id
     * @return 算法服务返回
     */
    public static TdaCancelTaskResultVO doCancelTask(final String taskId) {
        // Takes the trace id and user id from the current RequestContext and delegates.
        String traceId = RequestContext.get().getTraceId();
        long currUserId = RequestContext.get().getCurrUserId();
        return doCancelTask(taskId, traceId, currUserId);
    }

    /**
     * 取消任务
     *
     * @param taskId     任务id
     * @param traceId    请求追踪id
     * @param userId     用户id
     * @return 取消结果
     */
    public static TdaCancelTaskResultVO doCancelTask(final String taskId, String traceId, long userId) {
        // Capacity 1 is only an initial size; the list holds both taskId and userId.
        List<OcrParam> params = new ArrayList<>(1);
        params.add(new OcrParam("taskId", taskId));
        params.add(new OcrParam("userId", userId));
        logger.info("请求取消任务, taskId:{},userId:{},traceId:{}", taskId, userId, traceId);
        String resultQuery;
        try {
            // Any transport failure becomes the generic ERROR code with a request-failed message.
            resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/cancelTask", params);
        } catch (Exception e) {
            throw new KDBizException(
                    new ErrorCode(
                            String.valueOf(OcrCommon.ResCode.ERROR),
                            ResManager.loadKDString(
                                    "请求失败，请联系管理员处理。",
                                    "TdaUtils_021",
                                    "ai-cvp-common")));
        }
        logger.info("取消结果, result:{},traceId:{}", resultQuery, traceId);
        String description =
                ResManager.loadKDString("取消任务失败，请稍后再试。", "TdaUtils_012", "ai-cvp-common");
        // 系统异常。
        int errorCode = OcrCommon.ResCode.ERROR;
        // There are three outcomes. Code 0 with data returns the parsed VO. A non-zero code throws
        // TDA_CANCEL_TASK_ERROR with the service's description when it has one. An empty reply, or
        // code 0 without data, falls through to the ERROR code with the default text.
        if (!StringUtils.isEmpty(resultQuery)) {
            AlgoResultData resultData = JSON.parseObject(resultQuery, AlgoResultData.class);
            if (0 == resultData.getErrorCode()) {
                if (resultData.getData() != null) {
                    logger.info("取消返回结果:{}", JSON.toJSONString(resultData.getData()));
                    return JSON.parseObject(resultData.getData().toString(), TdaCancelTaskResultVO.class);
                }
            } else {
                // 接口返回失败，使用接口返回的描述
                logger.info("取消任务接口返回code:{}", resultData.getErrorCode());
                errorCode = OcrCommon.ResCode.TDA_CANCEL_TASK_ERROR;
                String apiResDescription = resultData.getDescription();
                description =
                        StringUtils.isEmpty(apiResDescription) ? description : apiResDescription;
            }
        }
        throw new KDBizException(new ErrorCode(String.valueOf(errorCode), description));
    }


    /**
     * 获取需要修改的文档处理分布信息
     *
     * @param fileIn word文件流
     * @return 需要修改的段落排序位置
     */
    public static List<ParagraphLayouts> getParagrapLayout(InputStream fileIn) throws IOException {
        // Walks body elements in document order while keeping separate cursors into getParagraphs
        // and getTables, so it relies on both lists following the body order. Each element yields
        // at most one layout, and null results are skipped.
        List<ParagraphLayouts> layouts = new ArrayList<>();
        int docIndex = 0;
        int pIndex = 0;
        int tableIndex = 0;
        try (OPCPackage opcPackage = OPCPackage.open(fileIn);
             XWPFDocument xwpfDocument = new XWPFDocument(opcPackage)) {
            List<XWPFTable> tables = xwpfDocument.getTables();
            List<XWPFParagraph> paragraphs = xwpfDocument.getParagraphs();
            List<IBodyElement> bodyElements = xwpfDocument.getBodyElements();
            for (; docIndex < bodyElements.size(); docIndex++) {
                IBodyElement iBodyElement = bodyElements.get(docIndex);
                if (iBodyElement.getElementType() == BodyElementType.PARAGRAPH) {
                    XWPFParagraph paragraph = paragraphs.get(pIndex);
                    ParagraphLayouts paragraphLayouts = handlerParagraph(paragraph);
                    if (paragraphLayouts != null) {
                        layouts.add(paragraphLayouts);
                    }
                    pIndex++;
                } else if (iBodyElement.getElementType() == BodyElementType.TABLE) {
                    // 解析表格
                    List<XWPFTableRow> rows = tables.get(tableIndex).getRows();
                    tableIndex++;
                    ParagraphLayouts tableLayouts = handleTable(rows);
                    if (tableLayouts != null) {
                        layouts.add(tableLayouts);
                    }
                } else if (iBodyElement.getElementType() == BodyElementType.CONTENTCONTROL) {
                    // 解析内容控件中的内容
                    if (iBodyElement instanceof XWPFSDT) {
                        ParagraphLayouts lockedLayouts = handleLocked((XWPFSDT) iBodyElement);
                        if (lockedLayouts != null) {
                            layouts.add(lockedLayouts);
                        }
                    }
                }
            }
        } catch (InvalidFormatException e) {
            // InvalidFormatException from opening the package is rethrown as IOException so
            // callers handle one checked type; the input stream is closed in finally either way.
            logger.error("打开docx文档异常，请联系管理员处理", e);
            throw new IOException(e.toString(), e);
        } finally {
            StreamHandleUtils.closeResource(fileIn);
        }
        return layouts;
    }

    /**
     * XWPFSDTContent keeps its body elements in a private field, so reflection reads
     * "bodyElements". The first paragraph or nested control decides the result, recursing through
     * nested controls; other content, or a failed access, yields null.
     */
    private static ParagraphLayouts handleLocked(XWPFSDT xwpfsdt) {
        ISDTContent content = xwpfsdt.getContent();
        if (content instanceof XWPFSDTContent) {
            XWPFSDTContent xwpfsdtContent = (XWPFSDTContent) content;
            try {
                // 通过反射读取内容控件内部的元素列表
                Class<? extends XWPFSDTContent> aClass = xwpfsdtContent.getClass();
                Field field = FieldUtils.getField(aClass, "bodyElements", true);
                Object o = field.get(xwpfsdtContent);
                if (o instanceof List) {
                    List<ISDTContents> bodyElements = (List<ISDTContents>) o;
                    for (ISDTContents isdtContents : bodyElements) {
                        // 获取可修改内容
                        if (isdtContents instanceof XWPFParagraph) {
                            return handlerParagraph((XWPFParagraph) isdtContents);
                        } else if (isdtContents instanceof XWPFSDT) {
                            return handleLocked((XWPFSDT) isdtContents);
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                logger.error("反射获取word结构失败。", e);
            }
        }
        return null;
    }


    /**
     * 处理文档处理结果中的表格结果
     *
     * @param rows 表格行列表
     * @return 文档处理结果
     */
    private static ParagraphLayouts handleTable(List<XWPFTableRow> rows) {
        // Produces one layout for the whole table: one text per row made of cleaned cell texts,
        // the total length, and one position pair [0, total - 1]. Rows with cells "ab", "c" and
        // "de" give texts "abc" and "de", length 5 and position [[0, 4]].
        ParagraphLayouts paragraphLayouts = new ParagraphLayouts();
        // Bracket and underline lists stay empty for tables, since cell text is not scanned for
        // them.
        paragraphLayouts.setBracket_position(new ArrayList<>());
        paragraphLayouts.setUnderline_position(new ArrayList<>());
        // 获取表格文字信息
        List<String> tableTexts = new ArrayList<>(10);
        List<List<Integer>> tableSites = new ArrayList<>();
        // 用于记录文字长度。
        int length = 0;
        // 用于表格段落位置
        int site = 0;
        // 用于计算表格总长度
        List<Integer> s = new ArrayList<>();
        s.add(0);
        for (int i = 0; i < rows.size(); i++) {
            List<XWPFTableCell> tableCells = rows.get(i).getTableCells();
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < tableCells.size(); j++) {
                String cellText = tableCells.get(j).getText();
                cellText = rebuildString(cellText);
                int cellTextLen = cellText.length();
                sb.append(cellText);
                site += cellTextLen;
                length += cellTextLen;
            }
            tableTexts.add(sb.toString());
        }
        // An empty table leaves site at 0, so its pair becomes [0, -1].
        s.add(site - 1);
        tableSites.add(s);
        paragraphLayouts.setLength(length);
        paragraphLayouts.setTable_position(tableSites);
        paragraphLayouts.setTexts(tableTexts);
        return paragraphLayouts;
    }


    /**
     * 获取段落处理结果
     *
     * @param paragraph 单个文档段落
     * @return 段落处理结果
     */
    private static ParagraphLayouts handlerParagraph(XWPFParagraph paragraph) {
        // Joins the cleaned run texts and returns null when nothing is left, so blank paragraphs
        // add no layout. Otherwise it reports the text, its length, underline spans from
        // generateData and 【...】 spans from getBracketSiteByTotalTxt, all as inclusive offsets
        // into the joined text.
        ParagraphLayouts paragraphLayouts = new ParagraphLayouts();
        paragraphLayouts.setTable_position(new ArrayList<>());
        // 获取需要的段落中的信息
        List<String> texts = new ArrayList<>();
        // 处理下划线
        List<List<Integer>> underlineList = new ArrayList<>();
        // 括弧位置，前端渲染高亮时需要用到
        List<List<Integer>> bracketList = new ArrayList<>();
        List<IRunElement> runs = paragraph.getIRuns();
        if (runs.isEmpty()) {
            return null;
        }
        Map<String, Object> map = generateData(runs);
        if (map == null || map.isEmpty()) {
            return null;
        }
        // 可能为空。
        List<List<Integer>> uList = (List<List<Integer>>) map.get("underlineList");
        String str = (String) map.get("str");
        // 构建下划线
        if (uList != null && !uList.isEmpty()) {
            underlineList.addAll(uList);
        }
        if (StringUtils.isNotEmpty(str)) {
            int length = str.length();
            texts.add(str);
            // 构建括号
            List<List<Integer>> brackets = getBracketSiteByTotalTxt(str);
            if (!brackets.isEmpty()) {
                bracketList.addAll(brackets);
            }
            // 构建paragraphLayouts
            paragraphLayouts.setTexts(texts);
            paragraphLayouts.setLength(length);
            paragraphLayouts.setUnderline_position(underlineList);
            paragraphLayouts.setBracket_position(bracketList);
            return paragraphLayouts;
        } else {
            return null;
        }
    }

    /**
     * 获取测试页面参数
     *
     * @param pkValue 提取方案主键
     * @return 表单显示参数
     */
    public static FormShowParameter getTestShowParameter(long pkValue) {
        // Opens the extraction form modally for a test run of plan pkValue with an empty bill id
        // and copies the plan's businessconfig; a missing plan throws before anything is shown.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("ie_plan_id", pkValue);
        showParameter.setCustomParam("ie_operate_type", "ie_test_task");
        // 单据id
        showParameter.setCustomParam("billid", "");
        DynamicObject mouldObj = BusinessDataServiceHelper.loadSingle(pkValue, "cvp_ie_mouldplan");
        if (mouldObj == null) {
            throw new KDBizException("数据不存在，请稍后再试。");
        }
        showParameter.setCustomParam("businessconfig", mouldObj.getString("businessconfig"));
        return showParameter;
    }

    /**
     * 生成段落中文字和下划线数据
     *
     * @param runs {@link List<IRunElement>} 多个文字数据
     * @return 拼接后的文字及下划线位置
     */
    private static Map<String, Object> generateData(List<IRunElement> runs) {
        // 由于需要计算下划线的范围，所以直接遍历拼接原始字符串
        // 用于记录文字长度。
        int site = 0;
        // Offsets count characters of the cleaned, joined text, not of the raw runs: a plain run
        // "a b" and a single-underlined run "cd" join to "abcd" and give underline [[2, 3]].
        Map<String, Object> map = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        List<List<Integer>> underlineList = new ArrayList<>();
        for (IRunElement run : runs) {
            // 计算下划线长度
            int value = -1;
            String text = "";
            if (run instanceof XWPFRun) {
                // getText(0) returns only the run's first text element; content-control runs keep
                // value -1, so they are never marked as underlined.
                text = ((XWPFRun) run).getText(0);
                value = ((XWPFRun) run).getUnderline().getValue();
            } else if (run instanceof XWPFSDT) {
                ISDTContent content = ((XWPFSDT) run).getContent();
                text = content.getText();
            }
            if (text == null || "".equals(text) || "null".equals(text)) {
                continue;
            }
            text = rebuildString(text);
            if (text == null || "".equals(text) || "null".equals(text)) {
                continue;
            }
            sb.append(text);
            // 当前文字长度
            int lineLen = text.length();
            List<Integer> underlineSiteList = new ArrayList<>();
            // Only the single underline style counts; double, dotted or other styles add no span.
            if (value == UnderlinePatterns.SINGLE.getValue()) { // 单下划线
                underlineSiteList.add(site);
                underlineSiteList.add(site + lineLen - 1);
            }
            if (!underlineSiteList.isEmpty()) {
                underlineList.add(underlineSiteList);
            }
            site += lineLen;
        }
        // With no text at all the map stays empty, which handlerParagraph treats as no layout.
        if (StringUtils.isNotEmpty(sb.toString())) {
            map.put("str", sb.toString());
            // 可能为空。
            map.put("underlineList", underlineList);
        }
        return map;
    }

    /**
     * 修改当前段落的文字
     *
     * @param text 当前段落的文字
     * @return 修改后段落的文字
     */
    private static String rebuildString(String text) {
        // 删除空格、字面量"\n"和全角空格
        text = text.trim();
        // Removes every ASCII space, not only those at the ends, plus the two-character sequence
        // backslash-n and ideographic spaces (char 12288, U+3000): "x y" becomes "xy". trim also
        // strips control characters such as real line breaks, but only at the ends.
        text = text.replace(" ", "");
        text = text.replace("\\n", "");
        char space = 12288;
        text = text.replace(space + "", "");
        return text;
    }

    /**
     * 按照正则获取括弧的位置
     *
     * @param text text信息
     * @return 括弧位置信息数组
     */
    private static List<List<Integer>> getBracketSiteByTotalTxt(String text) {
        // Finds each 【...】 span that holds no other bracket and records inclusive start and end
        // offsets, so "a【x】b【】" gives [[1, 3], [5, 6]]. indexOf from the end of the previous match
        // finds each match again at the same place the matcher found it.
        List<List<Integer>> lists = new ArrayList<>();
        String regex = "【[^【】]*】";
        Pattern compile = Pattern.compile(regex);
        Matcher matcher = compile.matcher(text);
        // 找出起始和结束位置。
        String result = "";
        int s = 0;
        while (matcher.find()) {
            List<Integer> sites = new ArrayList<>();
            result = matcher.group();

            int i = text.indexOf(result, s);
            if (i != -1) {
                sites.add(i);
                sites.add(i + result.length() - 1);
                // 存放结果
                lists.add(sites);
            }
            // 向后移动
            s = i + result.length();
        }
        return lists;
    }

    /**
     * 抽取公共的，设置参数。
     *
     * @return FormShowParameter对象
     */
    private static FormShowParameter getFormShowParameter() {
        // Shared base for test parameters: the cvp_ie_info form shown modally at 90% width and
        // height; callers add their own custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        showParameter.setFormId("cvp_ie_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

    /**
     * 构建通用字段param
     *
     * @return 通用字段param
     */
    public static String buildCommonParams(List<DynamicObject> llmCommonFieldsList) {
        // Appends one format template per field and collects the arguments in the same order, then
        // formats once. Field 1 named amount of type text with description total gives
        // "字段1名称：{amount}。字段1类型：{text}、字段1描述与提取要求：{total}、" and a newline. Values go in as
        // arguments, so a '%' in a name prints as is.
        String comMustInput = "字段%s名称：{%s}。字段%s类型：{%s}、";
        String comOptInputDesc = "字段%s描述与提取要求：{%s}、";
        String comOptInputOutput = "字段%s输出结果要求：{%s}、";
        StringBuilder sb = new StringBuilder();
        List<Object> param = new ArrayList<>();
        for (int i = 0; i < llmCommonFieldsList.size(); i++) {
            DynamicObject obj = llmCommonFieldsList.get(i);
            sb.append(comMustInput);
            // 获取字段名称
            String llmextractfield = obj.getString("llmextractfield");
            String typeNameByType = obj.getDynamicObject("llmfieldtype").getString("name");
            // 字段名称
            param.add(i + 1);
            param.add(llmextractfield);
            // 字段类型
            param.add(i + 1);
            param.add(typeNameByType);
            // 描述和输出结果要求
            String llmexdescription = obj.getString("llmexdescription");
            String llmoutput = obj.getString("llmoutput");
            if (StringUtils.isNotEmpty(llmexdescription)
                    && StringUtils.isNotEmpty(llmexdescription.trim())) {
                sb.append(comOptInputDesc);
                param.add(i + 1);
                param.add(llmexdescription);
            }
            if (StringUtils.isNotEmpty(llmoutput) && StringUtils.isNotEmpty(llmoutput.trim())) {
                sb.append(comOptInputOutput);
                param.add(i + 1);
                param.add(llmoutput);
            }
            sb.append("\n");
        }
        return String.format(sb.toString(), param.toArray());
    }

    /**
     * 构建请求参数
     *
     * @param prompt 提示词
     * @return 请求参数
     */
    public static Map<String, Object> buildReqParam4KiMi(String prompt) {
        // Builds a streaming chat request with a fixed model id and the prompt as the only
        // message, in the system role; a null prompt is rejected, while an empty one is accepted.
        if (prompt == null) {
            throw new KDBizException("必要参数为空，请核实后再试。");
        }
        Map<String, Object> map = new HashMap<>(10);
        // 模型服务名称
        map.put("model", "moonshot-v1-32k");
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, String> userMap = new HashMap<>(10);
        userMap.put("content", prompt);
        userMap.put("role", "system");
        list.add(userMap);
        map.put("messages", list);
        map.put("stream", true);
        return map;
    }


    /**
     * 构建默认开启流式返回参数
     *
     * @param prompt 提示词
     * @return 请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt) {
        // Shorthand that turns streaming on.
        return buildReqParam(prompt, true);
    }


    /**
     * 构建请求参数
     *
     * @param prompt 提示词
     * @param streamResponse 是否流式回调
     * @return 请求参数
     */
    public static Map<String, Object> buildReqParam(String prompt, boolean streamResponse) {
        // Messages go in order: a fixed system instruction, then the prompt as the user message;
        // no model key is set here.
        if (prompt == null) {
            throw new KDBizException("必要参数为空，请核实后再试。");
        }
        // 构建参数
        Map<String, Object> map = new HashMap<>(10);
        map.put("stream", streamResponse);
        List<Map<String, String>> maps = new ArrayList<>(2);
        Map<String, String> systemMap = new HashMap<>(2);
        systemMap.put("role", "system");
        systemMap.put("content", "You are a helpful assistant.");
        maps.add(systemMap);
        Map<String, String> userMap = new HashMap<>(10);
        //  用户选择
        userMap.put("role", "user");
        userMap.put("content", prompt);
        maps.add(userMap);
        map.put("messages", maps);
        return map;
    }

    /**
     * 构建请求回调参数
     *
     * @return 请求回调参数
     */
    public static Map<String, String> buildCallBackParam() {
        // String-valued settings that ask for streaming at priority 1 and name the cloud, app,
        // service and method to notify, here OcrService.llmStreamResponseHandler under ai and cvp;
        // createLLMTask sends this map as the first call argument.
        Map<String, String> map = new HashMap<>(10);
        map.put("priority", "1");
        map.put("stream", "true");
        map.put("notify_ms_cloudid", "ai");
        map.put("notify_ms_appid", "cvp");
        map.put("notify_ms_service_name", "OcrService");
        map.put("notify_ms_method_name", "llmStreamResponseHandler");
        return map;
    }

    /**
     * 构建分类使用大模型回调参数
     *
     * @param retWithStream 流式回调
     * @return 请求回调参数
     */
    public static Map<String, String> buildCallCBackParamForClassify(boolean retWithStream) {
        // Same shape as buildCallBackParam, but streaming follows retWithStream and results go to
        // OcrClassifierService.llmResponseHandlerForCls.
        Map<String, String> map = new HashMap<>();
        map.put("priority", "1");
        map.put("stream", String.valueOf(retWithStream));
        map.put("notify_ms_cloudid", "ai");
        map.put("notify_ms_appid", "cvp");
        map.put("notify_ms_service_name", "OcrClassifierService");
        map.put("notify_ms_method_name", "llmResponseHandlerForCls");
        return map;
    }

    /**
     * 构造MarkDowTxt
     *
     * @param layout 文档段落
     * @return MarkDown文本
     */
    public static String buildMarkDownText(DocTotalRecLayoutDataVO layout) {
        // A null layout gives ""; figures go through buildFigureInfo, and every other layout
        // becomes its text plus a newline.
        String markdownStr = "";

        if (layout != null) {
            if (OcrLayoutTypeEnum.FIGURE.getType().equals(layout.getLayoutType())) {
                markdownStr = buildFigureInfo(layout);
            } else {
                markdownStr = layout.getText().concat("\n");
            }
        }
        return markdownStr;
    }

    /**
     * 构造MarkDown表格
     *
     * @param layout 文档段落
     * @return MarkDown表格
     */
    public static String buildMarkDownTab(boolean isBegin, DocTotalRecLayoutDataVO layout) {
        // Renders the table as a Markdown pipe table with row 1 as the header. Cells are addressed
        // 1-based, a merged cell repeats its text in every slot, missing slots are empty, and '|'
        // in text becomes '、' so it cannot split a column.
        StringBuilder sb = new StringBuilder();
        // 判断段落是否为第一段
        if (!isBegin) {
            sb.append("\n");
        }
        layout.getPageNum();
        layout.getContinued();
        // 段落表格具体内容
        PicAndPdfTableVO table = layout.getTable();
        List<PicAndPdfCellVO> cells = table.getCells();
        int colNumber = table.getColNumber();
        int rowNumber = table.getRowNumber();
        Map<IeCellEntity, String> cellEntityMap = new HashMap<>(10);
        // Later cells overwrite earlier ones in overlapping slots; the lookups below use freshly
        // built keys, so they find stored text only if IeCellEntity equality is by row and column.
        for (PicAndPdfCellVO cell : cells) {
            int startRow = cell.getStartRow();
            int endRow = cell.getEndRow();
            int startCol = cell.getStartCol();
            int endCol = cell.getEndCol();
            String text = cell.getCombinedText();
            cellEntityMap.putAll(createCellsByCell(startRow, endRow, startCol, endCol, text));
        }
        // 输出表格内容 第一行为表头
        for (int j = 0; j < rowNumber; j++) {
            for (int i = 0; i < colNumber; i++) {
                IeCellEntity ieCellEntity = new IeCellEntity();
                ieCellEntity.setCellRow(j + 1);
                ieCellEntity.setCellCol(i + 1);
                if (!cellEntityMap.containsKey(ieCellEntity)) {
                    cellEntityMap.put(ieCellEntity, "");
                }
                String text = cellEntityMap.get(ieCellEntity);
                if (StringUtils.isNotEmpty(text) && text.contains("|")) {
                    text = text.replace("|", "、");
                }
                // For 2 columns with a merged header "H" and a second row "a" and "", the lines
                // are "| H| H | ", "| ---| --- | " and "| a|  | ", each ending in a newline, with
                // one extra blank line at the end.
                sb.append("| ").append(text);
            }
            sb.append(" | ").append("\n");
            // The separator row follows the first row only, with one --- per column.
            if (j == 0) {
                for (int k = 0; k < colNumber; k++) {
                    sb.append("| ").append("---");
                }
                sb.append(" | ").append("\n");
            }
        }
        sb.append("\n");
        return sb.toString();
    }

    /**
     * 将合并单元格展开为每个单元格位置对应的文字
     *
     * @param startRow 起始行
     * @param endRow 结束行
     * @param startCol 起始列
     * @param endCol 结束列
     * @param text 单元格文字
     * @return 单元格位置与文字的映射
     */
    private static Map<IeCellEntity, String> createCellsByCell(
            int startRow, int endRow, int startCol, int endCol, String text) {
        // Expands an inclusive rectangle: rows 2 to 3 and columns 1 to 2 give four keys, (2,1),
        // (2,2), (3,1) and (3,2), all with the same text; an end before its start gives an empty
        // map.
        int deltRow = endRow - startRow;
        int deltCol = endCol - startCol;
        Map<IeCellEntity, String> map = new HashMap<>(10);
        for (int i = startRow; i < startRow + deltRow + 1; i++) {
            for (int j = startCol; j < startCol + deltCol + 1; j++) {
                IeCellEntity ieCellEntity = new IeCellEntity();
                ieCellEntity.setCellRow(i);
                ieCellEntity.setCellCol(j);
                map.put(ieCellEntity, text);
            }
        }
        return map;
    }

    /**
     * 执行请求大模型前准备 提取方案的字段参数
     *
     * @param planObj 参数对象
     * @return 返回方案的参数与输出结果要求
     */
    public static String getFieldParam(DynamicObject planObj) {
        // Fields without llmtabname are formatted first by buildCommonParams; the rest are grouped
        // by tab name and formatted by buildTabParams, each block followed by a blank line. A plan
        // with no entries gives "".
        StringBuilder sb = new StringBuilder();
        // 获取提取设置
        DynamicObjectCollection llmObjCol = planObj.getDynamicObjectCollection("llmentryentity");
        if (llmObjCol != null && !llmObjCol.isEmpty()) {
            // 判断通用字段
            List<DynamicObject> llmCommonFieldsList =
                    llmObjCol.stream()
                            .filter(obj -> StringUtils.isEmpty(obj.getString("llmtabname")))
                            .collect(Collectors.toList());
            if (!llmCommonFieldsList.isEmpty()) {
                sb.append(buildCommonParams(llmCommonFieldsList)).append("\n");
            }

            // A tab name appears once per field, so a repeated name rebuilds the same group; the
            // map keeps one entry per tab, in HashMap order rather than entry order.
            List<String> tabNameList =
                    llmObjCol.stream()
                            .filter(obj -> StringUtils.isNotEmpty(obj.getString("llmtabname")))
                            .map(obj -> obj.getString("llmtabname"))
                            .collect(Collectors.toList());
            Map<String, List<DynamicObject>> tabFieldMap = new HashMap<>(tabNameList.size());
            for (String tabName : tabNameList) {
                List<DynamicObject> tabList =
                        llmObjCol.stream()
                                .filter(
                                        obj ->
                                                StringUtils.isNotEmpty(obj.getString("llmtabname"))
                                                        && obj.getString("llmtabname").equals(tabName))
                                .collect(Collectors.toList());
                tabFieldMap.put(tabName, tabList);
            }
            if (!tabFieldMap.isEmpty()) {
                sb.append(buildTabParams(tabFieldMap)).append("\n");
            }
        }
        return sb.toString();
    }

    /**
     * 构建表格字段param
     *
     * @param tabFieldMap 表格名称与字段列表
     * @return String
     */
    private static String buildTabParams(Map<String, List<DynamicObject>> tabFieldMap) {

        // Same scheme as buildCommonParams, but every template starts with the tab name, numbering
        // restarts at 1 in each tab, and the type part has no number: tab "T", field 1 "qty" of
        // type "int" gives "T-字段1名称：{qty}。字段类型：{int}、".
        String tabMustInput = "%s-字段%s名称：{%s}。字段类型：{%s}、";
        String tabOptInputDesc = "%s-字段%s描述与提取要求：{%s}、";
        String tabOptInputOutput = "%s-字段%s输出结果要求：{%s}、";
        StringBuilder sb = new StringBuilder();
        List<Object> param = new ArrayList<>();
        for (Map.Entry<String, List<DynamicObject>> entry : tabFieldMap.entrySet()) {
            List<DynamicObject> fieldsList = entry.getValue();
            String tabName = entry.getKey();
            for (int i = 0; i < fieldsList.size(); i++) {
                DynamicObject obj = fieldsList.get(i);
                sb.append(tabMustInput);
                // 获取字段名称
                String llmextractfield = obj.getString("llmextractfield");
                String typeNameByType = obj.getDynamicObject("llmfieldtype").getString("name");
                // 表格页签名称
                param.add(tabName);
                // 字段名称
                param.add(i + 1);
                param.add(llmextractfield);
                // 字段类型
                param.add(typeNameByType);
                // 描述和输出结果要求
                String llmexdescription = obj.getString("llmexdescription");
                String llmoutput = obj.getString("llmoutput");
                if (StringUtils.isNotEmpty(llmexdescription)
                        && StringUtils.isNotEmpty(llmexdescription.trim())) {
                    sb.append(tabOptInputDesc);
                    param.add(tabName);
                    param.add(i + 1);
                    param.add(llmexdescription);
                }
                if (StringUtils.isNotEmpty(llmoutput) && StringUtils.isNotEmpty(llmoutput.trim())) {
                    sb.append(tabOptInputOutput);
                    param.add(tabName);
                    param.add(i + 1);
                    param.add(llmoutput);
                }
                sb.append("\n");
            }
        }
        return String.format(sb.toString(), param.toArray());
    }

    /**
     * 创建大模型任务
     *
     * @param varParams {@link Map<String, String>} 替换参数
     * @return {@link String} 返回taskId
     */
    public static String createLLMTask(Map<String, String> varParams) {
        // Fills the built-in prompt template with the document description, field parameters and
        // document text, in that order, and picks a model service by length. It then dispatches an
        // async call whose arguments are the callback map, the service number and the request
        // JSON; errorCode "0" returns the task id from "id".
        if (varParams != null && !varParams.isEmpty()) {
            String docWord = varParams.get("docWord");
            String fieldParam = varParams.get("fieldParam");
            String docDescription = varParams.get("docDescription");
            Map<String, String> modelMap = getLLMModelAndPrompt("\u4f60\u7684\u4efb\u52a1\u662f\u4ece\u7ed9\u5b9a\u7684\u62c6\u5206\u597d\u7684\u6587\u6863\u7247\u6bb5\u4e2d\u63d0\u53d6\u548c\u603b\u7ed3\u4fe1\u606f\u3002\u8fd9\u4e2a\u6587\u6863\u63cf\u8ff0\u7684\u5185\u5bb9\u662f\uff1a%s\u3002\u8bf7\u5e2e\u6211\u4ece\u7247\u6bb5\u4e2d\u63d0\u53d6\u5982\u4e0b\u51e0\u4e2a\u975e\u8868\u683c\u5b57\u6bb5\u548c\u8868\u683c\u5b57\u6bb5\uff0c\u8868\u683c\u5b57\u6bb5\u4ee5\u683c\u5f0f\u5316\u8868\u683c\u7684\u5f62\u5f0f\u7684json\u8f93\u51fa\uff08\u6309\u7167\u4e0b\u65b9\u8f93\u51fa\u793a\u4f8b\u4e2d\u7684\u793a\u4f8b\u8f93\u51fa\uff09\uff0c\u9700\u6ce8\u610f\u8868\u683c\u5b57\u6bb5\u7684key\u548cvalue\u4e5f\u662f\u6309\u7167\u4e00\u4e00\u5bf9\u5e94\u7684\u6837\u5f0f\u8f93\u51fa\uff0c\u975e\u8868\u683c\u5b57\u6bb5\u4ee5\u6807\u51c6json\u5f62\u5f0f\u8f93\u51fa\u3002\u5b57\u6bb5\u7684\u8981\u6c42\u3001\u7c7b\u578b\u3001\u63cf\u8ff0\u3001\u548c\u8f93\u51fa\u7ed3\u679c\u7684\u8981\u6c42\u5982\u4e0b\uff1a\n%s\n\u8f93\u51fa\u8981\u6c42\uff1a\n1.\u7528\u6807\u51c6\u7684json\u8f93\u51fa\n2.json\u91cc\u7684\u975e\u8868\u683c\u5b57\u6bb5\u4e2d\u7684key\u4e3a\uff1a{\u5b57\u6bb51\u540d\u79f0}\u3001{\u5b57\u6bb52\u540d\u79f0}\u3001{\u5b57\u6bb5n\u540d\u79f0}\n3.json\u91cc\u8868\u683c1\u5b57\u6bb5\u4e2d\u7684key\u5206\u522b\u4e3a\u4e0a\u65b9{\u8868\u683c1-\u5b57\u6bb51\u540d\u79f0}\u3001{\u8868\u683c1-\u5b57\u6bb52\u540d\u79f0}....{\u8868\u683c1-\u5b57\u6bb5n\u540d\u79f0}\uff0c\u8868\u683c2\u5b57\u6bb5\u4e2d\u7684key\u5206\u522b\u4e3a\u4e0a\u65b9{\u8868\u683c2-\u5b57\u6bb51\u540d\u79f0}\u3001{\u8868\u683c2-\u5b57\u6bb52\u540d\u79f0}....{\u8868\u683c2-\u5b57\u6bb5n\u540d\u79f0}\uff0c\u4ee5\u6b64\u7c7b\u63a8\u3002\n4.\u6bcf\u4e2akey\u5bf9\u5e94\u7684value\u503c\u8bf7\u60a8\u6839\u636e\u4e0a\u6587\u63d0\u5230\u7684\u6bcf\u4e2a\u5b57\u6bb5\u7684\u201c\u63cf\u8ff0\u4e0e\u63d0\u53d6\u8981\u6c42\u201d\u603b\u7ed3\u5e76\u6309\u7167\u6bcf\u4e2a\u5b57\u6bb5\u201c\u8f93\u51fa\u7ed3\u679c\u8981\u6c42\u201d\u4e2d\u7684\u8981\u6c42\u8f93\u51fa\uff0c\u5982\u679c\u6709\u7684key\u6309\u7167\u8981\u6c42\u6ca1\u6709\u63d0\u53d6\u51favalue\u503c\uff0c\u5219\u6b64key\u5bf9\u5e94\u7684value\u8f93\u51fa\"not found\"\u3002\n5.\u8981\u63d0\u53d6\u7684\u8868\u683c\u884c\u6bd4\u8f83\u591a\u7684\u60c5\u51b5\u4e0b\u8bf7\u5168\u90e8\u8f93\u51fa\uff0c\u4e0d\u8981\u53ea\u8f93\u51fa\u90e8\u5206\u884c\u3002\n6.\u8f93\u51fa\u7ed3\u679c\u793a\u4f8b\uff08\u793a\u4f8b\u4e2d\u201c\u975e\u8868\u683c\u5b57\u6bb5\u201d\u3001\u201c\u8868\u683c\u5b57\u6bb5\u201d\u3001\u201c\u8868\u683c1\u5b57\u6bb5\u201d\u7b49\u5206\u7c7b\u6807\u8bc6\u9700\u8fde\u5e26\u4e00\u8d77\u8f93\u51fa\uff09:\n{\n\"\u975e\u8868\u683c\u5b57\u6bb5\": {\n\"\u5546\u54c1\u540d\u79f0\": \"xxxxx\",\n\"\u7532\u65b9\": \"xx\"\n},\n\"\u8868\u683c\u5b57\u6bb5\": {\n\"\u8868\u683c1\u5b57\u6bb5\": [{\n\"\u59d3\u540d\": \"\u5f20\u4e09\",\n\"\u8bed\u6587\u6210\u7ee9\": 88,\n\"\u6570\u5b66\u6210\u7ee9\": 77\n},\n{\n\"\u59d3\u540d\": \"\u674e\u56db\",\n\"\u8bed\u6587\u6210\u7ee9\": 98,\n\"\u6570\u5b66\u6210\u7ee9\": 67\n}\n],\n\"\u8868\u683c2\u5b57\u6bb5\": [{\n\"\u5e8f\u53f7\": \"01\",\n\"\u5546\u54c1\u540d\u79f0\": \"\u5496\u5561\",\n\"\u4ef7\u683c\": 77\n},\n{\n\"\u5e8f\u53f7\": \"02\",\n\"\u5546\u54c1\u540d\u79f0\": \"\u725b\u5976\",\n\"\u4ef7\u683c\": 67\n}\n]\n}\n}\n\u62c6\u5206\u597d\u7684\u6587\u6863\u7247\u6bb5\uff1a\n%s",
                    docDescription, fieldParam, docWord);
            if (!modelMap.isEmpty()) {
                String prompt = modelMap.get(KEY_PROMPT);
                String serviceNumber = modelMap.get(KEY_SERVICE);
                Map<String, Object> params = buildReqParam(prompt);
                Map<String, String> callbackMap = buildCallBackParam();
                Object[] objects = new Object[]{callbackMap, serviceNumber, JSON.toJSONString(params)};
                String paramsStr = JSON.toJSONString(objects);
                logger.info("aicc调用参数：{},参数长度：{}", StringUtils.isNotEmpty(paramsStr) ? paramsStr.substring(0, 1000) : "", StringUtils.isNotEmpty(paramsStr) ? paramsStr.length() : 0);
                Map<String, String> resultMap = (Map<String, String>) DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "asyncService", objects);
                if (resultMap != null) {
                    // Any other code is raised with the service's own code and message; a null
                    // reply gets code 403001.
                    if ("0".equals(resultMap.get("errorCode"))) {
                        return resultMap.get("id");
                    } else {
                        String errorCode = resultMap.get("errorCode");
                        String message = resultMap.get("message");
                        logger.error("error:{},message:{}", errorCode, message);
                        throw new KDBizException(new ErrorCode(errorCode, message));
                    }
                } else {
                    logger.error("调用aicc创建任务失败。");
                    throw new KDBizException(new ErrorCode("403001", "大模型任务创建失败,请联系管理员检查。"));
                }
            }
        }
        // Reached only for a null or empty varParams map, since getLLMModelAndPrompt always fills
        // its map.
        throw new KDBizException(new ErrorCode("403001", "大模型任务创建失败,必要参数为空。"));
    }

    /**
     * 获取模型和提示词
     *
     * @param tieLLMPromptOnlyWord 大模型提示词。
     * @param docDescription 文档描述
     * @param fieldParam 字段描述
     * @param docWord 文档内容
     * @return 提示词
     */
    private static Map<String, String> getLLMModelAndPrompt(String tieLLMPromptOnlyWord, String docDescription, String fieldParam, String docWord) {
        // Up to 25,000 characters uses the 32K service, and under 110,000 the 128K service. Longer
        // prompts cut docWord to 110,000 minus the length of the prompt formatted with an empty
        // document, so the final prompt is exactly 110,000 characters; with 10,000 characters of
        // fixed text, docWord keeps its first 100,000. Lengths are UTF-16 char counts.
        Map<String, String> map = new HashMap<>(10);
        String prompt = String.format(tieLLMPromptOnlyWord, docDescription, fieldParam, docWord);
        int length = prompt.length();
        // 按提示词+待提取内容的长度选择模型
        if (length <= 25000) {
            // doubao-pro-32k
            map.put(KEY_PROMPT, prompt);
            map.put(KEY_SERVICE, "DOUBAO_PRO_32K");
        } else if (length < 110000) {
            // doubao-pro-128k
            map.put(KEY_PROMPT, prompt);
            map.put(KEY_SERVICE, "DOUBAO_PRO_128K");
        } else {
            logger.info("长度超过110k,截取待提取内容");
            String format = String.format(tieLLMPromptOnlyWord, docDescription, fieldParam, "");
            docWord = docWord.substring(0, 110000 - format.length());
            prompt = String.format(tieLLMPromptOnlyWord, docDescription, fieldParam, docWord);
            map.put(KEY_PROMPT, prompt);
            map.put(KEY_SERVICE, "DOUBAO_PRO_128K");
        }
        return map;
    }

    /**
     * 根据构造的文档获取文档markdown内容 并按输出类型更新vo
     *
     * @param docTotalRecLayoutDataVOS docTotalRecLayoutDataVOS
     * @param docType docType
     * @param docWithSiteAndPage 是否有 坐标和页码
     * @return String
     */
    public static String getMarkDownContentAndUpdateVO(List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS, String docType, boolean docWithSiteAndPage, String tableOutputType) {
        // Converts each typed layout to Markdown. Tables and figures from Word-family documents
        // without positions become plain text; otherwise figures become image markup and tables
        // pipe tables. In MARKDOWN output mode that text replaces the VO's text and resets its
        // table; footer, header and content layouts are converted but kept out of the returned
        // text.
        StringBuilder sb = new StringBuilder();
        // 遍历并拼接文档段落
        for (DocTotalRecLayoutDataVO vo : docTotalRecLayoutDataVOS) {
            String layoutType = vo.getLayoutType();
            // 判断类型
            if (StringUtils.isNotEmpty(layoutType)) {
                String markdownStr = "";
                if (OcrLayoutTypeEnum.TABLE.getType().equals(layoutType) || OcrLayoutTypeEnum.FIGURE.getType().equals(layoutType)) {
                    // docType is looked up with contains in the text "doc,docx,wps", which covers
                    // each of those three types.
                    if ("doc,docx,wps".contains(docType) && !docWithSiteAndPage) {
                        // 无坐标无页码
                        markdownStr = buildMarkDownText(vo);
                    } else {
                        if (OcrLayoutTypeEnum.FIGURE.getType().equals(layoutType)) {
                            markdownStr = buildFigureInfo(vo);
                        } else {
                            // isBegin is passed as true, so each table is rendered without a
                            // leading newline.
                            markdownStr = buildMarkDownTab(true, vo);
                        }
                    }
                } else {
                    markdownStr = buildMarkDownText(vo);
                }
                if (TableOutputTypeEnum.MARKDOWN.getType().equals(tableOutputType)) {
                    vo.setText(markdownStr);
                    vo.setTable(new PicAndPdfTableVO());
                }
                // header页眉，footer页脚，content 正文 不拼接到结果中
                String[] excludeArr = new String[]{OcrLayoutTypeEnum.FOOTER.getType(), OcrLayoutTypeEnum.HEADER.getType(), OcrLayoutTypeEnum.CONTENT.getType()};
                if (!Arrays.asList(excludeArr).contains(layoutType)) {
                    sb.append(markdownStr);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Uses only the first image. The text becomes an HTML comment above a Markdown image whose
     * target is wrapped in cvp.img tags: text "chart" and image "p1.png" give "<!-- chart -->", a
     * line break, then "![](<cvp.img>p1.png</cvp.img>)". No images or an empty name gives "".
     */
    private static String buildFigureInfo(DocTotalRecLayoutDataVO layout) {
        List<HtmlImage> images = layout.getImages();
        String text = layout.getText();
        if (images == null || images.isEmpty()) {
            return "";
        }
        HtmlImage htmlImage = images.get(0);
        String imageName = htmlImage.getImageName();
        if (StringUtils.isNotEmpty(imageName)) {
            return String.format("<!-- %s -->\n![](<cvp.img>%s</cvp.img>)", text, imageName);
        }
        return "";
    }

    /**
     * 请求算法
     *
     * @param templateNumber 模板编码
     * @param traceId traceId
     * @param httpEntity 请求参数
     * @return {@link AlgoResultData} 请求结果
     * @throws Exception 请求异常e
     */
    public static AlgoResultData requestAlgo(String templateNumber, String traceId, HttpEntity httpEntity, int requestType)
            throws Exception {
        // The endpoint comes from AlgoApiEnum for the template number, falling back to
        // /template/recognize. The trace id travels with the request, and OcrDistinguisUtils
        // parses the raw reply by template and requestType.
        String api = AlgoApiEnum.getValue(templateNumber);
        if (StringUtils.isEmpty(api)) {
            api = "/template/recognize";
        }
        long beginMillis = System.currentTimeMillis();
        logger.info("开始请求算法。。。" + beginMillis);
        String respStr = OcrHttpClientUtils.kdCloudHttpClientTraceIdPost(api, httpEntity, traceId);
        logger.info("结束算法请求...耗时：" + (System.currentTimeMillis() - beginMillis));
        logger.info(traceId + " traceId-视觉识别开放平台API调用 结束- templateNumber:" + templateNumber + " - api:" + api);
        return OcrDistinguisUtils.getAlgoResultData(templateNumber, requestType, respStr);
    }

    /**
     * 获得httpEntity的值
     *
     * @param dataBase64 dataBase64
     * @param keyParam 字段key
     * @return HttpEntity
     */
    public static HttpEntity getHttpEntity(String dataBase64, String keyParam) {
        // Form-encoded body holding only the keyParam field, with no ocrId.
        return getHttpEntity(dataBase64, keyParam, null);
    }

    /**
     * 获得httpEntity的值
     *
     * @param imageData 图片信息
     * @param keyParam 字段key
     * @param templateNumber 模板编码
     * @return HttpEntity
     */
    public static HttpEntity getHttpEntity(String imageData, String keyParam, String templateNumber) {
        // With a template number, the bound cvp_template record supplies algoid as the ocrId
        // field, placed before the data field; the body is form-encoded as UTF-8.
        List<NameValuePair> list = new ArrayList<>(3);
        if (StringUtils.isNotEmpty(templateNumber)) {
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            String ocrId = template.getString("algoid");
            list.add(new BasicNameValuePair("ocrId", ocrId));
        }
        list.add(new BasicNameValuePair(keyParam, imageData));
        return new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
    }

    /**
     * 获得httpEntity的值
     *
     * @param fileIn 文件流
     * @param paramName 字段key
     * @return HttpEntity
     */
    public static HttpEntity getHttpEntity(InputStream fileIn, String paramName) {
        // Multipart body whose single part is named paramName and labelled with a millisecond
        // timestamp plus ".png", whatever the real format; InputStreamBody reads the stream when
        // the entity is written, not here.
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        InputStreamBody bin = new InputStreamBody(fileIn, new Date().getTime() + ".png");
        multipartEntityBuilder.addPart(paramName, bin);
        return multipartEntityBuilder.build();
    }

    /**
     * 添加业务参数
     *
     * @param bizParam 业务参数
     * @return {@link List<NameValuePair>} entityList
     */
    public static List<NameValuePair> addBizParam(Map<String, String> bizParam) {
        // Null input gives an empty list. Blank keys and null or blank values are skipped, and
        // values are trimmed with full-width commas turned into ASCII ones: " a，b " becomes "a,b".
        if (bizParam == null) {
            logger.info("业务参数为空，不设置参数");
            return new ArrayList<>();
        }
        // The isInfoEnabled guard skips serialising the whole map when info logging is off.
        if (logger.isInfoEnabled()) {
            logger.info("业务入参：{}", JSON.toJSONString(bizParam));
        }
        List<NameValuePair> list = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : bizParam.entrySet()) {
            String value = entry.getValue();
            String key = entry.getKey();
            if (StringUtils.isNotEmpty(key) && value != null && StringUtils.isNotEmpty(value.trim())) {
                value = value.trim();
                if (value.contains("，")) {
                    value = value.replace("，", ",");
                }
                list.add(new BasicNameValuePair(entry.getKey(), value));
            }
        }
        return list;

    }

    /**
     * 获取系统参数
     *
     * @return Map<String, Object>
     */
    public static Map<String, Object> getCvpAppParam() {
        // Loads the app's parameters for the root organisation with view type "15" and account
        // book 0, through the parameter cache.
        AppParam appParam = new AppParam();
        appParam.setAppId(SYSPARAM_APPID);
        appParam.setViewType("15");

        long paramRootOrgId = OrgUnitServiceHelper.getRootOrgId();
        logger.info("rootorgid:{}", paramRootOrgId);
        appParam.setOrgId(paramRootOrgId);
        appParam.setActBookId(0L);
        // 获取参数信息
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * 根据回调信息回调业务平台
     *
     * @param callbackVO 回调数据
     * @param result 返回结果
     * @return 是否回调成功
     */
    public static boolean recallService(CallBackVO callbackVO, String result) {
        // Calls the callback up to three times, stopping at the first success. For the ai and cvp
        // pair, a new instance of the service's class is created by reflection and its
        // single-String method is invoked with result; other targets are called as biz services.
        // Missing cloud or app ids make no call and return false.
        String bizCloudId = callbackVO.getBizCloudId();
        String bizAppId = callbackVO.getBizAppId();
        String bizCallBackService = callbackVO.getBizCallBackService();
        String bizCallBackMethod = callbackVO.getBizCallBackMethod();
        int count = 0;
        boolean recallFlag = false;
        boolean recallResult = false;
        logger.info("开始回调业务，回调信息如下：{}", JSON.toJSONString(callbackVO));
        // 1.回调业务平台(3次)【默认重试两次】
        do {
            try {
                if (StringUtils.isNotEmpty(bizAppId) && StringUtils.isNotEmpty(bizCloudId)) {
                    // 如果遍历目标是当前产品,采用ServiceFacory获取service,然后调用.
                    if (bizCloudId.equals("ai") && bizAppId.equals("cvp")) {
                        logger.info("回调开始。。。");
                        Object service = ServiceFactory.getService(bizCallBackService);
                        Class<?> aClass = service.getClass();
                        // newInstance needs an accessible no-argument constructor; the object from
                        // ServiceFactory is used only to learn its class.
                        Object o = aClass.newInstance();
                        Method method = aClass.getMethod(bizCallBackMethod, String.class);
                        method.invoke(o, result);
                    } else {
                        DispatchServiceHelper.invokeBizService(
                                bizCloudId,
                                bizAppId,
                                bizCallBackService,
                                bizCallBackMethod,
                                new Object[]{result});
                    }
                    recallResult = true;
                }
                // Only an exception sets recallFlag, so three failures end the loop with count 3
                // and false, while a success after one failure returns true.
                recallFlag = false;
            } catch (Exception e) {
                recallFlag = true;
                count++;
                logger.error("回调异常,重试回调第{}次", count, e);
            }
        } while (recallFlag && count < 3);
        return recallResult;
    }


    /**
     * 任务状态完成时，业务回调。
     *
     * @param taskObj  任务数据
     */
    public static void doCallBack(DynamicObject taskObj) {
        // Test tasks, tasks without a primary key and tasks without a callback setting are
        // skipped; otherwise TieCallBackTask runs on the ThreadUtils executor and this method
        // returns at once.
        Object pkId = taskObj.getPkValue();
        boolean istest = taskObj.getBoolean("istest");
        String callback = taskObj.getString("callback");
        if (istest || pkId == null || StringUtils.isEmpty(callback)) {
            return;
        }
        ThreadUtils.get()
                .execute(new TieCallBackTask(pkId));
    }

    /**
     * 校验文件是否存在并返回文件名称和文件二进制数据
     *
     * @param fileUrl 文件标识
     * @return 文件字节与文件名称
     */
    public static Map<String, Object> validFileUrl(String fileUrl) {
        // Accepts either an attachment path or a temp-cache URL and returns a map with "bytes" and
        // "fileName"; the temp cache is checked only when the attachment service does not know the
        // path.
        if (StringUtils.isEmpty(fileUrl)) {
            throw new KDBizException(new ErrorCode(
                    "40002",
                    ResManager.loadKDString("必要参数不存在，请检查后重试。", "CommonUtil_101", APPID)));
        }
        Map<String, Object> map = new HashMap<>(10);
        FileService service = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        boolean attaExist = service.exists(fileUrl);
        boolean tempExist = false;
        // 判断是否为永久文件地址
        if (!attaExist) {
            tempExist = validTempFileExist(tempFileCache, fileUrl);
        }
        byte[] bytes;
        String fileName;
        InputStream inputStream = null;
        try {
            if (attaExist || tempExist) {
                if (attaExist) {
                    // 获取永久地址
                    String realPath = service.getFileServiceExt().getRealPath(fileUrl);
                    logger.info("realPath:{}", realPath);
                    // Attachment names come from the last segment of the real path, so
                    // "/a/b/report.pdf" gives "report.pdf".
                    fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
                    inputStream = service.getInputStream(realPath);
                    bytes = StreamHandleUtils.copyStream(inputStream);
                } else {
                    inputStream = tempFileCache.getInputStream(fileUrl);
                    bytes = StreamHandleUtils.copyStream(inputStream);
                    String fileType;
                    try {
                        // Temp-cache files have no name here, so the type is detected from the
                        // bytes and the name becomes 32 random hex characters plus that extension,
                        // such as "<uuid hex>.pdf".
                        fileType = StreamHandleUtils.getFileTypeWithByteArr(bytes);
                        logger.info("文件类型结果：{}", fileType);
                    } catch (IOException e) {
                        throw new KDBizException(new ErrorCode(
                                "40002",
                                ResManager.loadKDString("文件不存在，请联系管理员。", "OcrServiceImpl_206", APPID)));
                    }
                    if (StringUtils.isEmpty(fileType)) {
                        throw new KDBizException(new ErrorCode(
                                "40002",
                                ResManager.loadKDString("文件类型获取失败，请联系管理员处理。", "OcrServiceImpl_207", APPID)));
                    }
                    fileName = UUID.randomUUID().toString().replace("-", "").concat(".").concat(fileType);
                }
            } else {
                throw new KDBizException(new ErrorCode(
                        "40002",
                        ResManager.loadKDString("待提取文件不存在或不支持，请重新尝试或者联系管理员处理。", "OcrServiceImpl_204", APPID)));
            }
        } finally {
            // The stream is closed whichever branch opened it; by now the content is already in
            // the byte array.
            StreamHandleUtils.closeResource(inputStream);
        }
        map.put("bytes", bytes);
        map.put("fileName", fileName);
        return map;
    }

    /**
     * Existence errors never return false. Download or existence failures give the get-file
     * message OcrServiceImpl_301, and any other KDException or exception gives the
     * unsupported-file message OcrServiceImpl_203, all with code 40002.
     */
    private static boolean validTempFileExist(TempFileCache tempFileCache, String fileUrl) {
        try {
            // 获取临时文件
            return tempFileCache.exists(fileUrl);
        } catch (KDException e) {
            ErrorCode errorCode = e.getErrorCode();
            if (errorCode != BosErrorCode.downloadFailed
                    && errorCode != BosErrorCode.fileIsExistFailed
            ) {
                throw new KDBizException(new ErrorCode(
                        "40002",
                        ResManager.loadKDString("校验文件异常，不支持的文件，请核实后再试。", "OcrServiceImpl_203", APPID)));
            } else {
                logger.warn("传递的文件url无法校验通过临时文件", e);
                throw new KDBizException(new ErrorCode(
                        "40002",
                        ResManager.loadKDString("获取文件异常，请联系管理员检查。", "OcrServiceImpl_301", APPID)));
            }
        } catch (Exception ke) {
            throw new KDBizException(new ErrorCode(
                    "40002",
                    ResManager.loadKDString("校验文件异常，不支持的文件，请核实后再试。", "OcrServiceImpl_203", APPID)));
        }
    }

    /**
     * 获取文档处理页面直接拉取提取结果的最大页数。
     *
     * @return 最大页数，系统查找不到时，默认为20页
     */
    public static int getCvpTdaDirectPullMaxPageNum() {
        // pagedirectmax overrides the default of 20 when it is set; the value is parsed from its
        // text form, so 30 and "30" both give 30.
        Map<String, Object> cvpAppParam = getCvpAppParam();
        int directPullMaxPage = 20;
        if (cvpAppParam != null && !cvpAppParam.isEmpty()) {
            Object pageDirectMaxObj = cvpAppParam.get("pagedirectmax");
            if (pageDirectMaxObj != null) {
                directPullMaxPage = Integer.parseInt(pageDirectMaxObj.toString());
            }
            logger.info("app 系统参数获取的值：{}", directPullMaxPage);
        }
        logger.info("直接拉取结果页数：{}", directPullMaxPage);
        return directPullMaxPage;
    }

    /**
     * 获取文档处理查询结果的等待时间，默认5秒。
     *
     * @return 毫秒值
     */
    public static long getCvpTdaWaitQueryTimeMillons(){
        // tdafrequency is read as seconds and multiplied by 1000, so "3" gives 3000 ms; a missing
        // value or a parse failure keeps 5000.
        Map<String, Object> cvpAppParam = getCvpAppParam();
        long waitTimeMills = 5000;
        try{
            if (cvpAppParam != null && !cvpAppParam.isEmpty()) {
                Object tdafrequencyObj = cvpAppParam.get("tdafrequency");
                logger.info("app 系统参数获取的值：{}", tdafrequencyObj);
                if (tdafrequencyObj != null) {
                    waitTimeMills = Integer.parseInt(tdafrequencyObj.toString()) * 1000;
                }
            }
        }catch (Exception e){
            logger.error("获取应用参数异常。", e);
        }
        return waitTimeMills;
    }

    /**
     * 添加模板
     *
     */
    public static void addNewTemp(IFormView view, String currentTab) {
        // Maps the tab to a form: tabpageap1 to cvp_template and tabpageap2 to cvp_ie_mouldplan;
        // any other tab does nothing. The tab is cached before the new bill opens, and the current
        // view is closed last.
        String formId = null;
        switch (currentTab) {
            case "tabpageap1":
                // 文档分类模板：cvp_template
                formId = "cvp_template";
                break;
            case "tabpageap2":
                // 信息提取模板： cvp_ie_mouldplan
                formId = "cvp_ie_mouldplan";
                break;
            default:
                break;
        }
        if (formId != null) {
            // 缓存当前tab页签
            updateCurrentTab(view, currentTab);
            //  打开单据
            openAddNewTemplate(view, formId);
            // 关闭当前页面
            view.close();
        }
    }

    /**
     * 缓存 当前的页签
     *
     * @param view 当前页面视图
     * @param currentTab 当前页签
     */
    private static void updateCurrentTab(IFormView view, String currentTab) {
        IPageCache pageCache = view.getPageCache();
        // Stored under "currentTab" in this view's page cache.
        pageCache.put("currentTab", currentTab);
    }

    /**
     * 打开单据
     *
     * @param view        当前页面视图
     * @param billFormId  需要打开的单据的FormId
     */
    private static void openAddNewTemplate(IFormView view, String billFormId) {
        String appId = "cvp";  // 当前操作实体所属应用的appID
        Map<String, Object> map = new HashMap<>();
        // Opens the bill for app cvp with an empty parameter map through ShowFormUtil, from the
        // current view.
        ShowFormUtil.openBill( appId, billFormId, null, view, map, "");
    }

}
