/*
 * Classifies one stored file against the templates pushed to a classifier. singleClassify loads
 * the classifier and its push entries and builds a list of {code, keyword} pairs. It then checks
 * the file's type, size and PDF page count and posts the bytes plus that list as a multipart form
 * to the classifier API. The first item of the algorithm's answer gives the template number, which
 * is matched back to a template name through the same push entries. Validation and request
 * failures come back as serialized AlgoResultData errors built by error, not as exceptions.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

import kd.ai.cvp.common.ClsCommon;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 视觉识别微服务 OcrClassifierService 实现：按分类器推送的模板对单个文件分类
 */
public class OcrClassifierServiceImpl {

    private static final Log logger = LogFactory.getLog(OcrClassifierServiceImpl.class);

    /**
     * 单文件分类
     *
     * @param businessobject 业务对象
     * @param classifyId     分类器（cvp_cls_info）主键
     * @param storageType    文件存储位置 tmp / att
     * @return AlgoResultData，data 为 {fileName, templateNumber, templateName}；未分出类型时 templateNumber 为 not found
     */
    public String singleClassify(String businessobject, long classifyId, String fileName, String fileType, long fileSize,
                                 String filePath, String storageType) {
        logger.info("单据分类，业务对象：{}，分类器：{}，文件：{}", businessobject, classifyId, fileName);
        // The classifier record is only checked for existence; the templates are read from the
        // push entity below by classifier id.
        DynamicObject classifier = BusinessDataServiceHelper.loadSingle(classifyId, ClsCommon.BillEntry.CLS_INFO);
        if (classifier == null) {
            return error(OcrCommon.ResCode.PARAM_ERROR, ResManager.loadKDString("分类器不存在。", "OcrClassifierServiceImpl_0", "ai-cvp-common"));
        }
        DynamicObject[] templates = BusinessDataServiceHelper.load(ClsCommon.BillEntry.CLS_INFO_PUSH, ClsCommon.ClsPushTemplateInfo.selectFileds,
                new QFilter[]{new QFilter(ClsCommon.ClsPushTemplateInfo.classifyid, "=", classifyId)});
        JSONArray infos = new JSONArray();
        for (DynamicObject push : templates) {
            DynamicObject template = push.getDynamicObject(ClsCommon.ClsPushTemplateInfo.included_template);
            // Push entries without an included template are skipped, so they never reach the
            // algorithm and can never be matched in the name lookup below.
            if (template != null) {
                // The ordered JSONObject keeps "code" before "keyword" in each serialized entry;
                // code is the template number, which the algorithm echoes back as its answer.
                infos.add(new JSONObject(true).fluentPut("code", template.getString("number"))
                        .fluentPut("keyword", push.getString(ClsCommon.ClsPushTemplateInfo.keyoword)));
            }
        }
        // Reached when no push rows exist or none of them has a template.
        if (infos.isEmpty()) {
            return error(OcrCommon.ResCode.NO_CLASSIFIER_TEMPLATE, ResManager.loadKDString("分类器未配置分类模板。", "OcrClassifierServiceImpl_1", "ai-cvp-common"));
        }
        // A null file type becomes the empty string, and the comparison is case-insensitive
        // through the English-locale lowercase, so "PDF" and "pdf" are treated alike.
        String type = fileType == null ? "" : fileType.toLowerCase(Locale.ENGLISH);
        if (!Arrays.asList(ClsCommon.ViewParam.FILE_ALL_TYPE).contains(type)) {
            return error(OcrCommon.ResCode.PARAM_ERROR, String.format(ResManager.loadKDString("文件格式不支持，仅支持%s格式。", "OcrClassifierServiceImpl_2", "ai-cvp-common"),
                    String.join(",", ClsCommon.ViewParam.FILE_ALL_TYPE)));
        }
        // The size check uses the caller-declared fileSize, not the length of the bytes read
        // below.
        if (fileSize > ClsCommon.ViewParam.CLS_FILE_MAX_SIZE) {
            return error(OcrCommon.ResCode.PARAM_ERROR, ResManager.loadKDString("文件大小超出10MB。", "OcrClassifierServiceImpl_3", "ai-cvp-common"));
        }
        // The whole file is read into memory once; the same array feeds the page count and the
        // upload.
        byte[] bytes = StreamHandleUtils.copyStream(CvpFileServiceUtils.getFileIn(StorageTypeEnum.getStorageTypeEnum(storageType), filePath));
        // Page count is checked only for PDFs; the bytes are read before this check because the
        // page count is computed from them.
        if (ClsCommon.ViewParam.FILE_PDF_TYPE.equals(type) && CommonUtil.getPdfPageNumByInputStream(bytes) > ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM) {
            return error(OcrCommon.ResCode.PARAM_ERROR, String.format(ResManager.loadKDString("文件页数超出%d页。", "OcrClassifierServiceImpl_4", "ai-cvp-common"),
                    ClsCommon.ViewParam.CLS_FILE_MAX_PAGENUM));
        }
        // The file goes as a binary part named by fileName, and the template list as a UTF-8 text
        // part holding the JSON array built above.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addBinaryBody(ClsCommon.AlgoParam.files, bytes, ContentType.MULTIPART_FORM_DATA, fileName);
        builder.addTextBody(ClsCommon.AlgoParam.infos, infos.toJSONString(), ContentType.create("text/plain", StandardCharsets.UTF_8));
        AlgoResultData result;
        try {
            // Transport or parsing exceptions are logged and turned into a generic ERROR result
            // carrying the exception message.
            result = JSON.parseObject(OcrHttpClientUtils.kdCloudHttpClientPost(ClsCommon.API.CLASSIFIER, builder.build()), AlgoResultData.class);
        } catch (Exception e) {
            logger.error("单据分类请求算法服务异常：{}", e.getMessage(), e);
            return error(OcrCommon.ResCode.ERROR, e.getMessage());
        }
        // A non-OK algorithm result is passed through unchanged, keeping the algorithm's own code
        // and description.
        if (result.getErrorCode() != OcrConstant.OCR_ALGO_OK) {
            return JSON.toJSONString(result);
        }
        // data is re-serialized and parsed as an array because its runtime type after binding into
        // AlgoResultData is not fixed; a null or empty array leaves code null.
        JSONArray items = JSON.parseArray(JSON.toJSONString(result.getData()));
        String code = items == null || items.isEmpty() ? null : items.getJSONObject(0).getString(ClsCommon.ViewParam.KEY_CLS);
        // When the algorithm names no template, templateNumber falls back to
        // ClsCommon.ViewParam.KEY_NOT_FOUND and templateName is omitted.
        JSONObject data = new JSONObject(true).fluentPut("fileName", fileName)
                .fluentPut("templateNumber", code == null ? ClsCommon.ViewParam.KEY_NOT_FOUND : code);
        // Second pass over the same push rows; if several rows hold the same template, the last
        // match sets the name.
        for (DynamicObject push : templates) {
            DynamicObject template = push.getDynamicObject(ClsCommon.ClsPushTemplateInfo.included_template);
            if (template != null && template.getString("number").equals(code)) {
                data.put("templateName", template.getString("name"));
            }
        }
        // The algorithm's raw list is replaced by the summary object while requestId, errorCode
        // and description stay as returned.
        result.setData(data);
        return JSON.toJSONString(result);
    }

    /**
     * Wraps AlgoResultData.error so every early exit above yields the same JSON shape as a
     * successful call.
     */
    private static String error(int code, String description) {
        return JSON.toJSONString(AlgoResultData.error(code, description));
    }
}
