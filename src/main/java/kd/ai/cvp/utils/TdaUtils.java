/*
 * Runs document difference analysis: it builds the parameters that open the modal comparison form,
 * handles that form's custom-control events, and serves service callers that pass two attachment
 * URLs and a plan number. Starting a task validates both files in parallel, pre-checks licensed
 * page quota under a random count key, posts a multipart request to the remote create-task
 * endpoint and saves a "running" history row. Results arrive either by a short direct pull from
 * the page or by the scheduled batch update; both write status, encrypted result data and page
 * images through execNotRunningTask. The shared distributed-cache key "directPullList" keeps those
 * two paths from handling the same task at once.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.TdaCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.param.OcrParam;
import kd.ai.cvp.entity.tda.CompareData;
import kd.ai.cvp.entity.tda.CompareResult;
import kd.ai.cvp.entity.tda.InitCustomVO;
import kd.ai.cvp.entity.tda.StartComparison;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.TdaBatchTaskInfoResult;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.TdaCancelTaskVO;
import kd.ai.cvp.entity.tda.TdaInitFileInfo;
import kd.ai.cvp.entity.tda.TdaOneHistory;
import kd.ai.cvp.entity.tda.TdaOneTaskInfo;
import kd.ai.cvp.entity.tda.TdaPlanIgnore;
import kd.ai.cvp.entity.tda.TdaTaskDelVO;
import kd.ai.cvp.entity.tda.algoCompare.AlgoCompareData;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.entity.tda.algoCompare.DiffDetails;
import kd.ai.cvp.entity.tda.algoCompare.DiffEntityVO;
import kd.ai.cvp.entity.tda.algoCompare.DiffSummary;
import kd.ai.cvp.entity.tda.algoCompare.TabInfo;
import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;
import kd.ai.cvp.task.TdaFlushDataExcutors;
import kd.bos.ai.util.JsonUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 差异比对算法
 */
public class TdaUtils {
    static private Log LOGGER = LogFactory.getLog(TdaUtils.class);

    /**
     * Sent to the web control as the "startComparison" payload when the license pre-check fails in
     * tdaStartTask. This lets the front end tell a license failure apart from a normal reply,
     * which carries a task id under the same key.
     */
    private final static String VALID_LICENSE_ERROR = "validLicenseError";

    /**
     * Resource project key passed to every ResManager.loadKDString call here, so each localized
     * message is looked up in this project's resource bundle.
     */
    private final static String KEY_COMMON = "ai-cvp-common";

    /**
     * Distributed cache region "ai-cvp". The only key this class uses is "directPullList", a JSON
     * array of task ids as strings. updateBillDirectPullList adds to it, releasePullList removes
     * from it and filterDirectPullTasks reads it.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ai-cvp");


    /**
     * All members are static. The constructor throws, so even a reflective attempt to instantiate
     * the class fails.
     */
    private TdaUtils() {
        throw new KDBizException("init error");
    }


    /**
     * 初始化自定义控件数据
     */
    public static void initCustom(IFormView view) {
        // Builds one InitCustomVO and sends it to the "customtda" control under "init". The branch
        // is chosen by tda_operate_type: test, show an existing task, create from a bill with
        // preset files, or any other value (including null), which treats baseFile/compareFile
        // parameters as JSON sent directly by a business bill. The upload URL is derived from the
        // domain context URL so the control can post attachments.
        String domainContextUrl = UrlService.getDomainContextUrl();
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        FormShowParameter showParameter = view.getFormShowParameter();
        String opreate = showParameter.getCustomParam("tda_operate_type");
        // The parameter is unboxed to a primitive long. It is set on the VO after the branch, so
        // every branch that reaches the end carries the plan id.
        long planId = showParameter.getCustomParam("tda_plan_id");
        String baseFileStr = showParameter.getCustomParam("baseFile");
        String compareFileStr = showParameter.getCustomParam("compareFile");
        InitCustomVO initDataVO;
        if ("tda_test_task".equals(opreate)) {
            initDataVO = new InitCustomVO(opreate, attUrl);
        } else if ("tda_show_task".equals(opreate)) {
            String billId = showParameter.getCustomParam("billid");
            boolean useTaskId = showParameter.getCustomParam("useTaskId");
            QFilter historyFilter;
            // getHistoryShowParameter sets useTaskId to false, so history opened from a list is
            // looked up by primary key "id". Otherwise the remote algorithm task id in column
            // "taskid" is used.
            if (!useTaskId) {
                long fid = showParameter.getCustomParam("id");
                historyFilter = new QFilter("id", "=", fid);
            } else {
                String taskId = showParameter.getCustomParam("taskId");
                historyFilter = new QFilter("taskid", "=", taskId);
            }

            TdaOneTaskInfo oneTaskInfo = getTdaOneTaskInfo(historyFilter, planId);
            // A null result means no history row matched the filter. The control gets
            // "tdaBreakOff" TRUE and the method returns before "init" is sent, so the page
            // receives no initial data.
            if (oneTaskInfo == null) {
                String message = ResManager.loadKDString("该任务不存在或已取消，请确定该比对任务的状态后再试。", "TdaInfoPlugin_1", KEY_COMMON);
                LOGGER.info(String.format("视觉识别服务-差异分析，%s", message));
                view.showTipNotification(message);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                return;
            }
            initDataVO = new InitCustomVO(opreate, attUrl, billId, oneTaskInfo.getFileData(), oneTaskInfo.getTdaData());
        } else if ("tda_create_task".equals(opreate)) {
            Object billId = showParameter.getCustomParam("billid");
            initDataVO = new InitCustomVO(opreate, attUrl, String.valueOf(billId));
            // Reads files preset by the parent page. In the shown helper every path returns a
            // non-null object, and a side that fails validation comes back as an empty attachment
            // object rather than null.
            TdaInitFileInfo tdaInitFileInfo = getBizBillFileInfo(view);
            if (null != tdaInitFileInfo) {
                InitTdaTieAttData baseAttData = tdaInitFileInfo.getBaseAttData();
                InitTdaTieAttData compareAttData = tdaInitFileInfo.getCompareAttData();
                initDataVO.setBaseAttData(baseAttData);
                initDataVO.setCompareAttData(compareAttData);
            }
        } else {
            // Fallback for any other operate type. validAndSetParam swallows its own failures, so
            // "init" is still sent, just without base or compare file data, when the bill's
            // parameters are invalid.
            Object billId = showParameter.getCustomParam("billid");
            initDataVO = new InitCustomVO(opreate, attUrl, String.valueOf(billId));
            validAndSetParam(initDataVO, baseFileStr, compareFileStr);
        }
        initDataVO.setPlanId(planId);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initDataVO);


    }

    /**
     * 从父页面获取数据，设置预传值，用于发起比较
     */
    private static TdaInitFileInfo getBizBillFileInfo(IFormView view) {
        // The parent page stores a JSON TdaInitFileInfo in its page cache under "tdaFileInfo". A
        // missing page id, a missing parent view, an empty cache entry or an unparseable value
        // each return an empty TdaInitFileInfo instead of null, so the caller can always read it.
        TdaInitFileInfo tdaInitFileInfo = new TdaInitFileInfo();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam("pageId");
        if (null == parentPageId) {
            LOGGER.error("parent pageId is null,default with no file select.");
            return tdaInitFileInfo;
        }

        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (null == parentView) {
            LOGGER.info("parent view is null,default with no file select.");
            return tdaInitFileInfo;
        }
        IPageCache pageCache = parentView.getPageCache();
        String fileInfo = pageCache.get("tdaFileInfo");
        if (StringUtils.isEmpty(fileInfo)) {

            LOGGER.info("no preset file,return");

            return tdaInitFileInfo;
        }
        tdaInitFileInfo = JSON.parseObject(fileInfo, TdaInitFileInfo.class);
        if (null == tdaInitFileInfo) {
            LOGGER.error("未转换为可识别的对象，结束。");
            return new TdaInitFileInfo();
        }
        InitTdaTieAttData baseAttData = tdaInitFileInfo.getBaseAttData();
        InitTdaTieAttData compareAttData = tdaInitFileInfo.getCompareAttData();

        // Each side is validated on its own, tagged "b" for base and "c" for compare. A failing
        // side is replaced by an empty InitTdaTieAttData, so a valid preset file on the other side
        // is still shown. Errors are logged at info level only.
        try {
            CommonUtil.validFileWhenInit(baseAttData, "b");
        } catch (Exception e) {
            LOGGER.info("校验异常，记录日志,并清空对应的文件信息", e);
            tdaInitFileInfo.setBaseAttData(new InitTdaTieAttData());
        }

        try {
            CommonUtil.validFileWhenInit(compareAttData, "c");
        } catch (Exception e) {
            LOGGER.info("校验异常，记录日志,并清空对应的文件信息", e);
            tdaInitFileInfo.setCompareAttData(new InitTdaTieAttData());
        }

        return tdaInitFileInfo;
    }

    /**
     * 校验并设置入参
     */
    private static void validAndSetParam(InitCustomVO initDataVO, String baseFileStr, String compareFileStr) {
        // validParam throws when a URL or file name is missing or the attachment does not exist.
        // After that, each attachment is copied to a temp file and its id is added to the same map
        // under "tempFileId". Any exception is logged as a warning and leaves the VO without
        // files.
        try {
            Map<String, Map<String, String>> resultMap = validParam(baseFileStr, compareFileStr);
            Map<String, String> baseFile = resultMap.get("baseFile");
            Map<String, String> compareFile = resultMap.get("compareFile");

            String baseUrl = baseFile.get("url");
            String compareUrl = compareFile.get("url");

            baseFile.put("tempFileId", CvpFileServiceUtils.attFile2TempFile(baseUrl));
            compareFile.put("tempFileId", CvpFileServiceUtils.attFile2TempFile(compareUrl));

            initDataVO.setBaseFile(baseFile);
            initDataVO.setCompareFile(compareFile);
        } catch (Exception e) {
            LOGGER.warn("业务单据请求直接创建任务失败,异常为", e);
        }
    }

    /**
     * 初始化时校验参数是否合法
     */
    private static Map<String, Map<String, String>> validParam(String baseFileStr, String compareFileStr) {
        // Both JSON strings are parsed as raw maps. The base side is checked first and needs a
        // non-empty "url" that exists in the attachment file service and a non-empty "fileName".
        // For example, a valid base with an empty compare url raises the TdaUtils_051 error, while
        // an invalid base raises TdaUtils_050 without checking compare.
        Map<String, Map<String, String>> resultMap = new HashMap<>(10);
        Map<String, String> baseFileMap = JSON.parseObject(baseFileStr, Map.class);
        Map<String, String> compareFileMap = JSON.parseObject(compareFileStr, Map.class);

        String baseUrl = baseFileMap.get("url");
        String baseFileName = baseFileMap.get("fileName");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String compareUrl = compareFileMap.get("url");
        String compareFileName = compareFileMap.get("fileName");

        if (!StringUtils.isEmpty(baseUrl) && fileService.exists(baseUrl) && !StringUtils.isEmpty(baseFileName)) {
            if (!StringUtils.isEmpty(compareUrl) && fileService.exists(compareUrl) && !StringUtils.isEmpty(compareFileName)) {
                resultMap.put("baseFile", baseFileMap);
                resultMap.put("compareFile", compareFileMap);
                return resultMap;
            } else {
                LOGGER.error("业务单据快速开始比对失败，比对文件相关参数为空。");
                throw new KDBizException(ResManager.loadKDString("业务单据快速开始比对失败,比对文档必要参数为空。", "TdaUtils_051", KEY_COMMON));
            }
        } else {
            LOGGER.error("业务单据快速开始比对失败，源文件相关参数为空。");
            throw new KDBizException(ResManager.loadKDString("业务单据快速开始比对失败,源文档必要参数为空。", "TdaUtils_050", KEY_COMMON));
        }
    }

    /**
     * 读网络文本文件
     */
    public static String netTxtFile2Json(String filePath) {
        // Reads the whole attachment as text, one character at a time. InputStreamReader without a
        // charset uses the JVM default charset. An IOException is logged and yields an empty
        // string, which getCompareData then passes to the JSON parser.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
            Reader reader = new InputStreamReader(in);
            StringBuilder content = new StringBuilder();
            int ch;
            while ((ch = reader.read()) != -1) {
                content.append((char) ch);
            }
            return content.toString();
        } catch (IOException ioe) {
            LOGGER.error("获取文件io异常", ioe);
            return "";
        }
    }


    /**
     * 构造测试所需要的入参
     */
    public static FormShowParameter getTestShowParameter(long tdaPlanId) {
        // Test mode carries only a plan id and no bill, so initCustom takes the "tda_test_task"
        // branch and tdaStartTask later runs with isSave false.
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("tda_plan_id", tdaPlanId);
        showParameter.setCustomParam("tda_operate_type", "tda_test_task");
        return showParameter;
    }

    /**
     * 构造入参
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        // Loads the history row, then a plan whose business object id equals the row's
        // "businessobj". Either lookup failing throws a KDBizException, so the form is never
        // opened for a row whose plan was deleted.
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_tda_task_history", "id,billname,billno,billid,businessobj", new QFilter[]{qFilter});
        if (null == historyObj) {
            throw new KDBizException("查询不到记录，请刷新后重试！");
        }
        Object businessobj = historyObj.get("businessobj");
        QFilter busFilter = new QFilter("businessobject.id", "=", businessobj);
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle("cvp_tda_plan", "id", new QFilter[]{busFilter});
        if (null == planObj) {
            throw new KDBizException(ResManager.loadKDString("方案已被删除，无法查询该历史记录，请重新比对后再试。", "TdaUtils_0030", KEY_COMMON));
        }
        FormShowParameter showParameter = getFormShowParameter();
        // 比对目标
        showParameter.setCustomParam("id", id);
        // useTaskId false makes initCustom filter by this primary key rather than by the remote
        // task id. billid is stored as a string because initCustom passes it straight into
        // InitCustomVO.
        showParameter.setCustomParam("useTaskId", false);
        showParameter.setCustomParam("tda_plan_id", planObj.getPkValue());
        showParameter.setCustomParam("tda_operate_type", "tda_show_task");
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        showParameter.setCustomParam("tda_bill_number", historyObj.getString("billno"));
        showParameter.setCustomParam("tda_bill_name", historyObj.getString("billname"));
        return showParameter;
    }

    /**
     * 构造入参
     */
    public static FormShowParameter getFormShowParameter() {
        // Shared base for every comparison form opened here: form cvp_tda_info, shown modal at 90%
        // of width and height. Callers then add the operate type and plan parameters.
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        showParameter.setFormId("cvp_tda_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }

    /**
     * 差异分析-微服务区分  创建分析任务
     */
    public static String tdaCreateTaskForMservice(String baseUrl, String compareUrl, String planNumber, String billId) {
        // Entry point for callers without a form view; it always returns a JSON AlgoResultData.
        // The order matters: buildParam resolves real paths and file names, tdaMserviceParamValid
        // checks existence, refreshes temp files and validates pages, and bizValid fills planMap.
        // Then tdaStartTaskForMservice checks the license and creates the task. The catches below
        // only cover those first three steps, because the last call returns its own error JSON.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(OcrCommon.ResCode.OK);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "TdaUtils_056", KEY_COMMON));
        try {
            // 构建参数
            StartComparison tdaComparisonObj = buildParam(baseUrl, compareUrl);
            // 引擎层校验文件
            Map<String, AlgoPageNumAndFileIdVO> algoTempFileMap = tdaMserviceParamValid(tdaComparisonObj, planNumber, billId);
            // 业务数据校验
            Map<String, Object> planMap = new HashMap<>(10);
            bizValid(planNumber, billId, planMap);
            return tdaStartTaskForMservice(tdaComparisonObj, planMap, algoTempFileMap, billId);
        } catch (KDBizException ke) {
            LOGGER.error("业务异常，请查看日志分析。traceId:{}", traceId, ke);
            ErrorCode errorCode = ke.getErrorCode();
            String message = errorCode.getMessage();
            String code = errorCode.getCode();
            // The ErrorCode code string becomes the numeric error code. For example, bizValid's
            // "40002" becomes 40002, while an empty code falls back to OcrCommon.ResCode.ERROR.
            algoResultData.setErrorCode(StringUtils.isEmpty(code) ? OcrCommon.ResCode.ERROR : Integer.parseInt(code));
            algoResultData.setDescription(StringUtils.isEmpty(message) ? "业务异常，请联系管理员查看。" : message);
            algoResultData.setData(null);
        } catch (Exception e) {
            LOGGER.error("业务异常，请查看日志分析。traceId:{}", traceId, e);
            algoResultData.setErrorCode(OcrCommon.ResCode.ERROR);
            algoResultData.setDescription(StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : ResManager.loadKDString("未知异常，请联系管理员查看。", "TdaUtils_057", KEY_COMMON));
            algoResultData.setData(null);
        }
        return SerializationUtils.toJsonString(algoResultData);
    }

    /**
     * 校验差异分析方案、业务单据等
     */
    private static void bizValid(String planNumber, String billId, Map<String, Object> map) {
        // map is an output parameter. It receives businessObject, businessConfig, planName and
        // planId, which tdaStartTaskForMservice and saveAndTrickUpdate read back by these exact
        // keys.
        LOGGER.info("biz valid begin..");
        if (StringUtils.isEmpty(planNumber)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("差异分析方案不能为空，请核实后重试。", "TdaUtils_052", KEY_COMMON)));
        }
        QFilter filter = new QFilter("number", "=", planNumber);
        DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
        if (null == tdaPlan) {
            throw new KDBizException(new ErrorCode("40008", ResManager.loadKDString("差异分析方案已被删除，请配置好差异分析方案后再试！", "TdaUtils_053", KEY_COMMON)));
        }
        // The business object number is stored before its emptiness check, so the map already
        // holds it when the 40002 error is thrown.
        String bizFormId = tdaPlan.getDynamicObject("businessobject").getString("number");
        map.put("businessObject", bizFormId);
        if (StringUtils.isEmpty(bizFormId)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("方案编码不包含有效的业务对象，请核实后重试。", "TdaUtils_054", KEY_COMMON)));
        }

        String bizField = tdaPlan.getString("field");
        map.put("businessConfig", bizField);

        String planName = tdaPlan.getString("name");
        map.put("planName", planName);
        map.put("planId", tdaPlan.getPkValue());

        // billId is optional here. When it is given, the record must exist in the plan's business
        // form, otherwise 40009 is thrown.
        if (StringUtils.isNotEmpty(billId)) {
            QFilter qFilter = new QFilter("id", "=", billId);
            DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(bizFormId, "id", new QFilter[]{qFilter});
            if (null == bizObj) {
                throw new KDBizException(new ErrorCode("40009", ResManager.loadKDString("业务单据不存在，请核实后再试。", "TdaUtils_055", KEY_COMMON)));
            }
        }
    }


    public static String tdaStartTaskForMservice(StartComparison tdaComparisonObj, Map<String, Object> planMap, Map<String, AlgoPageNumAndFileIdVO> validMap, String billId) {
        // Works in three phases, and each phase returns its own error JSON: refresh the temp files
        // and read the plan's ignore list, pre-check the license under a fresh countKey, then post
        // the create-task request and save history. Only a failure in the third phase calls
        // LicenseUtils.ensureCallNumToAlgo with false for the countKey. The first two phases fail
        // before any request is sent.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();
        algoResultData.setRequestId(traceId);
        algoResultData.setErrorCode(OcrCommon.ResCode.OK);
        algoResultData.setDescription(ResManager.loadKDString("请求成功。", "TdaUtils_056", KEY_COMMON));

        Object businessConfig = planMap.get("businessConfig");
        Object planIdObj = planMap.get("planId");
        StartComparisonFile baseFile = null;
        StartComparisonFile compareFile = null;
        String baseFileUrl = null;
        String compareFileUrl = null;
        List<String> ignoreList = null;
        try {
            // 校验文档存在否以及更新缓存tempFileId
            baseFile = tdaComparisonObj.getBaseFile();
            compareFile = tdaComparisonObj.getCompareFile();
            String baseTempFileId = baseFile.getTempFileId();
            baseFileUrl = baseFile.getUrl();
            String compareTempFileId = compareFile.getTempFileId();
            compareFileUrl = compareFile.getUrl();
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            // The temp file ids are replaced with the ones LocalTempFileCache returns for each
            // URL. The streams opened later use these returned ids, not the ones passed in.
            baseFile.setTempFileId(LocalTempFileCache.updateTempFileId(baseTempFileId, baseFileUrl, FileValidTypeEnum.BASE, attachmentFileService));
            compareFile.setTempFileId(LocalTempFileCache.updateTempFileId(compareTempFileId, compareFileUrl, FileValidTypeEnum.COMPARISON, attachmentFileService));
            // An empty plan id becomes "", and Long.parseLong("") throws a NumberFormatException.
            // That lands in the generic catch below and yields ResCode.ERROR.
            ignoreList = getIgnoreItemScore(ObjectUtils.isEmpty(planIdObj) ? "" : planIdObj.toString());
        } catch (KDBizException kde) {
            LOGGER.error("业务异常，请查看日志分析。traceId:{}", traceId, kde);
            algoResultData.setErrorCode(OcrCommon.ResCode.TDA_FILE_ERROR);
            algoResultData.setDescription(StringUtils.isNotEmpty(kde.getMessage()) ? kde.getMessage() : ResManager.loadKDString("文件异常，请联系管理员查看。", "TdaUtils_057", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            LOGGER.error("未知异常。traceId:{}", traceId, e);
            algoResultData.setErrorCode(OcrCommon.ResCode.ERROR);
            algoResultData.setDescription(StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : ResManager.loadKDString("未知异常，请联系管理员查看。", "TdaUtils_058", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        }

        // license校验
        String countKey = UUID.randomUUID().toString();
        try {
            boolean status = preCheckLicense(countKey, validMap);
            LOGGER.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
            if (!status) {
                throw new KDBizException(new ErrorCode("40011", ResManager.loadKDString("没有视觉识别任何许可或者许可权限检查失败。", "TdaUtils_059", KEY_COMMON)));
            }
        } catch (KDBizException e) {
            LOGGER.error("许可校验异常,traceId:{}", traceId, e);
            String code = e.getErrorCode().getCode();
            String message = e.getErrorCode().getMessage();
            // The license error code string is parsed into the numeric result code. An empty code
            // falls back to 401001, and the localized license message fills in an empty
            // description.
            algoResultData.setErrorCode(StringUtils.isNotEmpty(code) ? Integer.parseInt(code) : 401001);
            algoResultData.setDescription(StringUtils.isNotEmpty(message) ? message : ResManager.loadKDString("许可校验失败，请联系管理员查看。", "TdaUtils_058", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Exception e) {
            LOGGER.error("未知异常。traceId:{}", traceId, e);
            algoResultData.setErrorCode(40000);
            algoResultData.setDescription(StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : ResManager.loadKDString("许可校验失败，请联系管理员查看。", "TdaUtils_058", KEY_COMMON));
            algoResultData.setData(null);
            return SerializationUtils.toJsonString(algoResultData);
        }

        // Keys "baseFile" and "compareFile" are filled by validFileParam's worker threads. Each
        // value carries the page count and an optional algorithm file id.
        AlgoPageNumAndFileIdVO baseVO = validMap.get("baseFile");
        AlgoPageNumAndFileIdVO compareVO = validMap.get("compareFile");
        try {
            // 打开临时文件流
            try (InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseFile.getTempFileId());
                 InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareFile.getTempFileId())) {
                // Both temp streams stay open in try-with-resources until the POST finishes. The
                // multipart builder only reads a binary body when the entity is written, so
                // closing them earlier would send empty or broken parts.
                if (null == baseIn || null == compareIn) {
                    throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
                }

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                multipartEntityBuilder.addTextBody("businessConfig", businessConfig.toString());
                multipartEntityBuilder.addTextBody("sourceType", "cvp");
                // The ignore list is the plan's mulignore values mapped to entity strings and
                // serialized as a JSON array. For example, an empty mulignore sends "[]".
                multipartEntityBuilder.addTextBody("ignoreItem", JSON.toJSONString(ignoreList));
                multipartEntityBuilder.addTextBody("resultTime", "true");
                // When validation returned no file id, the file bytes go in the "originalFile"
                // part. Otherwise only "originalFileId" is sent as text and the open stream is not
                // attached.
                if (Objects.isNull(baseVO.getFileId())) {
                    LOGGER.info("源文件传递文件流...");
                    multipartEntityBuilder.addBinaryBody("originalFile", baseIn, ContentType.MULTIPART_FORM_DATA, baseFile.getFileName());
                } else {
                    multipartEntityBuilder.addTextBody("originalFileId", baseVO.getFileId() + "");
                }
                if (Objects.isNull(compareVO.getFileId())) {
                    LOGGER.info("比对文件传递文件流...");
                    multipartEntityBuilder.addBinaryBody("compareFile", compareIn, ContentType.MULTIPART_FORM_DATA, compareFile.getFileName());
                } else {
                    multipartEntityBuilder.addTextBody("compareFileId", compareVO.getFileId() + "");
                }
                HttpEntity httpEntity = multipartEntityBuilder.build();
                LOGGER.info("TDA 创建分析任务");
                long startTime = System.currentTimeMillis();
                String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/createTask", httpEntity);
                long endTime = System.currentTimeMillis();
                LOGGER.info(String.format("TDA 创建分析任务完成,请求返回结果：%s", resultStr));
                // The response's data field is parsed again as a JSON object for taskId and
                // createTime. A null data field throws, so the outer catch reports the failed call
                // and returns ResCode.ERROR.
                AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
                Object data = resultData.getData();
                Object taskId = null;
                Object createTime = null;
                if (null == data) {
                    throw new KDBizException("创建文档差异分析任务失败，请联系管理员处理。");
                }
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                createTime = createTaskObj.get("createTime");
                // 开始保存缓存抬头
                saveAndTrickUpdate(billId, planMap, baseFile, compareFile, baseVO, compareVO, resultData.getErrorCode(), taskId.toString(), startTime, endTime, createTime, countKey);
                // The success payload holds only the remote task id. The client uses it for later
                // polling.
                Map<String, Object> map = new HashMap<>(1);
                map.put("taskId", taskId);
                algoResultData.setData(map);
                return SerializationUtils.toJsonString(algoResultData);
            }
        } catch (Exception e) {
            LOGGER.error(" 差异分析 微服务处理异常。traceId:{}", traceId, e);
            LicenseUtils.ensureCallNumToAlgo(false, countKey, SourceTypeEnum.FILEDIFFERENCE);
            algoResultData.setData(null);
            algoResultData.setRequestId(traceId);
            algoResultData.setDescription(ResManager.loadKDString("请求失败。", "IeUtils_006", KEY_COMMON));
            algoResultData.setErrorCode(OcrCommon.ResCode.ERROR);
            return SerializationUtils.toJsonString(algoResultData);
        }
    }

    private static void saveAndTrickUpdate(String billId, Map<String, Object> planMap, StartComparisonFile baseFile, StartComparisonFile compareFile, AlgoPageNumAndFileIdVO baseVO, AlgoPageNumAndFileIdVO compareVO, int errorCode, String taskId, long startTime, long endTime, Object createTime, String countKey) {
        // planMap values come from bizValid. Bill number and name are only looked up for the
        // history row, and a failed lookup is logged while both stay as empty strings.
        Object bizObject = planMap.get("businessObject");
        Object planName = planMap.get("planName");
        Object planId = planMap.get("planId");

        String billno = "";
        String billName = "";

        try {
            // Loads the business record by the numeric billId. Basedata entities keep their code
            // in "number" and other forms in "billno", which is why the entity type is checked
            // before choosing the field.
            DynamicObject bizObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(billId), bizObject.toString(), "id,billno,number,name");
            if (null != bizObj) {
                if (MetadataServiceHelper.getDataEntityType(bizObject.toString()) instanceof BasedataEntityType) {
                    billno = bizObj.getString("number");
                } else {
                    billno = bizObj.getString("billno");
                }
                billName = bizObj.getString("name");
            }
        } catch (Exception e) {
            LOGGER.error("error in bizobject");
        }
        // Records the API call with its elapsed time in milliseconds. For example, startTime 1000
        // and endTime 2200 log 1200.
        OcrControlUtils.saveApiInfo("D", errorCode, planId, planName.toString(),
                endTime - startTime, RequestContext.get(), bizObject.toString(), taskId);

        DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
        historyTask.set("billid", billId);
        historyTask.set("billno", billno);
        historyTask.set("billname", billName);
        historyTask.set("billcreaterid", RequestContext.get().getCurrUserId());
        historyTask.set("billvalid", "1");
        // createTime from the remote response is treated as epoch milliseconds. When it is absent,
        // the current time is used.
        historyTask.set("billcreatedate", createTime != null ? new Date((Long) createTime) : new Date());
        historyTask.set("billoriginaldoc", baseFile.getFileName());
        historyTask.set("billcomparedoc", compareFile.getFileName());
        historyTask.set("billoriginaldocpath", baseFile.getUrl());
        historyTask.set("billcomparedocpath", compareFile.getUrl());
        // Status "running" is what the later SQL updates match on with "fbillstatus=?", so rows
        // saved with any other status would never receive results.
        historyTask.set("billstatus", "running");
        historyTask.set("taskid", taskId);
        historyTask.set("planname", planName);
        historyTask.set("businessobj", bizObject.toString());
        int basePageNum = baseVO.getPageNum();
        int comparePageNum = compareVO.getPageNum();

        LOGGER.info("basePageNum:{},comparePageNum:{}", basePageNum, comparePageNum);
        // totalpage is the sum of both files' pages, for example 3 + 5 = 8. tdaQueryDataForBill
        // compares it with the direct-pull page limit.
        historyTask.set("totalpage", basePageNum + comparePageNum);
        SaveServiceHelper.save(new DynamicObject[]{historyTask});

        // The mapping is written only after the history row is saved, so the cache never points at
        // a task without a history record.
        setTracIdAndTaskId(String.valueOf(taskId), countKey);

        //异步更新任务状态
        TdaFlushDataExcutors.excuteTask(RequestContext.get());
    }

    /**
     * 微服务差异分析 参数校验
     */
    private static Map<String, AlgoPageNumAndFileIdVO> tdaMserviceParamValid(StartComparison tdaComparisonObj, String planNumber, String billId) throws Exception {
        // A ConcurrentHashMap is used because validFileParam's two pool threads write into it at
        // the same time.
        Map<String, AlgoPageNumAndFileIdVO> validMap = new ConcurrentHashMap<>(10);
        if (null == tdaComparisonObj) {
            String errorTips = ResManager.loadKDString("文件重复性校验失败，必要参数为空。", "TdaUtils_001", KEY_COMMON);
            throw new KDBizException(new ErrorCode("40002", errorTips));
        }

        StartComparisonFile compareFile = tdaComparisonObj.getCompareFile();
        StartComparisonFile baseFile = tdaComparisonObj.getBaseFile();

        // buildParam sets the temp ids to "" rather than null, so this null check passes for them.
        // What it catches are missing URLs and missing file objects.
        if (null == baseFile || null == baseFile.getTempFileId() || null == baseFile.getUrl() ||
                null == compareFile || null == compareFile.getTempFileId() || null == compareFile.getUrl()) {
            String errorTips = ResManager.loadKDString("文件重复性校验失败，必要参数为空。", "TdaUtils_001", KEY_COMMON);
            throw new KDBizException(new ErrorCode("40002", errorTips));
        }

        String baseUrl = baseFile.getUrl();
        String baseTempFileId = baseFile.getTempFileId();
        String compareUrl = compareFile.getUrl();
        String compareTempFileId = compareFile.getTempFileId();

        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        boolean baseExists = attachmentFileService.exists(baseUrl);
        if (!baseExists) {
            throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("原文档不存在，请上传后重试！", "TdaUtils_050", KEY_COMMON)));
        }
        boolean compareExists = attachmentFileService.exists(compareUrl);
        if (!compareExists) {
            throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("比对文档不存在，请上传后重试！", "TdaUtils_051", KEY_COMMON)));
        }
        // The ids from buildParam are empty strings, so the temp file ids used from here on are
        // exactly the ones LocalTempFileCache returns for each attachment URL.
        baseFile.setTempFileId(LocalTempFileCache.updateTempFileId(baseTempFileId, baseUrl, FileValidTypeEnum.BASE, attachmentFileService));
        compareFile.setTempFileId(LocalTempFileCache.updateTempFileId(compareTempFileId, compareUrl, FileValidTypeEnum.COMPARISON, attachmentFileService));

        validFileParam(baseFile, compareFile, validMap);
        // An empty map after validation means neither page count was recorded. 40000 is then
        // thrown rather than reading a null entry later.
        if (validMap.isEmpty()) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_027", KEY_COMMON)));
        }
        return validMap;
    }

    /**
     * 构建参数
     */
    private static StartComparison buildParam(String baseUrl, String compareUrl) {
        // getRealPath turns each stored attachment URL into the file service's real path. The file
        // name is the text after the last slash: "folder/sub/a.pdf" gives "a.pdf". A path without
        // a slash leaves the name null, which validFileParam rejects with 40002.
        LOGGER.info("开始校验数据。。。baseUrl:{},compareUrl:{}", baseUrl, compareUrl);
        StartComparisonFile baseFile = new StartComparisonFile();
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        if (StringUtils.isNotEmpty(baseUrl)) {
            baseUrl = fileService.getFileServiceExt().getRealPath(baseUrl);
        }
        if (StringUtils.isNotEmpty(compareUrl)) {
            compareUrl = fileService.getFileServiceExt().getRealPath(compareUrl);
        }
        baseFile.setUrl(baseUrl);
        baseFile.setTempFileId("");
        if (StringUtils.isNotEmpty(baseUrl) && baseUrl.contains("/")) {
            baseFile.setFileName(baseUrl.substring(baseUrl.lastIndexOf("/") + 1));
        }


        StartComparisonFile compareFile = new StartComparisonFile();
        compareFile.setUrl(compareUrl);
        compareFile.setTempFileId("");
        if (StringUtils.isNotEmpty(compareUrl) && compareUrl.contains("/")) {
            compareFile.setFileName(compareUrl.substring(compareUrl.lastIndexOf("/") + 1));
        }

        StartComparison startComparison = new StartComparison();
        startComparison.setBaseFile(baseFile);
        startComparison.setCompareFile(compareFile);
        return startComparison;

    }


    /**
     * 视觉识别服务-文档差异分析 创建任务
     */
    public static void tdaStartTask(IFormView view, String args, String businessConfig, String planId, boolean isSave) throws Exception {
        // args is the control's JSON StartComparison. isSave true saves history, checks the
        // license and reads bill data. isSave false is a test run: no license check, no history,
        // and the task id goes into the page cache.
        StartComparison startComparison = JSON.parseObject(args, StartComparison.class);
        StartComparisonFile baseFile = startComparison.getBaseFile();
        StartComparisonFile compareFile = startComparison.getCompareFile();

        String baseFileUrl = baseFile.getUrl();
        String baseTempFileId = baseFile.getTempFileId();

        String compareFileUrl = compareFile.getUrl();
        String compareTempFileId = compareFile.getTempFileId();

        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        // Temp files are refreshed before validation, so validFileParam and the streams opened
        // later use the same returned ids.
        baseFile.setTempFileId(LocalTempFileCache.updateTempFileId(baseTempFileId, baseFileUrl, FileValidTypeEnum.BASE, attachmentFileService));
        compareFile.setTempFileId(LocalTempFileCache.updateTempFileId(compareTempFileId, compareFileUrl, FileValidTypeEnum.COMPARISON, attachmentFileService));


        // 事务追踪id
        String countKey = UUID.randomUUID().toString();

        Map<String, AlgoPageNumAndFileIdVO> validMap = new ConcurrentHashMap<>(10);
        List<String> ignoreList;
        // Validation failures do not throw to the caller. They show a tip (the ErrorCode message
        // when present) and send "tdaBreakOff" so the page stops waiting.
        try {
            // 文件类校验
            validFileParam(baseFile, compareFile, validMap);
            if (validMap.isEmpty()) {
                throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_027", KEY_COMMON)));
            }
            ignoreList = getIgnoreItemScore(planId);
        } catch (KDBizException kde) {
            LOGGER.error("业务异常：", kde);
            String message = ResManager.loadKDString("参数校验失败，请重新尝试。若多次出现本提示，请检查日志或联系管理员处理。", "TdaUtils_025", KEY_COMMON);
            ErrorCode errorCode = kde.getErrorCode();
            if (StringUtils.isNotEmpty(errorCode.getMessage())) {
                message = errorCode.getMessage();
            }
            view.showTipNotification(message);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
            return;
        } catch (Exception e) {
            LOGGER.error("参数校验异常", e);
            view.showTipNotification(e.getMessage());
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
            return;
        }

        // license校验
        if (isSave) {
            try {
                boolean status = preCheckLicense(countKey, validMap);
                LOGGER.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                if (!status) {
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", VALID_LICENSE_ERROR);
                    return;
                }
            } catch (KDBizException e) {
                LOGGER.error("许可校验异常", e);
                view.showTipNotification(e.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startComparison", VALID_LICENSE_ERROR);
                return;
            }

        }

        AlgoPageNumAndFileIdVO baseVO = validMap.get("baseFile");
        AlgoPageNumAndFileIdVO compareVO = validMap.get("compareFile");
        // After a successful create, the control receives {"startComparison": taskId}.
        CustomControl customcontrol = view.getControl("customtda");
        HashMap<String, Object> toWeb = new HashMap<>(2);
        // 打开临时文件流
        try (InputStream baseIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, baseFile.getTempFileId());
             InputStream compareIn = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, compareFile.getTempFileId())) {
            if (null == baseIn || null == compareIn) {
                throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
            }
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("ignoreItem", JSON.toJSONString(ignoreList));
            multipartEntityBuilder.addTextBody("resultTime", "true");
            // Same choice as the service path: the file bytes are streamed when validation
            // returned no file id, otherwise only the id is sent.
            if (Objects.isNull(baseVO.getFileId())) {
                LOGGER.info("源文件传递文件流...");
                multipartEntityBuilder.addBinaryBody("originalFile", baseIn, ContentType.MULTIPART_FORM_DATA, baseFile.getFileName());
            } else {
                multipartEntityBuilder.addTextBody("originalFileId", baseVO.getFileId() + "");
            }
            if (Objects.isNull(compareVO.getFileId())) {
                LOGGER.info("比对文件传递文件流...");
                multipartEntityBuilder.addBinaryBody("compareFile", compareIn, ContentType.MULTIPART_FORM_DATA, compareFile.getFileName());
            } else {
                multipartEntityBuilder.addTextBody("compareFileId", compareVO.getFileId() + "");
            }
            HttpEntity httpEntity = multipartEntityBuilder.build();
            LOGGER.info("TDA 创建分析任务");
            long startTime = System.currentTimeMillis();
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/createTask", httpEntity);
            long endTime = System.currentTimeMillis();
            LOGGER.info(String.format("TDA 创建分析任务完成,请求返回结果：%s", resultStr));
            AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
            Object data = resultData.getData();
            Object taskId = null;
            Object createTime = null;
            if (null == data) {
                throw new KDBizException("创建文档差异分析任务失败，请联系管理员处理。");
            }
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            taskId = createTaskObj.get("taskId");
            createTime = createTaskObj.get("createTime");
            toWeb.put("startComparison", String.valueOf(taskId));
            // In save mode, bill data comes first from the show parameters. It is replaced by the
            // parent page's entity when the parent view still exists.
            if (isSave) {
                FormShowParameter showParameter = view.getFormShowParameter();
                String parentPageId = showParameter.getCustomParam("pageId");
                Object billId = showParameter.getCustomParam("billid");
                String billKey = showParameter.getCustomParam("businessobject");
                String billNumber = showParameter.getCustomParam("tda_bill_number");
                String billName = showParameter.getCustomParam("tda_bill_name");
                QFilter filter = new QFilter("businessobject", "=", billKey);
                // The plan is looked up by the bill's business object. createTask already rejected
                // a missing plan using the same filter before calling here.
                DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
                if (!StringUtils.isEmpty(parentPageId) && null != view.getViewNoPlugin(parentPageId)) {
                    // 保存至其它 单据的基于父窗口的创建需要父页面的单据信息
                    IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();
                    // The parent entity is reloaded by primary key, so bill id, form key, number
                    // and name are taken from the saved record rather than from show parameters.
                    DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());
                    billId = parentObj.getPkValue();
                    billKey = parentObj.getDataEntityType().getName();
                    billNumber = CommonUtil.getBillNumber(parentObj);
                    billName = CommonUtil.getBillName(parentObj);
                }

                OcrControlUtils.saveApiInfo("D", resultData.getErrorCode(), tdaPlan.getPkValue(), tdaPlan.getString("name"),
                        endTime - startTime, RequestContext.get(), billKey, taskId);
                String planName = tdaPlan.getString("name");
                DynamicObject busObj = tdaPlan.getDynamicObject("businessobject");
                DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_tda_task_history");
                historyTask.set("billid", billId);
                historyTask.set("billno", billNumber);
                historyTask.set("billname", billName);
                historyTask.set("billcreaterid", RequestContext.get().getCurrUserId());
                historyTask.set("billvalid", "1");
                historyTask.set("billcreatedate", createTime != null ? new Date((Long) createTime) : new Date());
                historyTask.set("billoriginaldoc", baseFile.getFileName());
                historyTask.set("billcomparedoc", compareFile.getFileName());
                historyTask.set("billoriginaldocpath", baseFileUrl);
                historyTask.set("billcomparedocpath", compareFileUrl);
                historyTask.set("billstatus", "running");
                historyTask.set("taskid", taskId);
                historyTask.set("planname", planName);
                // Unlike saveAndTrickUpdate, which stores the business object number string, this
                // path stores the plan's business object DynamicObject.
                historyTask.set("businessobj", busObj);
                int basePageNum = baseVO.getPageNum();
                int comparePageNum = compareVO.getPageNum();

                LOGGER.info("basePageNum:{},comparePageNum:{}", basePageNum, comparePageNum);
                historyTask.set("totalpage", basePageNum + comparePageNum);
                SaveServiceHelper.save(new DynamicObject[]{historyTask});
                setTracIdAndTaskId(String.valueOf(taskId), countKey);
                //异步更新任务状态
                TdaFlushDataExcutors.excuteTask(RequestContext.get());
            } else {
                // Test runs keep only the task id, under "tdaTestTaskId_" plus the page id. A null
                // task id is stored as "".
                IPageCache pageCache = view.getPageCache();
                String pageId = pageCache.getPageId();
                pageCache.put("tdaTestTaskId_".concat(pageId), taskId != null ? taskId.toString() : "");
            }
            // The task id reaches the front end only after a successful create. Any exception
            // leaves the try-with-resources without sending data.
            customcontrol.setData(toWeb);
        }
    }


    /**
     * 差异分析忽略类型
     */
    private static List<String> getIgnoreItemScore(String planId) {

        // mulignore is a comma-separated list of integers with empty items dropped. For example,
        // "2,,5" becomes [2, 5], and TdaPlanIgnore maps these to entity strings. An empty or
        // non-numeric plan id, or a non-numeric item, throws a NumberFormatException. A missing
        // plan raises 30014.
        List<String> list = new ArrayList<>(16);
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId), "cvp_tda_plan", "id,number,mulignore");
        if (null == planObj) {
            throw new KDBizException(new ErrorCode("30014", "系统异常，方案获取异常，请联系管理员处理。"));
        }
        String mulignore = planObj.getString("mulignore");
        if (StringUtils.isNotEmpty(mulignore)) {
            List<Integer> vals = Arrays.stream(mulignore.split(",")).filter(StringUtils::isNotEmpty).map(Integer::parseInt).collect(Collectors.toList());
            list.addAll(TdaPlanIgnore.getEntityStrListByValue(vals));
        }
        return list;
    }

    /**
     * 预先检查许可
     */
    private static boolean preCheckLicense(String countKey, Map<String, AlgoPageNumAndFileIdVO> validMap) {
        // The quota charged is the sum of both files' pages, counted under TDA_SERVICE_FOR_PDF and
        // keyed by countKey. For example, 3 + 5 charges 8. A page count below 1 on either side, or
        // an empty map, throws 40000 before LicenseUtils is called.
        int total = 1;
        if (validMap.isEmpty()) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_027", KEY_COMMON)));
        }
        AlgoPageNumAndFileIdVO baseVO = validMap.get("baseFile");
        AlgoPageNumAndFileIdVO compareVO = validMap.get("compareFile");
        int basePageNum = baseVO.getPageNum();
        int comparePageNum = compareVO.getPageNum();
        if (basePageNum < 1 || comparePageNum < 1) {
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件页数异常，请联系管理员处理。", "TdaUtils_027", KEY_COMMON)));
        }
        LOGGER.info("baseNum:{},compareNum:{}", basePageNum, comparePageNum);
        total = basePageNum + comparePageNum;
        return LicenseUtils.checkLicense(total, LicenseCountServiceNameEnum.TDA_SERVICE_FOR_PDF.getName(), countKey);
    }

    /**
     * 参数校验
     */
    private static void validFileParam(StartComparisonFile baseFile, StartComparisonFile compareFile, Map<String, AlgoPageNumAndFileIdVO> resultMap) throws Exception {
        // Both files need a URL and a file name. The temp ids are not checked here because callers
        // refresh them just before.
        if (baseFile == null || compareFile == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("原文档或比对文档为空，请上传后再试！", "TdaUtils_0010", KEY_COMMON)));
        }

        String baseUrl = baseFile.getUrl();
        String baseFileName = baseFile.getFileName();
        String baseTempFileId = baseFile.getTempFileId();
        String compareUrl = compareFile.getUrl();
        String compareFileName = compareFile.getFileName();
        String compareTempFileId = compareFile.getTempFileId();

        if (StringUtils.isEmpty(baseUrl) || StringUtils.isEmpty(compareUrl) || StringUtils.isEmpty(baseFileName) || StringUtils.isEmpty(compareFileName)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("校验失败，必要参数为空，请联系管理员处理。", "TdaUtils_0011", KEY_COMMON)));
        }

        // Each side's error is recorded under its own key instead of being thrown, because the
        // workers run on pool threads. The caller's thread rethrows them after the latch.
        Map<String, ErrorCode> errorMap = new ConcurrentHashMap<>(10);

        ThreadPool threadPool = ThreadUtils.get();
        // The latch starts at 2 and each worker counts down in finally. The await below therefore
        // returns even when fileValid throws, but it waits without a timeout.
        CountDownLatch cd = new CountDownLatch(2);
        String baseErrorKey = "baseError";
        // Each task is submitted with the current RequestContext, so fileValid runs under the
        // caller's tenant and user context.
        threadPool.submit(() -> {
            try {
                AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(baseTempFileId, baseFileName, FileValidTypeEnum.BASE, TdaCommon.Tda.TDA_FILE_TYPE_HEAD_VALID, TdaCommon.Tda.TDA_MAX_FILESIZE, TdaCommon.Tda.TDA_MAX_FILENUM);
                resultMap.put("baseFile", algoPageNumAndFileIdVO);
                return null;
            } catch (KDBizException ke) {
                LOGGER.error("bizException:", ke);
                errorMap.put(baseErrorKey, ke.getErrorCode());
                return null;
            } catch (Exception e) {
                LOGGER.error("未知异常：", e);
                String message = e.getMessage();
                String errorCode = "30113";
                errorMap.put(baseErrorKey, new ErrorCode(errorCode, message));
                return null;
            } finally {
                cd.countDown();
            }
        }, RequestContext.get());

        String compareErrorKey = "compareError";
        threadPool.submit(() -> {
            try {
                AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(compareTempFileId, compareFileName, FileValidTypeEnum.COMPARISON, TdaCommon.Tda.TDA_FILE_TYPE_HEAD_VALID, TdaCommon.Tda.TDA_MAX_FILESIZE, TdaCommon.Tda.TDA_MAX_FILENUM);
                resultMap.put("compareFile", algoPageNumAndFileIdVO);
                return null;
            } catch (KDBizException ke) {
                LOGGER.error("bizException:", ke);
                errorMap.put(compareErrorKey, ke.getErrorCode());
                return null;
            } catch (Exception e) {
                LOGGER.error("未知异常：", e);
                String message = e.getMessage();
                String errorCode = "30113";
                errorMap.put(compareErrorKey, new ErrorCode(errorCode, message));
                return null;
            } finally {
                cd.countDown();
            }
        }, RequestContext.get());
        cd.await();

        // When both sides failed, the base error is thrown and the compare error is dropped.
        if (!errorMap.isEmpty()) {
            ErrorCode baseErrorCode = errorMap.get(baseErrorKey);
            if (baseErrorCode != null) {
                LOGGER.error("异常code:{},message:{}", baseErrorCode.getCode(), baseErrorCode.getMessage());
                throw new KDBizException(baseErrorCode);
            }

            ErrorCode compareErrorCode = errorMap.get(compareErrorKey);
            if (compareErrorCode != null) {
                LOGGER.error("异常code:{},message:{}", compareErrorCode.getCode(), compareErrorCode.getMessage());
                throw new KDBizException(compareErrorCode);
            }
        }

        // The two temp file ids go to CommonUtil.md5SumValid only after both files have passed
        // validation.
        CommonUtil.md5SumValid(baseTempFileId, compareTempFileId);
    }

    /**
     * 缓存中存入traceId和算法taskId的关系
     */
    private static void setTracIdAndTaskId(String taskId, String traceId) {
        // The parameter receives the countKey in both callers. The mapping is skipped when the
        // product version string equals "1.0" (case-insensitive) or the PROCVPRN license group is
        // absent.
        boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        if ("1.0".equalsIgnoreCase(productVersion) || !cvprn_License) {
            return;
        }
        IAppCache appCache = AppCache.get("ai-cvp");
        appCache.put(taskId, traceId);
    }


    /**
     * 刷新缓存
     */
    public static void refreshCache(String taskId) {
        // Nothing is refreshed under the RD license. Otherwise the same version and PROCVPRN
        // checks as setTracIdAndTaskId apply before the tenant code, tenant name, product id and
        // task id are passed to LicenseUtils.
        boolean hasRDLicense = LicenseUtils.checkHasRDLicense();
        // 研发授权无需刷新缓存
        if (!hasRDLicense) {
            boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            String productVersion = LicenseServiceHelper.getProductVersion();
            if ("1.0".equalsIgnoreCase(productVersion) || !cvprn_License) {
                return;
            }
            RequestContext rc = RequestContext.get();
            String tenantCode = rc.getTenantCode();
            String tenantName = rc.getTenantInfo().getName();
            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            String productID = productInfo.get("productID");
            LOGGER.info("刷新缓存时间。。。");
            LicenseUtils.refreshPresetNumInCache(tenantCode, tenantName, productID, taskId);
        }
    }

    /**
     * 执行对应的已经完毕的任务处理
     */
    public static void execNotRunningTask(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfoVO) {
        // Dispatches on the remote status. "success" stores images and results, "error" fails the
        // row and clears progress, and "cancel" fails the row but keeps progress. Any other status
        // changes nothing in the database. Usage is reported asynchronously with isSuc true only
        // for "success". Only KDBizException is caught here; other exceptions reach
        // doExcuteNotRunningTask.
        String taskId = taskInfoVO.getTaskId();
        try {
            DBRoute dbRoute = DBRoute.of("aidb");
            boolean isSuc = false;
            if ("success".equals(taskInfoVO.getStatus())) {
                isSuc = true;
                // 更新数据库成功/失败状态
                taskInfoVO.setProgress(ResManager.loadKDString("比对完成", "TdaUtils_001", KEY_COMMON));
                // The progress text is set on the VO before updateSuc, and updateToTDADb writes
                // this value into fprogressinfo.
                updateSuc(taskInfoVO, dbRoute);
            } else if ("error".equals(taskInfoVO.getStatus())) {
                updateFailed(taskInfoVO, dbRoute, true);
            } else if ("cancel".equals(taskInfoVO.getStatus())) {
                updateFailed(taskInfoVO, dbRoute, false);
            }
            // 记录用量至管控台 异步
            LicenseUtils.ensureCallNumToAlgoAsync(isSuc, taskId, SourceTypeEnum.FILEDIFFERENCE);
        } catch (KDBizException e) {
            LOGGER.error("执行任务的完毕处理时失败，请查看此处。", e);
            LicenseUtils.ensureCallNumToAlgoAsync(false, taskId, SourceTypeEnum.FILEDIFFERENCE);
        }
    }

    /**
     * 批量更新差异分析任务的状态
     */
    public static void batchUpdateTdaTasks(List<TdaBatchTaskInfoResult.BatchTaskInfoVO> runningTasks) {
        // Only progressinfo is changed, for history rows whose taskid matches a running task.
        // Every row with a matching id is updated, and rows without a match are saved unchanged.
        if (null == runningTasks || runningTasks.isEmpty()) {
            return;
        }
        List<String> taskList = runningTasks.stream().map(TdaBatchTaskInfoResult.BatchTaskInfoVO::getTaskId).collect(Collectors.toList());
        QFilter taskIdFilter = new QFilter("taskid", "in", taskList);
        DynamicObject[] taskObjArr = BusinessDataServiceHelper.load("cvp_tda_task_history", "id,taskid,billstatus,progressinfo", new QFilter[]{taskIdFilter});
        if (null == taskObjArr || taskObjArr.length <= 0) {
            return;
        }
        // The entity type is taken from the first loaded row and used to save the whole array in
        // one call.
        IDataEntityType dataEntityType = taskObjArr[0].getDataEntityType();
        runningTasks.forEach(rTask -> {
            String taskId = rTask.getTaskId();
            String progress = rTask.getProgress();
            Arrays.stream(taskObjArr).forEach(toa -> {
                if (toa.getString("taskid").equals(taskId)) {
                    toa.set("progressinfo", progress);
                }
            });
        });
        SaveServiceHelper.save(dataEntityType, taskObjArr);
        LOGGER.info("更新任务进度信息结束，更新列表：{}", JSON.toJSONString(taskList));
    }

    /**
     * 更新为失败或者取消状态
     */
    private static void updateFailed(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute, boolean clearProgress) {
        // The "fbillstatus = running" condition means a row that is already finished or cancelled
        // is left untouched when the same task is reported again. The whole task VO is serialized
        // and encrypted into fbilltdaresult; getCompareData parses it back as CompareData for
        // status "error".
        String sql = "update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fbilltdaresult=?,fprogressinfo=? where ftaskid=? and fbillstatus=?";
        String encode = CommonUtil.encryptString(SerializationUtils.toJsonString(taskInfo));
        Object[] parmas = new Object[]{
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                encode,
                clearProgress ? "" : taskInfo.getProgress(),
                taskInfo.getTaskId(),
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * 更新为成功状态
     */
    private static void updateSuc(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, DBRoute dbRoute) {
        // The order matters. First the row gets an interim progress message. Then the images are
        // fetched and packed; if that fails the method returns, the row stays "running" and a
        // later poll tries again. Next, inside a new transaction, the images are saved and the row
        // is updated. The zip and temp files are deleted last, whether or not that transaction
        // committed.
        List<ConversionAlgoInfo> baseImageList = taskInfo.getBaseImageList();
        List<ConversionAlgoInfo> compareImageList = taskInfo.getCompareImageList();
        String taskId = taskInfo.getTaskId();
        //临时状态提示
        updateDBAlert(taskId, dbRoute);

        // 本地图片一直存在，最终确认已完全处理后再删除
        ArrayList<ConversionAlgoInfo> conversionAlgoInfos = new ArrayList<>(16);
        conversionAlgoInfos.addAll(baseImageList);
        conversionAlgoInfos.addAll(compareImageList);
        List<String> zipFilePathList;
        try {
            zipFilePathList = CommonUtil.batchUploadImagesNew(conversionAlgoInfos, taskId, false);
        } catch (Exception e) {
            LOGGER.error("批量处理下载文件失败，稍后重试", e);
            return;
        }

        // TX.requiresNew runs the image saves and the row update in their own transaction.
        // markRollback before rethrowing keeps partly saved images from being committed, and the
        // outer catch only logs the failure.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 文件上传至相应的空间
                CommonUtil.batchSaveImages(baseImageList, taskId, "originalFile");
                CommonUtil.batchSaveImages(compareImageList, taskId, "compareFile");
                LOGGER.info("文件上传完毕，开始更新任务状态。");
                updateToTDADb(taskInfo, baseImageList, compareImageList, dbRoute);
            } catch (Exception ex) {
                txHandle.markRollback();
                throw ex;
            }
        } catch (Exception e) {
            LOGGER.error("差异分析任务状态更新失败，等待下次更新处理。", e);
        }

        try {
            CommonUtil.deleteZipAndTempFile(zipFilePathList);
        } catch (Exception e) {
            LOGGER.error("清理算法调度临时文件和压缩文件异常,任务id:{}", taskId, e);
        }

    }

    /**
     * 更新进度信息 为完成比对，正在同步差异点。。。
     */
    private static void updateDBAlert(String taskId, DBRoute dbRoute) {
        // The interim progress message is written only while the row is still "running", so a row
        // that was already finished is not changed.
        String sql = "update t_cvp_tda_comparison_task set fprogressinfo=? where ftaskid=? and fbillstatus=?";
        String progress = ResManager.loadKDString("完成比对，正在同步差异点", "TdaUtils_030", KEY_COMMON);
        Object[] parmas = new Object[]{
                progress,
                taskId,
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * 更新至数据库
     */
    private static void updateToTDADb(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo, List<ConversionAlgoInfo> baseImageWithPath, List<ConversionAlgoInfo> compareImageWithPath, DBRoute dbRoute) {
        // The variation rate is one minus the similarity, for example 1 - 0.85 = 0.15. Summary,
        // details and both image lists are encrypted together into fbilltdaresult, and diffSum
        // goes to fdifnumber. The "running" condition makes a second report for the same task a
        // no-op.
        DiffSummary diffSummary = JSON.parseObject(taskInfo.getSummary(), DiffSummary.class);
        BigDecimal similarity = diffSummary.getSimilarity();
        BigDecimal variationRate = new BigDecimal(1).subtract(similarity);
        List<DiffDetails> diffDetails = JSON.parseArray(taskInfo.getDetails(), DiffDetails.class);
        AlgoCompareData compareData = new AlgoCompareData(diffSummary, diffDetails, baseImageWithPath, compareImageWithPath);
        String encode = CommonUtil.encryptString(SerializationUtils.toJsonString(compareData));
        String sql = "update t_cvp_tda_comparison_task set fbillstatus=?,fbillenddate=?,fdifnumber=?,fvariationrate=?,fbilltdaresult=?,fprogressinfo=? where ftaskid=? and fbillstatus=?";
        Object[] parmas = new Object[]{
                taskInfo.getStatus(),
                taskInfo.getEndDate(),
                diffSummary.getDiffSum(),
                variationRate,
                encode,
                taskInfo.getProgress(),
                taskInfo.getTaskId(),
                "running"
        };
        DB.update(dbRoute, sql, parmas);
    }

    /**
     * 轮询调用算法结果
     */
    public static void excuteQueryTask(IFormView view, String args) throws Exception {
        // args is JSON with "taskId". Test tasks have no history row, so they are queried remotely
        // each time. Bill tasks go through tdaQueryDataForBill. The result is sent to the control
        // under "polling".
        String opreateType = view.getFormShowParameter().getCustomParam("tda_operate_type");
        long planId = view.getFormShowParameter().getCustomParam("tda_plan_id");
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String) objMap.get("taskId");
        LOGGER.info(String.format("TDA 查询差异分析任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, opreateType, RequestContext.get().getTraceId()));
        CompareData compareData;
        if ("tda_test_task".equals(opreateType)) {
            compareData = tdaTestDataTempSave(taskId, planId);
        } else {
            compareData = tdaQueryDataForBill(taskId, planId);
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "polling", compareData);
    }

    /**
     * 从数据库查询数据
     */
    public static CompareData tdaQueryDataByDb(String taskId, long planId) {
        // A task id without a history row yields a CompareData with status "error" and the current
        // trace id, instead of null.
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
        CompareData compareData;
        if (null != taskInfo) {
            compareData = getCompareData(taskInfo, planId);
        } else {
            compareData = new CompareData(RequestContext.get().getTraceId(), taskId, "error");
        }
        return compareData;
    }


    /**
     * 从数据库查询数据-针对单据
     */
    public static CompareData tdaQueryDataForBill(String taskId, long planId) {
        // Tasks whose total page count is within CommonUtil's direct-pull limit are pulled from
        // the service for up to a minute. For example, 8 pages with a limit of 20 qualifies. If
        // that returns null (timeout or still running), the result is read from the database.
        // taskId must be numeric because it is parsed with Long.parseLong.
        CompareData compareData = null;
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        DynamicObject taskInfo = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history", "id,taskid,totalpage", new QFilter[]{historyFilter});
        if (null != taskInfo) {
            Object totalPageObj = taskInfo.get("totalpage");
            if (null != totalPageObj) {
                String totalPageStr = totalPageObj.toString();
                long totalPage = Long.parseLong(totalPageStr);
                int maxPageNum = CommonUtil.getCvpTdaDirectPullMaxPageNum();
                if (totalPage <= maxPageNum) {
                    compareData = pullResultDirect(Long.parseLong(taskId), planId);
                }
            }

            if (compareData == null) {
                LOGGER.info("从苍穹数据库获取结果");
                // The row is reloaded with the full field list, because the first load selected
                // only id, taskid and totalpage.
                taskInfo = getTaskInfoByFilters(new QFilter[]{historyFilter});
                compareData = getCompareData(taskInfo, planId);
            }

        } else {
            compareData = new CompareData(RequestContext.get().getTraceId(), taskId, "error");
        }
        return compareData;
    }

    /**
     * 直接拉取数据-1分钟
     */
    private static CompareData pullResultDirect(long taskId, long planId) {
        // Registers the task in "directPullList" so the scheduled updater skips it, then polls
        // about every 200 ms until a non-null result or 60000 ms have passed, roughly 300
        // attempts. finally always removes the entry. Exceptions are logged, and the last value,
        // possibly null, is returned.
        long currTime = System.currentTimeMillis();
        CompareData compareData = null;
        boolean stopFlag = false;
        try {
            updateBillDirectPullList(taskId);
            do {
                // A non-null result means the task has finished. queryTdaResultDirectForBill has
                // already written it to the database through doExcuteNotRunningTask, so this path
                // does the scheduler's update itself.
                compareData = queryTdaResultDirectForBill(Collections.singletonList(taskId), RequestContext.get());
                if (null != compareData) {
                    // 成功，执行后续的操作
                    afterHandlerForDirectPulll(compareData.getCompareData(), planId, taskId);
                    stopFlag = true;
                }
                Thread.sleep(200);
            } while (System.currentTimeMillis() - currTime < 60000 && !stopFlag);
        } catch (Exception e) {
            LOGGER.error("查询异常", e);
        } finally {
            releasePullList(taskId);
        }
        return compareData;
    }

    /**
     * 比对完毕后的后续处理
     */
    private static void afterHandlerForDirectPulll(AlgoCompareData data, long planId, long taskId) {
        DiffSummary diffSummary = data.getDiffSummary();
        BigDecimal similarity = diffSummary.getSimilarity();
        // Same derivation as the database path: similarity 0.9 gives a variation rate of 0.1.
        BigDecimal variationRate = new BigDecimal(1).subtract(similarity);
        resetData(data, variationRate, planId, String.valueOf(taskId));
    }

    /**
     * 释放缓存中的比对任务列表
     */
    private static synchronized void releasePullList(long taskId) {
        // Synchronized with updateBillDirectPullList so the read-modify-write of the cached JSON
        // list is serialized on this class. One occurrence of the id is removed: ["7","9","7"]
        // without 7 becomes ["9","7"].
        String directPullListStr = (String) cache.get("directPullList");
        if (StringUtils.isNotEmpty(directPullListStr)) {
            List<String> directPullLists = JSON.parseArray(directPullListStr, String.class);
            if (null == directPullLists || directPullLists.isEmpty()) {
                return;
            }
            //保存缓存
            directPullLists.remove(String.valueOf(taskId));
            cache.put("directPullList", JSON.toJSONString(directPullLists));
            LOGGER.info("remove success,taskId:{}", taskId);
        }
    }

    /**
     * 更新缓存数据 直接拉取信息
     */
    private static synchronized void updateBillDirectPullList(long taskId) {
        // Appends the id even when it is already present. Each updateBillDirectPullList call is
        // matched by one releasePullList call in pullResultDirect, so duplicates are removed one
        // per pull.
        String directPullListStr = (String) cache.get("directPullList");
        LOGGER.info("内存中直接拉取的任务集合：{}", directPullListStr);
        List<String> list = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(directPullListStr)) {
            List<String> directPullList = JSON.parseArray(directPullListStr, String.class);
            list = new ArrayList<>(directPullList.size() + 1);
            list.addAll(directPullList);
        }
        list.add(String.valueOf(taskId));
        cache.put("directPullList", JSON.toJSONString(list));
        LOGGER.info("save pull list to cache success");
    }

    /**
     * 过滤列表
     */
    private static List<Long> filterDirectPullTasks(List<Long> taskIds) {
        // Mutates and returns the caller's list. For example, taskIds [1, 2, 3] with cached ["2"]
        // leave [1, 3]. A null or empty input, or an empty cache entry, returns the input
        // unchanged.
        String directPullListStr = (String) cache.get("directPullList");
        List<String> directList = null;
        if (StringUtils.isNotEmpty(directPullListStr)) {
            directList = JSON.parseArray(directPullListStr, String.class);
        }
        if (null == taskIds || taskIds.isEmpty()) {
            return taskIds;
        }

        if (null == directList || directList.isEmpty()) {
            return taskIds;
        }

        List<Long> longTaskIds = directList.stream().map(Long::parseLong).collect(Collectors.toList());
        taskIds.removeAll(longTaskIds);
        LOGGER.info("待后台查询的任务id:{}", JSON.toJSONString(taskIds));
        return taskIds;
    }

    /**
     * 查询结果临时保存
     */
    private static CompareData tdaTestDataTempSave(String taskId, long planId) throws Exception {

        // A remote errorCode of 0 returns the service's data as is, even while the task is still
        // running. Only a "success" status adds the variation rate, the plan's display list and
        // temp image URLs. Any other error code yields a CompareData with status "error".
        List<OcrParam> params = new ArrayList<>(2);
        params.add(new OcrParam("taskId", taskId));
        params.add(new OcrParam("resultIncludeFileContent", Boolean.FALSE));
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientGet("/vrsp/doc/queryCompareDataByTaskId", params);
        CompareResult compareResult = JSON.parseObject(resultQuery, CompareResult.class);
        if (0 == compareResult.getErrorCode()) {
            CompareData compareData = compareResult.getData();
            if ("success".equals(compareData.getStatus())) {
                AlgoCompareData algoCompareData = compareData.getCompareData();
                //设置百分比
                if (null != algoCompareData.getDiffSummary()) {
                    BigDecimal similarity = algoCompareData.getDiffSummary().getSimilarity();
                    algoCompareData.getDiffSummary().setVariationRate(new BigDecimal(1).subtract(similarity));
                }
                setShowList(algoCompareData, planId);
                batchTempUpload(taskId, "originalFile", algoCompareData.getBaseImageList());
                batchTempUpload(taskId, "compareFile", algoCompareData.getCompareImageList());
            }
            return compareData;
        }
        return new CompareData(RequestContext.get().getTraceId(), taskId, "error");
    }

    /**
     * 设置方案的差异显示
     */
    private static void setShowList(AlgoCompareData algoCompareData, long planId) {
        // The rows are the plan's entries sorted by seq, one row per entry. A false supportentity
        // on the first row stops the loop, leaving an empty tab list. With no rows the sequence
        // object is not set, and the V1 list is always reset to empty.
        DiffSummary diffSummary = algoCompareData.getDiffSummary();
        if (diffSummary != null) {
            diffSummary.setDiffShowList(new ArrayList<>(1));
            DiffEntityVO diffEntityVO = new DiffEntityVO();
            diffEntityVO.setSupportEntity(false);
            diffEntityVO.setShowLevel2Detail(false);
            QFilter qFilter = new QFilter("id", "=", planId);
            DynamicObjectCollection objCol = QueryServiceHelper.query("cvp_tda_plan", "id,number,supportentity,showlevel2,entryentity.*",
                    new QFilter[]{qFilter}, "entryentity.seq asc");
            List<TabInfo> diffShowList = new ArrayList<>(16);
            if (objCol != null && !objCol.isEmpty()) {
                for (DynamicObject obj : objCol) {
                    boolean supportentity = obj.getBoolean("supportentity");
                    diffEntityVO.setSupportEntity(supportentity);
                    if (!supportentity) {
                        break;
                    }
                    diffEntityVO.setShowLevel2Detail(obj.getBoolean("showlevel2"));
                    TabInfo tabInfo = new TabInfo();
                    tabInfo.setType(obj.getString("entryentity.difftype"));
                    tabInfo.setShowName(obj.getString("entryentity.showname"));
                    diffShowList.add(tabInfo);
                }
                diffEntityVO.setSequenceObj(diffShowList);
            }
            diffSummary.setDiffShowListV2(diffEntityVO);
        }
    }

    private static DynamicObject getTaskInfoByFiltersAndProperties(QFilter[] qFilters, String selectFields) {
        return QueryServiceHelper.queryOne("cvp_tda_task_history", selectFields, qFilters);
    }

    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        // These eleven fields are what getCompareData and getTdaStartComparison read, so any field
        // they start using must be added here.
        String selectField = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s",
                "billoriginalimagespath",
                "billcompareimagespath",
                "billtdaresult",
                "billcomparedocpath",
                "billoriginaldocpath",
                "variationrate",
                "billstatus",
                "taskid",
                "billoriginaldoc",
                "billcomparedoc",
                "progressinfo");
        return getTaskInfoByFiltersAndProperties(historyFilters, selectField);
    }

    /**
     * 获取比对查询结果
     */
    private static CompareData getCompareData(DynamicObject historyTask, long planId) {
        // billtdaresult is decoded before parsing. For "success", the image lists come from the
        // two JSON image-path files when both are set; otherwise resetData rebuilds them from
        // cvp_tda_task_image and applies the stored variation rate and display list. For "error",
        // the stored task JSON replaces the result with a fresh trace id. Any other status,
        // including "running" and "cancel", returns only progress text, with a default when it is
        // empty.
        String orImagePath = historyTask.getString("billoriginalimagespath");
        String cmImagePath = historyTask.getString("billcompareimagespath");
        String progressInfo = historyTask.getString("progressinfo");
        String historyResult = CommonUtil.decodeString(historyTask.getString("billtdaresult"));

        BigDecimal variationRate = historyTask.getBigDecimal("variationrate");
        String historyStatus = historyTask.getString("billstatus");
        String historyTaskId = historyTask.getString("taskid");
        CompareData compareData = new CompareData(RequestContext.get().getTraceId(), historyTaskId, historyStatus);
        if ("success".equals(historyStatus)) {
            AlgoCompareData algoCompareData = JSON.parseObject(historyResult, AlgoCompareData.class);
            if (org.apache.commons.lang3.StringUtils.isNotBlank(orImagePath) && org.apache.commons.lang3.StringUtils.isNotBlank(cmImagePath)) {
                // 为存在网络路径-从文件服务中获取
                String orJson = netTxtFile2Json(orImagePath);
                String cmJson = netTxtFile2Json(cmImagePath);
                List<ConversionAlgoInfo> orImages = JSON.parseArray(orJson, ConversionAlgoInfo.class);
                List<ConversionAlgoInfo> cmImages = JSON.parseArray(cmJson, ConversionAlgoInfo.class);
                algoCompareData.setBaseImageList(orImages);
                algoCompareData.setCompareImageList(cmImages);
            } else {
                resetData(algoCompareData, variationRate, planId, historyTaskId);
            }
            compareData.setCompareData(algoCompareData);
            compareData.setProgress("比对完成");
        } else if ("error".equals(historyStatus)) {
            CompareData compareDataAlgo = JSON.parseObject(historyResult, CompareData.class);
            if (null != compareDataAlgo) {
                compareData = compareDataAlgo;
                compareData.setTraceId(RequestContext.get().getTraceId());
            } else {
                compareData.setProgress("差异分析服务异常，请联管理员");
            }
        } else {
            if (StringUtils.isEmpty(progressInfo)) {
                progressInfo = "比对分析中，请稍后";
            }

            compareData.setProgress(progressInfo);
        }
        return compareData;
    }

    /**
     * A planId of 0 skips the display list, which lets callers without a plan still get the image
     * URLs and the variation rate.
     */
    private static void resetData(AlgoCompareData algoCompareData, BigDecimal variationRate, long planId, String historyTaskId) {
        DiffSummary diffSummary = algoCompareData.getDiffSummary();
        if (null != diffSummary) {
            diffSummary.setVariationRate(variationRate);
            algoCompareData.setDiffSummary(diffSummary);
            if (planId != 0) {
                setShowList(algoCompareData, planId);
            }
        }
        getAlgoComareDataImageURL(historyTaskId, algoCompareData);
    }

    private static void getAlgoComareDataImageURL(String historyTaskId, AlgoCompareData algoCompareData) {
        // The sourcefiletype values "originalFile" and "compareFile" match the labels updateSuc
        // passes to batchSaveImages. Images are ordered by page number, and each stored image path
        // becomes a full account URL.
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter oriFilter = new QFilter("taskid", "=", historyTaskId).and("sourcefiletype", "=", "originalFile");
        QFilter comFilter = new QFilter("taskid", "=", historyTaskId).and("sourcefiletype", "=", "compareFile");
        DynamicObjectCollection oris = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{oriFilter}, oderBys);
        DynamicObjectCollection coms = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{comFilter}, oderBys);

        List<ConversionAlgoInfo> oriConversion = oris.stream()
                .map(o -> new ConversionAlgoInfo(o.getLong("imageid"),
                        CommonUtil.getAccountUrl(UrlService.getImageFullUrl(o.getString("imagepath"))),
                        o.getInt("imagewidth"),
                        o.getInt("imageheight"),
                        o.getInt("pagenum")))
                .collect(Collectors.toList());

        List<ConversionAlgoInfo> comConversion = coms.stream()
                .map(o -> new ConversionAlgoInfo(o.getLong("imageid"),
                        CommonUtil.getAccountUrl(UrlService.getImageFullUrl(o.getString("imagepath"))),
                        o.getInt("imagewidth"),
                        o.getInt("imageheight"),
                        o.getInt("pagenum")))
                .collect(Collectors.toList());

        algoCompareData.setBaseImageList(oriConversion);
        algoCompareData.setCompareImageList(comConversion);
    }

    /**
     * 获取比对信息
     */
    private static StartComparison getTdaStartComparison(DynamicObject historyTask) {
        // The document paths are turned into account URLs so the front end can open the original
        // files next to the stored result.
        String orName = historyTask.getString("billoriginaldoc");
        String orPath = CommonUtil.getAccountUrl(historyTask.getString("billoriginaldocpath"));
        String cmName = historyTask.getString("billcomparedoc");
        String cmPath = CommonUtil.getAccountUrl(historyTask.getString("billcomparedocpath"));
        return new StartComparison(new StartComparisonFile(orPath, orName),
                new StartComparisonFile(cmPath, cmName));
    }

    /**
     * 视觉知识服务-自定义控件
     */
    public static void tdaCustomOpreat(IFormView view, String eventName, String args) {
        // When checkWebStatus returns true, the event is not handled further. Event names not
        // listed do nothing. Any exception shows an error dialog, reports a failed call under the
        // current trace id and sends "tdaBreakOff" to stop the page.
        LOGGER.info(String.format("TDA 自定义控件操作 - 当前操作类型 ：%s", eventName));

        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        try {
            if ("validBaseFile".equals(eventName) || "validCompareFile".equals(eventName)) {
                CommonUtil.validSelectedFile(view, args, "customtda", eventName, VisualTypeEnum.DIFF_COMPARISON);
                // 执行
            } else if ("startComparison".equals(eventName)) {
                createTask(view, args);
                // 轮询查询
            } else if ("polling".equals(eventName)) {
                excuteQueryTask(view, args);
                // 初始化
            } else if ("init".equals(eventName)) {
                initCustom(view);
                // 获取附件列表
            } else if ("getAttachmentList".equals(eventName)) {
                CommonUtil.createAttachmentList(view, args, "customtda", "getAttachmentList", TdaCommon.Tda.TDA_FILTER_TYPES);
                // 获取历史比对任务列表
            } else if ("getHistoricalDataList".equals(eventName)) {
                // args is the bill id as a decimal string. A non-numeric value throws a
                // NumberFormatException, which is caught below.
                long billid = Long.parseLong(args);
                List<TdaOneHistory> tdahistorys = getTdaHistoriesByBillId(billid);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "getHistoricalDataList", tdahistorys);
                // 获取比对单条历史任务记录
            } else if ("getHistoricalDetailById".equals(eventName)) {
                long fid = Long.parseLong(args);
                QFilter historyFilter = new QFilter("id", "=", fid);
                long planId = view.getFormShowParameter().getCustomParam("tda_plan_id");
                TdaOneTaskInfo oneTaskInfo = getTdaOneTaskInfo(historyFilter, planId);
                if (oneTaskInfo != null) {
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "getHistoricalDetailById", oneTaskInfo);
                } else {
                    String message = ResManager.loadKDString("该任务不存在或已取消，请确定该比对任务的状态后再试。", "TdaInfoPlugin_1", KEY_COMMON);
                    LOGGER.info(String.format("视觉识别服务-差异分析，%s", message));
                    view.showTipNotification(message);
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                }
                // 删除比对单条历史任务记录
            } else if ("deleteHistoricalDetailById".equals(eventName)) {
                delTdaHistory(view, args);
                // 撤销当前任务
            } else if ("cancelComparison".equals(eventName)) {
                cancelTdaTask(view, args, "customtda", eventName);
            }
        } catch (Exception ex) {
            view.showErrMessage(ex.getMessage(), ResManager.loadKDString("文档差异分析异常:", "TdaInfoPlugin_0", KEY_COMMON));
            LOGGER.error(" 自定义差异分析 控件 操作码: " + eventName + "文档差异分析异常: " + ex.getMessage(), ex);
            String traceId = RequestContext.get().getTraceId();
            LicenseUtils.ensureCallNumToAlgo(false, traceId, SourceTypeEnum.FILEDIFFERENCE);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
        }
    }

    /**
     * 取消比对任务
     */
    private static void cancelTdaTask(IFormView view, String args, String selfControlName, String commandStr) throws Exception {
        // args is JSON with "fid" or "taskId", and fid takes priority. Every exit, successful or
        // not, sends "" under the command name, so the control always gets a reply.
        if (StringUtils.isEmpty(args)) {
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_009", KEY_COMMON);
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
            return;
        }
        TdaCancelTaskVO tdaCancelTaskVO = JSON.parseObject(args, TdaCancelTaskVO.class);

        if (null == tdaCancelTaskVO || (StringUtils.isEmpty(tdaCancelTaskVO.getFid()) && StringUtils.isEmpty(tdaCancelTaskVO.getTaskId()))) {
            LOGGER.info("必要参数为空...");
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_009", KEY_COMMON);
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
            return;
        }

        String taskId = tdaCancelTaskVO.getTaskId();
        String fid = tdaCancelTaskVO.getFid();
        // 优先按主键查询，其次按任务id查询
        List<QFilter> filters = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(fid)) {
            filters.add(new QFilter("id", "=", Long.parseLong(fid)));
        } else if (StringUtils.isNotEmpty(taskId)) {
            filters.add(new QFilter("taskid", "=", taskId));
        }
        if (filters.isEmpty()) {
            String tips = ResManager.loadKDString("取消任务失败，必要参数为空。", "TdaUtils_010", KEY_COMMON);
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
            return;
        }
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_tda_task_history", "id,taskid,billstatus,progressinfo,billenddate", filters.toArray(new QFilter[0]));
        if (null != taskObj) {
            // The remote task id is always taken from the loaded row, even when the caller sent
            // one, so a lookup by fid cancels that row's own task.
            taskId = taskObj.getString("taskid");
            if (StringUtils.isEmpty(taskId)) {
                LOGGER.error("任务不存在，请查看日志。");
                String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。", "TdaUtils_010", KEY_COMMON);
                view.showTipNotification(noTaskTips);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
                return;
            }

            String billstatus = taskObj.getString("billstatus");
            // Only "running" rows can be cancelled. Finished, failed or already cancelled rows get
            // a tip and no remote call.
            if (!"running".equals(billstatus)) {
                LOGGER.error("非运行中的任务，无法取消。");
                view.showTipNotification(ResManager.loadKDString("非运行中的任务，无法取消。", "TdaUtils_021", KEY_COMMON));
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
                return;
            }

            try {
                // A null result or a false cancel flag is turned into a KDBizException. Only an
                // unexpected exception also reports a failed call for the task.
                TdaCancelTaskResultVO resultVO = CommonUtil.cancelTask(taskId, LicenseCountServiceNameEnum.TDA_SERVICE_FOR_PDF, SourceTypeEnum.FILEDIFFERENCE);
                if (resultVO == null || !resultVO.getCancelResult()) {
                    throw new KDBizException(ResManager.loadKDString("取消任务异常，请联系管理员。", "TdaUtils_035", KEY_COMMON));
                }
                int usedCount = resultVO.getUsedNum();
                // 更新数据库至已取消
                updateDB(taskObj, resultVO);
                view.showSuccessNotification(ResManager.loadKDString(String.format("取消任务成功，任务编码：%s，当前已识别页数：%d，已识别的页数已计入许可消耗数量中。", taskId, usedCount), "TdaUtils_013", KEY_COMMON));
            } catch (KDBizException ke) {
                LOGGER.error("取消任务失败。", ke);
                String message = ke.getMessage();
                if (StringUtils.isEmpty(message)) {
                    message = ResManager.loadKDString("取消失败，若任务还未停止，请再次尝试。", "TdaUtils_014", KEY_COMMON);
                }
                view.showTipNotification(message);
            } catch (Exception e) {
                LOGGER.error("未知异常，请检查。", e);
                view.showTipNotification(ResManager.loadKDString("未知异常，若任务还未停止，请再次尝试。若多次出现本提示，请联系管理员处理。", "TdaUtils_015", KEY_COMMON));
                LicenseUtils.ensureCallNumToAlgoAsync(false, taskId, SourceTypeEnum.FILEDIFFERENCE);
            }
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
        } else {
            String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。", "TdaUtils_010", KEY_COMMON);
            view.showTipNotification(noTaskTips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, selfControlName, commandStr, "");
        }
    }

    /**
     * 更新至数据库
     */
    private static void updateDB(DynamicObject taskObj, TdaCancelTaskResultVO resultVO) {
        // Marks the row "cancel" with the current end date and a progress text built from the
        // total and used page counts, for example total 10 and used 4. getCompareData later shows
        // this text for cancelled rows.
        int totalCount = resultVO.getTotalNum();
        int usedCount = resultVO.getUsedNum();
        taskObj.set("billstatus", "cancel");
        taskObj.set("billenddate", new Date());
        taskObj.set("progressinfo", String.format("共%s页，已识别  %s  页，请稍候...", totalCount, usedCount));
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }


    /**
     * 临时文件与服务做校验
     */
    private static void validTdaFileExist(StartComparisonFile file, FileValidTypeEnum typeEnum, Map<String, Object> resultMap) {
        // The map gets the new temp id under "baseTempFileId" or "compareTempFileId" only when it
        // differs from the old one; an unchanged id is reported as "".
        String fileUrl = file.getUrl();
        String fileId = file.getTempFileId();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        String newTempFileId = LocalTempFileCache.updateTempFileId(fileId, fileUrl, typeEnum, attachmentFileService);
        file.setTempFileId(newTempFileId);
        if (!fileId.equals(newTempFileId)) {
            resultMap.put(typeEnum == FileValidTypeEnum.BASE ? "baseTempFileId" : "compareTempFileId", newTempFileId);
        } else {
            resultMap.put(typeEnum == FileValidTypeEnum.BASE ? "baseTempFileId" : "compareTempFileId", "");
        }
    }


    /**
     * 删除历史记录事件
     */
    private static void delTdaHistory(IFormView view, String args) {
        // Running tasks are refused with code -1. Otherwise the row is deleted by SQL on route
        // "aidb" where fentryid equals the history id. Every image file listed for the task in
        // cvp_tda_task_image is then deleted from the image file service. The success flag is
        // deletedRows > 0, and the document paths are only logged.
        long fid = Long.parseLong(args);
        QFilter q = new QFilter("id", "=", fid);
        String selectField = "taskid,billstatus,billoriginaldocpath,billoriginalimagespath,billcomparedocpath,billcompareimagespath";
        DynamicObject histotryObj = QueryServiceHelper.queryOne("cvp_tda_task_history", selectField, new QFilter[]{q});
        TdaTaskDelVO result;
        if (null != histotryObj) {
            String status = histotryObj.getString("billstatus");
            if ("running".equals(status)) {
                String message = ResManager.loadKDString("文档比对任务进行中，不可删除。", "TdaInfoPlugin_2", KEY_COMMON);
                result = new TdaTaskDelVO(false, -1, message, RequestContext.get().getTraceId());
            } else {
                int deletedRows = DB.update(DBRoute.of("aidb"), "delete from t_cvp_tda_comparison_task where fentryid = ?", new Object[]{fid});
                // 清理转换图片
                String historyTaskId = histotryObj.getString("taskid");
                String bodp = histotryObj.getString("billoriginaldocpath");
                String boip = histotryObj.getString("billoriginalimagespath");
                String bcdp = histotryObj.getString("billcomparedocpath");
                String bcip = histotryObj.getString("billcompareimagespath");
                LOGGER.info(String.format("TDA 差异分析，清理附件 任务ID:%s ,原文档:%s ,比较文档:%s ,原文档转图片Base64(旧):%s,比较文档转图片Base64(旧):%s ", historyTaskId, bodp, bcdp, boip, bcip));

                String selectFile = "imageid,imagepath";
                QFilter oriFilter = new QFilter("taskid", "=", historyTaskId);
                DynamicObjectCollection images = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{oriFilter});

                FileService ifs = FileServiceFactory.getImageFileService();
                int totalSize = 0;
                LOGGER.info(String.format("TDA 差异分析，开始清理转换图片 taskID:%s ", historyTaskId));
                if (null != images) {
                    totalSize = images.size();
                    images.forEach(f -> {
                        String imagepath = f.getString("imagepath");
                        ifs.delete(imagepath);
                    });
                }
                LOGGER.info(String.format("TDA 差异分析，完成清理转换图片 taskID:%s ,totalSize:%s", historyTaskId, totalSize));
                String message = ResManager.loadKDString("任务删除成功。", "TdaInfoPlugin_3", KEY_COMMON);
                result = new TdaTaskDelVO(deletedRows > 0, 0, message, RequestContext.get().getTraceId());
            }
        } else {
            String message = ResManager.loadKDString("该任务不存在，请确定该比对任务是否已被清理", "TdaInfoPlugin_1", KEY_COMMON);
            result = new TdaTaskDelVO(false, -1, message, RequestContext.get().getTraceId());
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "deleteHistoricalDetailById", result);
    }

    /**
     * 调用算法服务创建比对任务
     */
    private static void createTask(IFormView view, String args) throws Exception {
        // businessConfig is always "A" for both test and save runs. A missing plan id stops the
        // run with "tdaBreakOff". For save runs the plan is first looked up by the form's
        // businessobject parameter, so a deleted plan is reported before any file work starts.
        String businessConfig = "A";
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = showParameter.getCustomParam("tda_operate_type");
        Object planId = showParameter.getCustomParam("tda_plan_id");
        if (ObjectUtils.isEmpty(planId)) {
            view.showErrorNotification("未选中差异分析方案，请确认后重试。");
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
            return;
        }
        if ("tda_test_task".equals(btnType)) {
            tdaStartTask(view, args, businessConfig, planId.toString(), false);
        } else {
            String billKey = showParameter.getCustomParam("businessobject");
            QFilter filter = new QFilter("businessobject", "=", billKey);
            DynamicObject tdaPlan = BusinessDataServiceHelper.loadSingleFromCache("cvp_tda_plan", new QFilter[]{filter});
            if (null == tdaPlan) {
                view.showTipNotification("差异分析方案已被删除，请配置好差异分析方案后再试！");
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "tdaBreakOff", Boolean.TRUE);
                return;
            }
            tdaStartTask(view, args, businessConfig, planId.toString(), true);
        }
    }


    /**
     * 比对历史列表
     */
    public static List<TdaOneHistory> getTdaHistoriesByBillId(long billid) {

        // Results are sorted newest first. A null creation date becomes 0L and sorts last.
        // getUserName runs once per row and returns "" when the user cannot be loaded.
        String selectField = "id,billoriginaldoc,billcomparedoc,billcreatedate,billenddate," +
                "billstatus,progressinfo,variationrate,totalpage,billdifnumber,billcreaterid";
        QFilter filter = new QFilter("billid", "=", billid);
        DynamicObjectCollection tasks = QueryServiceHelper.query("cvp_tda_task_history", selectField, new QFilter[]{filter});
        return tasks.stream().map(t ->
                new TdaOneHistory(
                        String.valueOf(t.getLong("id")),
                        t.getString("billoriginaldoc"),
                        t.getString("billcomparedoc"),
                        t.getDate("billcreatedate") != null ? t.getDate("billcreatedate").getTime() : 0L,
                        t.getDate("billenddate") != null ? t.getDate("billenddate").getTime() : 0L,
                        t.getString("billstatus"),
                        t.getString("progressinfo"),
                        t.getBigDecimal("variationrate"),
                        t.getInt("totalpage"),
                        String.valueOf(t.getLong("billdifnumber")),
                        getUserName(t.getLong("billcreaterid")))
        ).sorted(Comparator.comparing(TdaOneHistory::getCreationDate).reversed()).collect(Collectors.toList());
    }

    public static String getUserName(long fid) {
        // Any lookup failure, or a missing user, returns the empty string so one bad creator id
        // does not break the history list.
        try {
            DynamicObject user = BusinessDataServiceHelper.loadSingle(fid, "bos_user");
            if (null != user) {
                return user.getString("name");
            }
        } catch (Exception e) {
            LOGGER.error("查询用户信息失败", e);
            LOGGER.info("TDA 差异分析比对任务查询用户不存在 FID ：%s", fid);
        }
        return StringUtils.getEmpty();
    }

    public static TdaOneTaskInfo getTdaOneTaskInfo(QFilter qFilter, long planId) {
        // Returns null when no row matches. Both callers treat that as a missing or cancelled task
        // and send "tdaBreakOff".
        DynamicObject taskInfo = getTaskInfoByFilters(new QFilter[]{qFilter});
        if (taskInfo != null) {
            StartComparison startComparison = getTdaStartComparison(taskInfo);
            CompareData compareData = getCompareData(taskInfo, planId);
            return new TdaOneTaskInfo("taskhistoryview", startComparison, compareData);
        }
        return null;

    }


    /**
     * 背景  用于在单据上点开历史查看详情
     * 需要用到的参数为： entryid:历史记录id,billid:单据id，
     * tda_bill_number:单据编码，tda_bill_name：单据名称，
     * businessobject:业务单据类型，tda_operate_type：tda_show_task
     */
    public static FormShowParameter getTdaPlanHistoryShowParameter(IDataModel model) {
        // Uses the current row of entry "cvp_tda_comparison_task". That row's id is the history id
        // given to getHistoryShowParameter, and businessobject is the extend name of the entry's
        // entity type.
        DynamicObjectCollection taskHistory = model.getEntryEntity("cvp_tda_comparison_task");
        DynamicObject comparisonTask = taskHistory.get(model.getEntryCurrentRowIndex("cvp_tda_comparison_task"));

        FormShowParameter showParameter = getHistoryShowParameter(comparisonTask.getLong("id"));
        showParameter.setCustomParam("businessobject", comparisonTask.getDataEntityType().getExtendName());
        return showParameter;
    }

    protected static void batchTempUpload(String currenTaskId, String sourceFileType, List<ConversionAlgoInfo> imageList) {
        // Each image id is replaced by a temp URL fetched from the algorithm service. The first
        // failure throws a KDBizException and stops the remaining images. A null list logs a total
        // of 0.
        LOGGER.info(String.format("TDA 开始执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数", currenTaskId, sourceFileType));
        int totalSize = 0;
        if (null != imageList) {
            totalSize = imageList.size();
            imageList.forEach(
                    file -> {
                        try {
                            file.setImagePath(CommonUtil.getPicFromAlgoForCosmicTempUrl(file.getImageId() + ""));
                        } catch (Exception e) {
                            String message = ResManager.loadKDString(String.format("TDA 差异分析保存临时图片到图片服务失败，错误信息：%s", e.getMessage()), "TdaUitls_1", KEY_COMMON);
                            LOGGER.error(message, e);
                            throw new KDBizException(message);
                        }
                    }
            );
        }
        LOGGER.info(String.format("TDA 完成执行图片转存-临时，任务ID：%s , 文件业务类型：%s ,总数：%s", currenTaskId, sourceFileType, totalSize));
    }

    /**
     * 批量查询，查询比较容错
     */
    private static CompareData queryTdaResultDirectForBill(List<Long> taskIds, RequestContext rc) throws Exception {
        // Posts a JSON body with the tenant code, tenant name and task ids. The log keeps at most
        // 199 characters of the reply. Only the first returned task is examined; a "running"
        // status returns null so the caller keeps polling.
        TdaBatchQueryParam tdaBatchQueryParam = new TdaBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
        StringEntity paramstr = new StringEntity(JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
        paramstr.setContentEncoding("UTF-8");
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramstr);
        LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s", resultQuery.length() > 200 ? resultQuery.substring(0, 199) : resultQuery));

        TdaBatchTaskInfoResult btInfo = JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);
        CompareData compareData = null;
        if (0 == btInfo.getErrorCode()) {
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> data = btInfo.getData();
            if (null != data && !data.isEmpty()) {
                TdaBatchTaskInfoResult.BatchTaskInfoVO singleTask = data.get(0);
                String status = singleTask.getStatus();
                if (!"running".equalsIgnoreCase(status)) {
                    // Finished tasks are written to the database first, then converted.
                    // doExcuteNotRunningTask returns the same VO even when its update failed.
                    compareData = buildResult(doExcuteNotRunningTask(singleTask));
                }
            }
        }
        return compareData;
    }

    /**
     * A null task gives a null result. Otherwise summary and details are parsed from their JSON
     * strings, and the algorithm's own image lists are kept until afterHandlerForDirectPulll
     * replaces them.
     */
    private static CompareData buildResult(TdaBatchTaskInfoResult.BatchTaskInfoVO taskInfo) {
        CompareData compareData = null;
        if (null != taskInfo) {
            String details = taskInfo.getDetails();
            String summary = taskInfo.getSummary();
            DiffSummary diffSummary = JSON.parseObject(summary, DiffSummary.class);
            List<DiffDetails> diffDetails = JSON.parseArray(details, DiffDetails.class);
            compareData = new CompareData();
            compareData.setTaskId(taskInfo.getTaskId());
            compareData.setProgress(taskInfo.getProgress());
            compareData.setStatus(taskInfo.getStatus());

            AlgoCompareData algoCompareData = new AlgoCompareData();
            algoCompareData.setBaseImageList(taskInfo.getBaseImageList());
            algoCompareData.setCompareImageList(taskInfo.getCompareImageList());
            algoCompareData.setDiffDetailsList(diffDetails);
            algoCompareData.setDiffSummary(diffSummary);
            compareData.setCompareData(algoCompareData);
        }
        return compareData;
    }

    /**
     * 定时任务更新差异分析历史
     */
    public static void doUpdateTdaHistory(List<Long> taskIds, RequestContext rc) throws Exception {

        // 排除正在直接拉取的任务
        taskIds = filterDirectPullTasks(taskIds);
        // Scheduled path. Ids being pulled directly are removed first, and the rest are queried in
        // one batch. Finished tasks are processed one at a time, with each failure isolated by
        // doExcuteNotRunningTask. Still-running tasks get a cache refresh and a progress update. A
        // non-zero error code changes nothing, so the next run retries.
        TdaBatchQueryParam tdaBatchQueryParam = new TdaBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
        StringEntity paramstr = new StringEntity(JsonUtil.encodeToString(tdaBatchQueryParam), ContentType.APPLICATION_JSON);
        paramstr.setContentEncoding("UTF-8");
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/doc/queryBatchTaskInfos", paramstr);
        LOGGER.info(String.format("视觉识别服务-文档差异分析,定时任务批量查询分析结果：%s", resultQuery.length() > 200 ? resultQuery.substring(0, 199) : resultQuery));

        TdaBatchTaskInfoResult btInfo = JsonUtil.decodeFromString(resultQuery, TdaBatchTaskInfoResult.class);
        if (0 == btInfo.getErrorCode()) {
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> tdaData = btInfo.getData();
            // The status is compared case-insensitively, so "RUNNING" counts as running and is not
            // finalized.
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> operations = tdaData.stream().filter(t -> !"running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
            List<TdaBatchTaskInfoResult.BatchTaskInfoVO> noOperations = tdaData.stream().filter(t -> "running".equalsIgnoreCase(t.getStatus())).collect(Collectors.toList());
            if (!operations.isEmpty()) {
                List<String> operationTaskIds = operations.stream().map(TdaBatchTaskInfoResult.BatchTaskInfoVO::getTaskId).collect(Collectors.toList());
                LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务，本次预更新任务数：%s, taskIds:%s", operationTaskIds.size(), Arrays.toString(operationTaskIds.toArray())));
                // 已结束的任务直接更新表中数据
                for (TdaBatchTaskInfoResult.BatchTaskInfoVO task : operations) {
                    doExcuteNotRunningTask(task);
                }
            }
            if (!noOperations.isEmpty()) {
                doRefreshRunningTask(noOperations);
            }
        }
    }

    private static void doRefreshRunningTask(List<TdaBatchTaskInfoResult.BatchTaskInfoVO> noOperations) {
        //更新进度信息。
        int total = noOperations.size();
        noOperations.forEach(
                task -> {
                    refreshCache(task.getTaskId());
                    LOGGER.info(String.format("视觉识别服务-文档差异分析,更新任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s", total, task.getTaskId(), task.getProgress()));
                }
        );
        batchUpdateTdaTasks(noOperations);
    }

    private static TdaBatchTaskInfoResult.BatchTaskInfoVO doExcuteNotRunningTask(TdaBatchTaskInfoResult.BatchTaskInfoVO task) {
        // Catches every exception from one task so a bad task cannot stop the loop in
        // doUpdateTdaHistory. The input task is returned whether or not its update succeeded.
        try {
            if (null == task) {
                return null;
            }
            LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务 开始 TaskId:%s", task.getTaskId()));
            execNotRunningTask(task);
            LOGGER.info(String.format("视觉识别服务-文档差异分析-更新任务 结束 TaskId:%s", task.getTaskId()));
        } catch (Exception e) {
            LOGGER.error(String.format("视觉识别服务-文档差异分析,更新任务单个任务taskId：%s,本次处理失败，待下次处理，异常信息: %s", task.getTaskId(), e.getMessage()), e);
        }
        return task;
    }

}
