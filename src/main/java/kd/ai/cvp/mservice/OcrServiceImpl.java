/*
 * Implements the vision-recognition microservice entry points; most return a serialized result
 * object instead of throwing for expected errors. Task-style services (difference analysis,
 * information extraction, complex document extraction) create a task through utility classes or
 * the algorithm API and are queried through IeCommonUtil.queryTask with a per-service query
 * object. The LLM callback updates cvp_ie_llm_history and then cvp_ie_history, whose extractstatus
 * records which half of an extraction finished first so that the second finisher completes the
 * task. OCR methods route a template number to custom or preset recognition, and docxLayouts and
 * postAlgoForm are shared with the quick document diff service.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import kd.ai.cvp.common.Enum.AlgoApiEnum;
import kd.ai.cvp.common.Enum.FileServiceTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PaymentRecordEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.common.IeCommon.ComplexDocExtract;
import kd.ai.cvp.common.IeCommon.InfoExtract;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.common.OcrConstantCommon.PersetTemplate;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.ComplexDocCallBackVO;
import kd.ai.cvp.entity.OcrRecResponseVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.ie.ComplexExtractVO;
import kd.ai.cvp.entity.ie.GeneralIEResult.Dict;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.MserviceRetCoreVO;
import kd.ai.cvp.entity.ie.RedClauseAlterVO;
import kd.ai.cvp.entity.ie.VariableSiteVO;
import kd.ai.cvp.entity.tda.ParagraphLayouts;
import kd.ai.cvp.task.CtiePullResultServiceNew;
import kd.ai.cvp.task.mserviceQuery.CtieMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TdaMserviceQuery;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.PresetTemplateUtils;
import kd.ai.cvp.utils.StreamHandleUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * 视觉识别微服务 OcrService 实现
 */
public class OcrServiceImpl {

    private static final Log logger = LogFactory.getLog(OcrServiceImpl.class);

    // ---- 文档比对 TDA ----

    /**
     * 差异分析-创建分析任务
     */
    public String createTdaTask(String baseUrl, String compareUrl, String planNumber, String billId) {
        logger.info("视觉识别微服务-差异分析创建任务");
        // Task creation, validation and persistence all happen in TdaUtils; this method only
        // forwards the arguments.
        return TdaUtils.tdaCreateTaskForMservice(baseUrl, compareUrl, planNumber, billId);
    }

    /**
     * 差异分析-查询任务结果
     */
    public String queryTdaTaskResult(String taskId) {
        // Each task family passes its own query object to the shared queryTask, which supplies the
        // service-specific lookup.
        return IeCommonUtil.queryTask(new TdaMserviceQuery(), taskId);
    }

    // ---- 信息抽取 TIE ----

    private static final String TIE_INVOKE_TYPE = "G";

    /**
     * 信息提取-创建提取任务（附件路径、提取页码、方案编码、业务对象、单据id）
     */
    public String createTieTask(String url, String pageListStr, String planNumber, String businessObj, String billId) {
        // Every task started here carries the fixed invoke type TIE_INVOKE_TYPE.
        return IeUtils.ieStartTaskForMservice(url, pageListStr, planNumber, businessObj, billId, TIE_INVOKE_TYPE);
    }

    /**
     * 信息提取-创建提取任务，方案信息可带业务对象 businessObj 和单据id billId，任务完成后按回调信息（CallBackVO）回调业务服务
     */
    public String createTieTaskV2(String url, String pageListStr, String planNumber, Map<String, Object> planInfo, Map<String, String> callBackInfo) {
        // A null planInfo or missing key yields null; any non-null value is passed on as its
        // toString text, so a numeric billId arrives as its digits.
        Object businessObj = planInfo == null ? null : planInfo.get("businessObj");
        Object billId = planInfo == null ? null : planInfo.get("billId");
        return IeUtils.ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj == null ? null : businessObj.toString(),
                billId == null ? null : billId.toString(), TIE_INVOKE_TYPE, callBackInfo);
    }

    /**
     * 信息提取-按任务id查询提取结果
     */
    public String queryTieTaskResult(String taskId) {
        // Same shared query path as the other task families, with the TIE-specific query object.
        return IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
    }

    /**
     * 信息提取-查询方案（多个编码以逗号分隔）的提取字段：通用提取字段和大模型提取字段
     */
    public String getAllTieFields(String planNumbers) {
        AlgoResultData result = new AlgoResultData();
        // The platform trace id is reused as request id so a response can be matched to the server
        // logs.
        result.setRequestId(RequestContext.get().getTraceId());
        // Insertion order follows the order of plan numbers in the input; a repeated number
        // overwrites its earlier list but keeps its first position.
        Map<String, List<MserviceRetCoreVO>> planFields = new LinkedHashMap<>();
        // Splits on ASCII or full-width commas and trims each piece; "A, B，,C" yields A, B and C
        // because the empty piece is skipped.
        for (String number : StringUtils.isEmpty(planNumbers) ? new String[0] : planNumbers.split("[,，]")) {
            if (StringUtils.isEmpty(number.trim())) {
                continue;
            }
            // Only plans whose status is C are found, so a plan that exists in another status is
            // reported as missing.
            DynamicObject plan = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,number,commonextract,usellmextract,llmentryentity,"
                    + "llmentryentity.llmextractfield,llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmtabnum",
                    new QFilter[]{new QFilter("number", "=", number.trim()), new QFilter("status", "=", "C")});
            // The first unknown plan aborts the whole call, discarding field lists already built
            // for earlier plans.
            if (plan == null) {
                result.setErrorCode(OcrCommon.ResCode.PARAM_ERROR);
                result.setDescription(String.format(ResManager.loadKDString("信息提取方案不存在：%s，请核实后再试。", "OcrServiceImpl_101", "ai-cvp-common"), number.trim()));
                return SerializationUtils.toJsonString(result);
            }
            List<MserviceRetCoreVO> fields = new ArrayList<>();
            // The common fields are the same enabled, status-C records for every plan that enables
            // common extraction, ordered by creation time, and come before the plan's LLM fields.
            if (plan.getBoolean("commonextract")) {
                DynamicObject[] commons = BusinessDataServiceHelper.load("cvp_ie_extract_common", "id,extractfield,extractnum,tabnum,tabname",
                        new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("status", "=", "C")}, "createtime asc");
                Arrays.stream(commons).forEach(c -> fields.add(retCoreVO(c.getString("extractfield"), c.getString("extractnum"), c.getString("tabname"), c.getString("tabnum"))));
            }
            if (plan.getBoolean("usellmextract")) {
                plan.getDynamicObjectCollection("llmentryentity").forEach(e -> fields.add(retCoreVO(e.getString("llmextractfield"),
                        e.getString("llmextractnum"), e.getString("llmtabname"), e.getString("llmtabnum"))));
            }
            planFields.put(number.trim(), fields);
        }
        // Only possible when no non-blank number was given, since an unknown plan already returned
        // above.
        if (planFields.isEmpty()) {
            result.setErrorCode(OcrCommon.ResCode.PARAM_ERROR);
            result.setDescription(ResManager.loadKDString("必要参数[planNumbers]为空，请核实后再试。", "OcrServiceImpl_102", "ai-cvp-common"));
        } else {
            result.setErrorCode(OcrCommon.ResCode.OK);
            result.setDescription(ResManager.loadKDString("请求成功。", "OcrServiceImpl_103", "ai-cvp-common"));
            result.setData(planFields);
        }
        return SerializationUtils.toJsonString(result);
    }

    private static MserviceRetCoreVO retCoreVO(String name, String number, String tableName, String tableNumber) {
        MserviceRetCoreVO vo = new MserviceRetCoreVO();
        vo.setFname(name);
        vo.setFnumber(number);
        // The table flag is the string "true" or "false", depending only on whether a table number
        // is present; null table name or number is normalised to "".
        vo.setFisTableField(String.valueOf(StringUtils.isNotEmpty(tableNumber)));
        vo.setFtableName(StringUtils.isEmpty(tableName) ? "" : tableName);
        vo.setFtableNumber(StringUtils.isEmpty(tableNumber) ? "" : tableNumber);
        return vo;
    }

    /**
     * 大模型提取结果回调（CommonUtil.buildCallBackParam）：result 为 {id 大模型任务id, errorCode, message, content 大模型回答}。
     * 结果按方案的大模型字段存入 cvp_ie_llm_history（IeLLMExtractResultVO），提取任务已完成通用提取（extract_suc）则置为成功，
     * 并结算许可、回调业务；通用提取未完成则置为 llm_suc，由结果轮询完成。
     */
    public void llmStreamResponseHandler(Map<String, Object> result) {
        // The id is stringified, so a missing id becomes the text "null".
        String llmTaskId = String.valueOf(result.get("id"));
        DynamicObject llmObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,ieplan,iehistory,extractstatus,llmresult_tag,modifytime",
                new QFilter[]{new QFilter("llmtaskid", "=", llmTaskId)});
        // Callbacks for unknown ids, for records no longer running, or for records without a
        // parent task are ignored, so a repeated callback after completion changes nothing.
        if (llmObj == null || !"running".equals(llmObj.getString("extractstatus")) || llmObj.getDynamicObject("iehistory") == null) {
            logger.info("大模型提取结果无对应的运行中任务，大模型任务id:{}", llmTaskId);
            return;
        }
        // Success requires errorCode to stringify to "0", so both the number 0 and the string "0"
        // count.
        boolean success = "0".equals(String.valueOf(result.get("errorCode")));
        String message = String.valueOf(result.get("message"));
        if (success) {
            try {
                // A content that cannot be parsed as JSON turns this callback into a failure with
                // a format message instead of propagating the exception.
                llmObj.set("llmresult_tag", JSON.toJSONString(buildLLMResult(llmObj.getDynamicObject("ieplan"), String.valueOf(result.get("content")))));
            } catch (JSONException e) {
                logger.error("大模型回答解析异常，大模型任务id:{}", llmTaskId, e);
                success = false;
                message = ResManager.loadKDString("大模型回答格式异常。", "OcrServiceImpl_105", "ai-cvp-common");
            }
        }
        llmObj.set("extractstatus", success ? "success" : "error");
        llmObj.set("modifytime", new Date());
        // The LLM record is saved before the parent task is touched, so it reflects this callback
        // even when the parent needs no change.
        SaveServiceHelper.update(llmObj);
        // The parent task is reloaded by primary key for its current status rather than read from
        // the reference held by the LLM record.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle(llmObj.getDynamicObject("iehistory").getPkValue(), "cvp_ie_history");
        String status = taskObj.getString("extractstatus");
        // General extraction still running: the task is only marked llm_suc and finishing,
        // licensing and callback are left to the result poller.
        if (success && "running".equals(status)) {
            taskObj.set("extractstatus", InfoExtract.TASK_TYPE_LLM_SUC);
            SaveServiceHelper.update(taskObj);
            return;
        }
        // A failure aborts the task only while it is still running or has finished general
        // extraction; the message is prefixed and the end date set.
        if (!success && Arrays.asList("running", "extract_suc").contains(status)) {
            taskObj.set("extractstatus", "error");
            taskObj.set("progressinfo", ResManager.loadKDString("大模型提取失败：", "OcrServiceImpl_104", "ai-cvp-common") + message);
            taskObj.set("billenddate", new Date());
        } else if (success && InfoExtract.TASK_TYPE_EXTRACT_SUC.equals(status)) {
            taskObj.set("extractstatus", "success");
            taskObj.set("progressinfo", ResManager.loadKDString("提取完成", "TiePullResultService_304", "ai-cvp-common"));
        } else {
            // Any other combination, such as a task already failed or finished, leaves the task
            // untouched and skips licensing and callback.
            return;
        }
        SaveServiceHelper.update(taskObj);
        // Test tasks skip license settlement and the business callback; real ones settle the call
        // count by task id with the success flag, then call back.
        if (!taskObj.getBoolean("istest")) {
            LicenseUtils.ensureCallNumToAlgoAsync(success, taskObj.getString("taskid"), SourceTypeEnum.INFOEXTRACT);
            CommonUtil.doCallBack(taskObj);
        }
    }

    /**
     * 大模型回答（TIE_LLM_PROMPT 要求的JSON）按方案字段编码组织：非表格字段 {字段编码:[值]}，表格字段 {表格编码:[{字段编码:值}]}
     */
    private static IeLLMExtractResultVO buildLLMResult(DynamicObject planRef, String content) {
        // Keeps only the text from the first '{' to the last '}', dropping any wrapper around the
        // JSON; e.g. "answer: {\"a\":1} end" parses as {"a":1}. No brace pair gives an empty
        // answer, and malformed JSON throws JSONException for the caller.
        int begin = content.indexOf('{');
        int end = content.lastIndexOf('}');
        JSONObject answer = begin >= 0 && end > begin ? JSON.parseObject(content.substring(begin, end + 1)) : new JSONObject();
        // A missing common or table section is treated as empty, so every configured field still
        // gets an entry or row slot.
        JSONObject common = answer.getJSONObject(InfoExtract.KEY_LLM_COMMON) != null ? answer.getJSONObject(InfoExtract.KEY_LLM_COMMON) : new JSONObject();
        JSONObject tables = answer.getJSONObject(InfoExtract.KEY_LLM_TABLE) != null ? answer.getJSONObject(InfoExtract.KEY_LLM_TABLE) : new JSONObject();
        Map<String, List<Dict>> llmInfo = new LinkedHashMap<>();
        Map<String, List<Map<String, Dict>>> llmTableInfo = new LinkedHashMap<>();
        // The plan is reloaded to read its current LLM entries, which define which answer keys are
        // read and under which numbers they are stored.
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(planRef.getPkValue(), "cvp_ie_mouldplan").getDynamicObjectCollection("llmentryentity");
        for (DynamicObject entry : entries) {
            String field = entry.getString("llmextractfield");
            String number = entry.getString("llmextractnum");
            // Entries without a table name are plain fields: the answer is looked up by field name
            // and stored under field number as a list of at most one value, empty when missing or
            // "not found".
            if (StringUtils.isEmpty(entry.getString("llmtabname"))) {
                Dict value = llmValue(common.get(field));
                llmInfo.put(number, value == null ? new ArrayList<>() : Collections.singletonList(value));
                continue;
            }
            // Rows are keyed by table number and shared by all entries of that table, so row i
            // collects every field read from answer row i; a table answered with three rows yields
            // three maps.
            List<Map<String, Dict>> rows = llmTableInfo.computeIfAbsent(entry.getString("llmtabnum"), k -> new ArrayList<>());
            // Answer rows are looked up by table name while the result is keyed by table number.
            JSONArray answerRows = tables.getJSONArray(entry.getString("llmtabname"));
            for (int i = 0; answerRows != null && i < answerRows.size(); i++) {
                // Rows are created on demand up to the answer's length, so a row whose fields are
                // all missing stays as an empty map.
                if (rows.size() <= i) {
                    rows.add(new LinkedHashMap<>());
                }
                Dict value = llmValue(answerRows.getJSONObject(i).get(field));
                if (value != null) {
                    rows.get(i).put(number, value);
                }
            }
        }
        IeLLMExtractResultVO resultVO = new IeLLMExtractResultVO();
        resultVO.setLlmInfo(llmInfo);
        resultVO.setLlmTableInfo(llmTableInfo);
        return resultVO;
    }

    private static Dict llmValue(Object value) {
        // Missing values and the text "not found" in any case and with surrounding spaces count as
        // absent; other values are stored as their toString under "value", so 12.5 becomes "12.5".
        if (value == null || "not found".equalsIgnoreCase(value.toString().trim())) {
            return null;
        }
        Dict dict = new Dict();
        dict.put("value", value.toString());
        return dict;
    }

    // ---- 复杂文档抽取 CTIE ----

    /**
     * 复杂文档提取-创建任务
     *
     * @param params       bizTaskId, fileUrl(附件或临时文件地址), extractTable, extractImageInDoc, docWithSiteAndPage, tableOutType
     * @param callBackInfo 回调信息 bizCloudId, bizAppId, bizCallBackService, bizCallBackMethod
     * @return AlgoResultData，data 为任务id
     */
    public String complexDocExtract(Map<String, Object> params, JSONObject callBackInfo) {
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(RequestContext.get().getTraceId());
        // The JSON round trip binds the loose parameter map onto ComplexExtractVO's typed fields.
        ComplexExtractVO extractVO = JSON.parseObject(JSON.toJSONString(params), ComplexExtractVO.class);
        logger.info("复杂文档提取-创建任务，业务任务id：{}", params.get("bizTaskId"));
        byte[] bytes;
        String fileName;
        AlgoPageNumAndFileIdVO pageVO;
        //0、文件校验：类型、大小、页数
        try {
            // validFileUrl returns the file bytes and name; type, size and page checks follow in
            // validComplexFile.
            Map<String, Object> fileMap = CommonUtil.validFileUrl(extractVO.getFileUrl());
            bytes = (byte[]) fileMap.get("bytes");
            fileName = (String) fileMap.get("fileName");
            pageVO = validComplexFile(bytes, fileName);
        } catch (KDBizException kde) {
            logger.error("复杂文档提取文件校验失败：{}", kde.getMessage(), kde);
            return ctieResult(algoResultData, OcrCommon.ResCode.PARAM_ERROR, kde.getMessage(), null);
        } catch (Exception e) {
            logger.error("复杂文档提取文件校验异常", e);
            return ctieResult(algoResultData, OcrCommon.ResCode.ERROR, ResManager.loadKDString("文件校验异常，请联系管理员处理。", "OcrServiceImpl_210", "ai-cvp-mservice"), null);
        }
        //1、许可校验
        String countKey = UUID.randomUUID().toString();
        try {
            //复杂文档提取无单独的许可倍率，按页数计
            if (!LicenseUtils.checkLicense(pageVO.getPageNum(), null, countKey)) {
                // The refusal is thrown so it reaches the catch right below, which turns it into a
                // CVP_LICENSE_ERROR result.
                throw new KDBizException(new ErrorCode("401001", ResManager.loadKDString("您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", "OcrServiceImpl_211", "ai-cvp-mservice")));
            }
        } catch (KDBizException kde) {
            logger.error("许可校验异常", kde);
            return ctieResult(algoResultData, OcrCommon.ResCode.CVP_LICENSE_ERROR, kde.getMessage(), null);
        }
        //2、创建任务，保存任务记录，启动结果拉取
        try {
            // Order matters: the remote task id is needed for the history record and the countKey
            // link, and the poller started last must find the saved record.
            String taskId = createComplexTask(bytes, fileName, pageVO, extractVO);
            saveCtieHistory(taskId, fileName, pageVO.getPageNum(), extractVO, callBackInfo);
            CommonUtil.setTaskIdAndTraceIdRelation(taskId, countKey);
            CtiePullResultServiceNew.executeQuery(RequestContext.get());
            return ctieResult(algoResultData, OcrCommon.ResCode.OK, ResManager.loadKDString("请求成功。", "OcrServiceImpl_212", "ai-cvp-mservice"), taskId);
        } catch (Exception e) {
            logger.error("复杂文档提取创建任务异常：{}", e.getMessage(), e);
            // Any failure after the license check settles the call under countKey as unsuccessful
            // before returning the error.
            LicenseUtils.ensureCallNumToAlgo(false, countKey, SourceTypeEnum.COMPLEX_DOC_EXTRACT);
            // Exceptions without a message fall back to a generic failure text.
            String message = e.getMessage() == null ? ResManager.loadKDString("请求失败。", "OcrServiceImpl_217", "ai-cvp-mservice") : e.getMessage();
            return ctieResult(algoResultData, OcrCommon.ResCode.CTIE_BIZ_ERROR, message, null);
        }
    }

    /**
     * 复杂文档提取-查询任务结果
     */
    public String queryComplexDocExtractInfo(String taskId) {
        return IeCommonUtil.queryTask(new CtieMserviceQuery(), taskId);
    }

    /**
     * Mutates and serializes the caller's result object; data is null on every error path and the
     * task id on success.
     */
    private static String ctieResult(AlgoResultData algoResultData, int errorCode, String description, Object data) {
        algoResultData.setErrorCode(errorCode);
        algoResultData.setDescription(description);
        algoResultData.setData(data);
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * Checks run in the order type, size, page count; the type is judged from the file content,
     * not the name, against the comma-separated supported list.
     */
    private static AlgoPageNumAndFileIdVO validComplexFile(byte[] bytes, String fileName) throws Exception {
        String types = ComplexDocExtract.COMPLEX_EXTRACT_SUPPORT_FILE_TYPE;
        if (!StreamHandleUtils.validFileTypeInTypes(new ByteArrayInputStream(bytes), Arrays.asList(types.split(",")))) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件格式不支持，仅支持%s格式。", "OcrServiceImpl_213", "ai-cvp-mservice"), types));
        }
        if (bytes.length > ComplexDocExtract.COMPLEX_EXTRACT_MAX_FILESIZE) {
            throw new KDBizException(ResManager.loadKDString("文件大小超出50MB，请重新上传。", "OcrServiceImpl_214", "ai-cvp-mservice"));
        }
        // Page counting may also upload the file, in which case the returned object carries a
        // fileId that createComplexTask sends instead of the bytes.
        AlgoPageNumAndFileIdVO pageVO = CommonUtil.getFilePageNumAndFilePath(new ByteArrayInputStream(bytes), fileName);
        if (pageVO.getPageNum() > ComplexDocExtract.COMPLEX_EXTRACT_MAX_FILENUM) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件页数超出%d页，请重新上传。", "OcrServiceImpl_215", "ai-cvp-mservice"), ComplexDocExtract.COMPLEX_EXTRACT_MAX_FILENUM));
        }
        return pageVO;
    }

    private static String createComplexTask(byte[] bytes, String fileName, AlgoPageNumAndFileIdVO pageVO, ComplexExtractVO extractVO) throws Exception {
        RequestContext rc = RequestContext.get();
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setCharset(StandardCharsets.UTF_8);
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        //Word 文档查询页数时已上传，传 fileId；其他文件传文件流
        if (pageVO.getFileId() != null) {
            builder.addTextBody(ComplexDocExtract.ALGO_FILE_iD, String.valueOf(pageVO.getFileId()));
        } else {
            builder.addBinaryBody("file", bytes, ContentType.MULTIPART_FORM_DATA, fileName);
        }
        // The flags are sent as String.valueOf text, so an unset flag is sent as "null";
        // tableOutType is not sent and is only stored in the history.
        builder.addTextBody(ComplexDocExtract.SOURCE_TYPE, "cvp");
        builder.addTextBody(ComplexDocExtract.TENANT_CODE, rc.getTenantCode());
        builder.addTextBody(ComplexDocExtract.TENANT_NAME, rc.getTenantInfo().getName());
        builder.addTextBody(ComplexDocExtract.EXTRACT_TABLE, String.valueOf(extractVO.getExtractTable()));
        builder.addTextBody(ComplexDocExtract.EXTRACT_IMAGE_INDOC, String.valueOf(extractVO.getExtractImageInDoc()));
        builder.addTextBody(ComplexDocExtract.EXTRACT_WORD_WITH_SITE_AND_PAGE, String.valueOf(extractVO.getDocWithSiteAndPage()));
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(ComplexDocExtract.API_URL_LLM_CREATE_TASK, builder.build());
        logger.info("复杂文档提取创建任务完成，返回结果：{}", resultStr);
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        // A non-OK code or missing data becomes a KDBizException coded CTIE_BIZ_ERROR, which
        // complexDocExtract turns into an error result.
        if (resultData.getErrorCode() != OcrConstant.OCR_ALGO_OK || resultData.getData() == null) {
            throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.CTIE_BIZ_ERROR), resultData.getDescription()));
        }
        // data is stringified and re-parsed because its runtime type is not fixed; the taskId
        // field is read from it.
        return JSON.parseObject(String.valueOf(resultData.getData())).getString("taskId");
    }

    private static void saveCtieHistory(String taskId, String fileName, int pageCount, ComplexExtractVO extractVO, JSONObject callBackInfo) {
        DynamicObject ctieObj = BusinessDataServiceHelper.newDynamicObject(ComplexDocExtract.FORMID_CTIE_HISTORY);
        // The task id must be numeric; a non-numeric id throws here and is handled by
        // complexDocExtract's failure path.
        ctieObj.set("taskid", Long.parseLong(taskId));
        ctieObj.set("docname", fileName);
        ctieObj.set("docpath", extractVO.getFileUrl());
        ctieObj.set("pagecount", pageCount);
        ctieObj.set("extracttable", extractVO.getExtractTable());
        ctieObj.set("extractimageindoc", extractVO.getExtractImageInDoc());
        ctieObj.set("docwithsiteandpage", extractVO.getDocWithSiteAndPage());
        // tableOutType is kept only in the history record, mapped to its stored output type.
        ctieObj.set("tableoutputtype", TableOutputTypeEnum.getOutputType(extractVO.getTableOutType()));
        ctieObj.set("extractstatus", ComplexDocExtract.TASK_TYPE_RUNNING);
        ctieObj.set("progressinfo", ResManager.loadKDString("复杂文档提取中", "OcrServiceImpl_216", "ai-cvp-mservice"));
        // Converting through ComplexDocCallBackVO keeps only the fields that class declares; no
        // callback info stores an empty string.
        ctieObj.set("callback", callBackInfo == null ? "" : JSON.toJSONString(callBackInfo.toJavaObject(ComplexDocCallBackVO.class)));
        // The save marks the task running so the result poller picks it up.
        ctieObj.set("modifytime", System.currentTimeMillis());
        SaveServiceHelper.save(new DynamicObject[]{ctieObj});
    }

    // ---- OCR 识别 ----

    /** 预置模板编码 -> 识别字段枚举（身份证正面为国徽面，副面为人像面） */
    private static final Map<String, Class<? extends PersetEnum>> PERSET_ENUMS = new HashMap<>(8);

    static {
        // Only these four preset templates can be recognized; getPersetEnum rejects any other
        // preset number.
        PERSET_ENUMS.put(PersetTemplate.NUM_IDCF, IDCFEnum.class);
        PERSET_ENUMS.put(PersetTemplate.NUM_IDCB, IDCBEnum.class);
        PERSET_ENUMS.put(PersetTemplate.NUM_PAYMENTRECORD, PaymentRecordEnum.class);
        PERSET_ENUMS.put(PersetTemplate.NUM_GT_PRESET, GeneralTablePresetEnum.class);
    }

    /**
     * 自定义模板/预置模板识别：文件为临时文件url或附件路径，识别结果按识别方案映射到业务对象字段
     */
    public String distinguishOcrByUrl(String businessobject, String templateNumber, String fileUrl) {
        String copyPath = null;
        AlgoResultDataVO result;
        try {
            String imagePath = fileUrl;
            // Anything not found in attachment storage, including an empty URL, is read as a
            // temporary file and copied into attachment storage, because recognition runs on an
            // attachment path.
            if (StringUtils.isEmpty(fileUrl) || !FileServiceFactory.getAttachmentFileService().exists(fileUrl)) {
                // 临时文件转存附件后识别
                Map<String, Object> file = CommonUtil.validFileUrl(fileUrl);
                copyPath = CvpFileServiceUtils.saveFile(StorageTypeEnum.ATTACHMENT, (String) file.get("fileName"), (byte[]) file.get("bytes"));
                imagePath = copyPath;
            }
            // A template number with an AlgoApiEnum entry is a preset template and uses its API
            // and field enum; any other number is handled as a custom template.
            String api = AlgoApiEnum.getValue(templateNumber);
            result = api == null ? OcrDistinguisUtils.distinguishOcrImage(businessobject, templateNumber, imagePath)
                    : OcrDistinguisUtils.distinguishPersetImage(businessobject, templateNumber, imagePath, null, api, getPersetEnum(templateNumber));
        } catch (KDBizException e) {
            logger.error("OCR 识别异常：" + templateNumber, e);
            result = AlgoResultDataVO.resultError(e.getMessage());
        } finally {
            // Runs on every exit and targets only the copy made above; copyPath stays null when
            // the URL was already an attachment.
            CommonUtil.clearUploadFile(copyPath, FileServiceTypeEnum.ATTACHMENT_FILE_SERVICE);
        }
        return JSON.toJSONString(result);
    }

    /**
     * 自定义模板/预置模板识别：data-URI 格式的 base64 文件及业务入参，识别结果按识别方案映射到业务对象字段
     */
    public String distinguishOcrImageWithParam(String businessobject, String templateNumber, String base64, Map<String, String> bizParam) {
        AlgoResultDataVO result;
        try {
            // Everything up to and including the OCR_FILE_PER marker is cut off; without the
            // marker the whole string is sent, and a null base64 throws and ends in the generic
            // error below.
            int index = base64.indexOf(OcrConstant.OCR_FILE_PER);
            String image = index < 0 ? base64 : base64.substring(index + OcrConstant.OCR_FILE_PER.length());
            String api = AlgoApiEnum.getValue(templateNumber);
            OcrAlgoDistingshInfo info;
            if (api == null) {
                HttpEntity entity = CommonUtil.getHttpEntity(image, "imageBase64", templateNumber);
                // 取算法原生结果，表格不带表头，由 setAlgoResultData 按方案映射
                AlgoResultData data = CommonUtil.requestAlgo(templateNumber, RequestContext.get().getTraceId(), entity, 2);
                // Non-object data, for example on an algorithm failure, becomes null AlgoData
                // while the error code and description are still passed on.
                AlgoData algoData = data.getData() instanceof JSONObject ? ((JSONObject) data.getData()).toJavaObject(AlgoData.class) : null;
                info = new OcrAlgoDistingshInfo(data.getRequestId(), data.getDescription(), algoData, data.getErrorCode());
            } else {
                OcrRecResponseVO vo = PresetTemplateUtils.presetDistinguishTestNew(api, getPersetEnum(templateNumber), image, bizParam);
                OcrResult ocrResult = vo.getOcrData().getOcrResult();
                // Without a recognition area there are no fields to map, so the general-table
                // results are returned directly, skipping setAlgoResultData.
                if (ocrResult.getRecognitionArea() == null) {
                    // 通用表格：没有可映射的字段，返回表格结果
                    return JSON.toJSONString(new AlgoResultDataVO(OcrCommon.ResCode.OK, "OCR success", ocrResult.getOcrGeneralTableResultList()));
                }
                // Preset results carry no algorithm request id, so the trace id is used and the
                // code is set to OK.
                info = new OcrAlgoDistingshInfo(RequestContext.get().getTraceId(), "OCR success", vo.getOcrData(), OcrConstant.OCR_ALGO_OK);
            }
            // Both paths end here: the template's cached binding object maps recognized values
            // onto the business object's fields.
            result = OcrDistinguisUtils.setAlgoResultData(businessobject,
                    OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber), info);
        } catch (KDBizException e) {
            logger.error("OCR 识别异常：" + templateNumber, e);
            result = AlgoResultDataVO.resultError(e.getMessage());
        } catch (Exception e) {
            logger.error("OCR 识别异常：" + templateNumber, e);
            result = AlgoResultDataVO.resultError(ResManager.loadKDString("OCR 识别异常，请联系管理员查看日志。", "OcrServiceImpl_401", "ai-cvp-mservice"));
        }
        return JSON.toJSONString(result);
    }

    private static Class<? extends PersetEnum> getPersetEnum(String templateNumber) {
        // Lookup uses the template number; an unmapped preset template throws a KDBizException
        // that both OCR methods turn into an error result.
        Class<? extends PersetEnum> clazz = PERSET_ENUMS.get(templateNumber);
        if (clazz == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("预置模板%s暂不支持识别。", "OcrServiceImpl_402", "ai-cvp-mservice"), templateNumber));
        }
        return clazz;
    }

    // ---- 其他服务 ----

    /**
     * 视觉识别许可校验：同时具备识别与设计许可，或具备纯识别许可
     */
    public String checkCVPLicense() {
        if (LicenseUtils.checkLicenseWithDROrRN()) {
            // A pass returns a success result whose data is TRUE; a failure returns NO_AUTHORITY.
            return JSON.toJSONString(AlgoResultData.success(Boolean.TRUE));
        }
        logger.info("视觉识别许可校验未通过");
        return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.NO_AUTHORITY,
                ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "OcrServiceImpl_901", "ai-cvp-common")));
    }

    /**
     * 抽取文本中变量（子实体）及其取值的位置
     *
     * @param extractStr 待抽取的文本
     * @return AlgoResultData，data 为 List&lt;VariableSiteVO&gt;
     */
    public String extractVariablesSite(String extractStr) {
        // A null or blank text is rejected before any algorithm request.
        if (extractStr == null || extractStr.trim().isEmpty()) {
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.PARAM_ERROR, OcrCommon.ResCode.get_param_error().getMessage()));
        }
        AlgoResultData result = postAlgoForm(OcrConstant.EXTRACT_VARIABLE_SITE, "content", extractStr);
        // Only successful data is converted to typed VariableSiteVO items; a failure result is
        // returned as received.
        if (result.getErrorCode() == OcrConstant.OCR_ALGO_OK) {
            result.setData(JSON.parseArray(JSON.toJSONString(result.getData()), VariableSiteVO.class));
        }
        return JSON.toJSONString(result);
    }

    /**
     * 合同红线条款变更：docx 合同的段落与红线条款比对
     *
     * @param docUrl 合同文档（附件或临时文件地址）
     * @param redStr 红线条款：JSON {书签: 条款} 或每行“书签: 条款”
     * @return AlgoResultData，data 为 List&lt;RedClauseAlterVO&gt;
     */
    public String getContractRedClauseAlter(String docUrl, String redStr) {
        if (docUrl == null || docUrl.trim().isEmpty() || redStr == null || redStr.trim().isEmpty()) {
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.PARAM_ERROR, OcrCommon.ResCode.get_param_error().getMessage()));
        }
        List<ParagraphLayouts> layouts;
        try {
            // Non-docx files and unreadable documents both end in
            // RED_CLAUSE_CHANGE_UNSUPPORT_DOC_TYPE with the parser's message.
            layouts = docxLayouts(docUrl);
        } catch (KDBizException | IOException e) {
            logger.error("红线条款变更文档解析失败：{}", e.getMessage(), e);
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.RED_CLAUSE_CHANGE_UNSUPPORT_DOC_TYPE, e.getMessage()));
        }
        // The layouts are sent under the same form field name as the quick document diff, with the
        // clause text added as redStr.
        AlgoResultData result = postAlgoForm(OcrConstant.EXTRACT_RED_CLAUSE_ALTER, OcrConstant.ALGO_QUICK_DOC_DIFF, JSON.toJSONString(layouts), "redStr", redStr);
        if (result.getErrorCode() != OcrConstant.OCR_ALGO_OK) {
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.RED_CLAUSE_ALGO_ERROR, result.getDescription()));
        }
        // Typed RedClauseAlterVO items replace the raw data; algorithm failures were already
        // remapped to RED_CLAUSE_ALGO_ERROR.
        result.setData(JSON.parseArray(JSON.toJSONString(result.getData()), RedClauseAlterVO.class));
        return JSON.toJSONString(result);
    }

    /**
     * docx 文档（附件或临时文件）的段落分布
     */
    static List<ParagraphLayouts> docxLayouts(String fileUrl) throws IOException {
        Map<String, Object> fileMap = CommonUtil.validFileUrl(fileUrl);
        String fileName = (String) fileMap.get("fileName");
        // Only the file name's extension is checked, case-insensitively through the English-locale
        // lowercase; any other extension throws KDBizException.
        if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".docx")) {
            throw new KDBizException(ResManager.loadKDString("文档格式不支持，仅支持docx格式。", "OcrServiceImpl_902", "ai-cvp-common"));
        }
        return CommonUtil.getParagrapLayout(new ByteArrayInputStream((byte[]) fileMap.get("bytes")));
    }

    /**
     * 表单方式请求算法服务，返回算法结果；请求异常时返回错误结果
     */
    static AlgoResultData postAlgoForm(String api, String... nameValues) {
        // Arguments are read as name, value pairs; an odd trailing name is ignored, so ("a", "1",
        // "b") sends only a=1.
        List<NameValuePair> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        try {
            // The form is UTF-8 URL-encoded; any exception is logged and returned as an ERROR
            // result instead of being thrown.
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, new UrlEncodedFormEntity(pairs, StandardCharsets.UTF_8));
            return JSON.parseObject(resultStr, AlgoResultData.class);
        } catch (Exception e) {
            logger.error("请求算法服务{}异常：{}", api, e.getMessage(), e);
            return AlgoResultData.error(OcrCommon.ResCode.ERROR, e.getMessage());
        }
    }
}
