/*
 * Serves a document information-extraction page and its callers. Front-end custom-control events
 * are routed to handlers that start extraction tasks, poll results, list, show, cancel or delete
 * history records, recognise a clipped image region, save edits and import results. Starting a
 * task validates the file and page range, checks the license for the page count, posts the file to
 * the remote createTask endpoint and stores one cvp_ie_history row per task id. Later requests
 * rebuild their answer from that row. Answers go back to the control "customtda" through
 * OcrControlUtils.setTdaOrTieCustomcontrolData, keyed by the event name or "ieBreakOff".
 * Field-list builders and relateconfig JSON (keyed by plan id) map extracted keys to business
 * fields.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.IeExtractBizType;
import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.IeSelectRangeEnum;
import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.common.IeRecognizeVO;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.IeExtractPlanVO;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.entity.TieShowF7VO;
import kd.ai.cvp.entity.ie.ExtractSeq;
import kd.ai.cvp.entity.ie.IeInitCustomVO;
import kd.ai.cvp.entity.ie.IeLLMExtractResultVO;
import kd.ai.cvp.entity.ie.PageSelection;
import kd.ai.cvp.entity.ie.StartExtract;
import kd.ai.cvp.entity.ie.TieCustomOpResult;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieHistory;
import kd.ai.cvp.entity.ie.TieImportExtractResult;
import kd.ai.cvp.entity.ie.TieImportExtractVO;
import kd.ai.cvp.entity.ie.TieRelateConfigField;
import kd.ai.cvp.entity.ie.TieSaveExtractResultVO;
import kd.ai.cvp.entity.ie.TieViewResult;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.TdaCancelTaskResultVO;
import kd.ai.cvp.entity.tda.TdaCancelTaskVO;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.task.TiePullResultService;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * Static-only helper: every member is static and the shared state is the logger plus string
 * constants, so callers never hold an instance.
 */
public class IeUtils {

    /**
     * Throwing here stops instantiation even through reflection, so the class can only be used
     * through its static methods.
     */
    private IeUtils() {
        throw new KDBizException("tools class should not init by Constructors.");
    }

    /**
     * Shared by every static method; the entry points log trace ids here so one request can be
     * followed across the start, poll and cancel calls.
     */
    private static Log logger = LogFactory.getLog(IeUtils.class);
    /**
     * Status strings sent to the front end under the "startExtract" key. They say which stage of
     * ieStartTask failed: file check, license check, or the remote call.
     */
    private static final String VALID_FILE_ERROR = "validFileError";
    private static final String VALID_LICENSE_ERROR = "validLicenseError";
    private static final String SYSTEM_ERROR = "systemError";
    private static final String APP_PLUGIN = "ai-cvp-plugin";
    /**
     * Form id of the currency base-data list. It is the only base-data form showF7 can open, and
     * it is stored in the page cache for the same page.
     */
    public static final String GET_CURRENCY_BILLFORMID = "bd_currency";
    /**
     * Action id given to the close callback of the F7 list, so the callback class can tell this
     * lookup's return apart from other closed forms.
     */
    public static final String SHOW_F7_ACTIONID = "showF7ActionId";

    /**
     * Single entry point for the custom control. eventName picks the handler and args carries that
     * handler's JSON or numeric text. Any exception from a handler is caught here: the user sees
     * the message, the license count is reported as failed under the request trace id, and
     * "ieBreakOff" is sent as TRUE so the front end stops waiting.
     */
    public static void customOperate(IFormView view, String eventName, String args) {
        logger.info("IE 自定义控件操作 - 当前操作类型 ：{} ", eventName);
        // When the web status check returns true the event is treated as handled there and no
        // handler runs.
        if (OcrControlUtils.checkWebStatus(view, eventName, args)) {
            return;
        }
        try {
            switch (eventName) {
                case ("validExtractFile"):
                    CommonUtil.validSelectedFile(view, args, "customtda", eventName, VisualTypeEnum.INFO_EXTRACT);
                    break;
                case ("showF7"):
                    //显示基础资料F7列表
                    showF7(view, args);
                    break;
                case ("startExtract"):
                    //文档信息提取
                    startExtract(view, args);
                    break;
                case ("polling"):
                    //轮询文档信息提取结果，定时查询
                    pollingResult(view, args);
                    break;
                case ("init"):
                    //初始化参数
                    initCustom(view);
                    break;
                case ("getAttachmentList"):
                    //展示当前单据附件,并选择作为提取文件
                    CommonUtil.createAttachmentList(view, args, "customtda", "getAttachmentList", IeCommon.InfoExtract.TIE_FILTER_TYPES);
                    break;
                case ("ie_history_task"):
                    //查看历史记录列表
                    long billid = Long.parseLong(args);
                    retHistoryList(view, billid);
                    break;
                case ("ie_show_task"):
                    //查看历史任务
                    long fid = Long.parseLong(args);
                    retOneHistory(view, fid);
                    break;
                case ("ie_delhistory_task"):
                    //删除历史任务
                    long delFid = Long.parseLong(args);
                    delHistory(view, delFid);
                    break;
                case ("recognize"):
                    //智能文字识别
                    recognize(view, args);
                    break;
                case ("saveExtractInfo"):
                    //保存提取更新数据
                    saveExtractUpdateData(view, args);
                    break;
                case ("importExtractInfo"):
                    //将提取数据导入业务单据
                    importDataToBusinessBill(view, args);
                    break;
                case ("cancelExtract"):
                    //取消提取任务
                    cancelTask(view, args);
                    break;
                default:
                    //未知的操作命令
                    view.showErrorNotification("不存在【" + eventName + "】的操作命令。");
                    break;
            }
        } catch (Exception e) {
            //显示异常系统异常提示
            view.showErrMessage(e.getMessage(), ResManager.loadKDString("文档信息提取异常:", "InfoExtractPlugin_0", APP_PLUGIN));
            logger.error(" 自定义信息提取 控件 操作码: " + eventName + "信息提取异常: " + e.getMessage(), e);
            // Uses the request trace id as the license key here. The start paths use their own
            // random countKey, which CommonUtil.setTaskIdAndTraceIdRelation links to the task id.
            String traceId = RequestContext.get().getTraceId();
            LicenseUtils.ensureCallNumToAlgo(false, traceId, SourceTypeEnum.INFOEXTRACT);
            // Sent last, after the message and license call, so the front end can leave any
            // loading state even though the handler gave no normal answer.
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
        }
    }

    /**
     * Cancels a running remote task. args is a TdaCancelTaskVO with a history id (fid) or a task
     * id. Every early exit sends "ieBreakOff" with an empty string. A cancel that gets as far as
     * the remote call ends by sending "cancelExtract", whether it succeeded or failed.
     */
    private static void cancelTask(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_006", "ai-cvp-common");
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        // fastjson returns null for a JSON "null" literal, which the next check treats the same as
        // missing ids.
        TdaCancelTaskVO tdaCancelTaskVO = JSON.parseObject(args, TdaCancelTaskVO.class);
        if (tdaCancelTaskVO == null || (StringUtils.isEmpty(tdaCancelTaskVO.getFid()) && StringUtils.isEmpty(tdaCancelTaskVO.getTaskId()))) {

            logger.info("必要参数为空...");
            String tips = ResManager.loadKDString("必要参数为空，请检查后重试。", "TdaUtils_007", "ai-cvp-common");
            view.showTipNotification(tips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        String taskId = tdaCancelTaskVO.getTaskId();
        String fid = tdaCancelTaskVO.getFid();
        List<QFilter> filters = new ArrayList<>();
        // fid wins when both are given: {"fid":"123","taskId":"abc"} filters only on id = 123.
        // Long.parseLong throws for a non-numeric fid.
        if (StringUtils.isNotEmpty(fid)) {
            filters.add(new QFilter("id", "=", Long.parseLong(fid)));
        } else if (StringUtils.isNotEmpty(taskId)) {
            filters.add(new QFilter("taskid", "=", taskId));
        }
        // Loads only the fields this method and updateDB read or write, so saving the object later
        // writes back just these properties.
        DynamicObject taskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,taskid,extractstatus,progressinfo,billenddate", filters.toArray(new QFilter[0]));
        if (taskObj == null) {
            String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。", "IeUtils_008", "ai-cvp-common");
            view.showTipNotification(noTaskTips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }
        // The task id is re-read from the row, so a caller that sent only fid still gets the
        // remote id used for the cancel call.
        taskId = taskObj.getString("taskid");
        if (StringUtils.isEmpty(taskId)) {
            logger.error("任务不存在，请查看日志。");
            String noTaskTips = ResManager.loadKDString("任务不存在，请核实后重试。", "TdaUtils_010", "ai-cvp-common");
            view.showTipNotification(noTaskTips);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }

        String billstatus = taskObj.getString("extractstatus");
        // Only "running" can be cancelled. "success", "error", "cancel" or any other stored status
        // is refused before the remote service is called.
        if (!"running".equals(billstatus)) {
            logger.error("非运行中的任务，无法取消。");
            view.showTipNotification(ResManager.loadKDString("非运行中的任务，无法取消。", "IeUtils_009", "ai-cvp-common"));
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", "");
            return;
        }

        try {
            // The service name and source type tell CommonUtil which license pool to settle.
            // resultVO then reports how many pages were used before the stop.
            TdaCancelTaskResultVO resultVO = CommonUtil.cancelTask(taskId, LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF, SourceTypeEnum.INFOEXTRACT);
            // A null result or cancelResult false becomes a KDBizException, so it reaches the same
            // tip path as a remote business error.
            if (resultVO == null || !resultVO.getCancelResult()) {
                throw new KDBizException(ResManager.loadKDString("取消任务异常，请联系管理员。", "IeUtils_010", "ai-cvp-common"));
            }
            String alertMsg = ResManager.loadKDString(String.format("取消任务成功，任务编码：%s，当前已识别页数：%d，已识别的页数已计入许可消耗数量中。", taskId, resultVO.getUsedNum()), "TdaUtils_013", "ai-cvp-common");
            logger.info(alertMsg);
            // The row is marked cancelled only after the remote cancel succeeded. If the remote
            // call throws, the row stays "running" and the user can retry.
            updateDB(taskObj, resultVO);
            view.showSuccessNotification(alertMsg);
        } catch (KDBizException ke) {
            logger.error("取消任务失败。", ke);
            String message = ke.getMessage();
            if (StringUtils.isEmpty(message)) {
                message = ResManager.loadKDString("取消失败，若任务还未停止，请再次尝试。", "IeUtils_011", "ai-cvp-common");
            }
            view.showTipNotification(message);
        } catch (Exception e) {
            logger.error("未知异常，请检查。", e);
            view.showTipNotification(ResManager.loadKDString("未知异常，若任务还未停止，请再次尝试。若多次出现本提示，请联系管理员处理。", "TdaUtils_015", "ai-cvp-common"));
        }
        // Reached after success and after both caught failures, so the control always gets a
        // "cancelExtract" answer once the remote call was attempted.
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "cancelExtract", "");
    }

    /**
     * Writes the cancelled state back to the history row loaded in cancelTask. getHistory and
     * queryHistoryByLocalDb then treat the row as cancelled and no longer return full results.
     */
    private static void updateDB(DynamicObject taskObj, TdaCancelTaskResultVO resultVO) {
        int usedCount = resultVO.getUsedNum();
        int totalCount = resultVO.getTotalNum();
        taskObj.set("extractstatus", "cancel");
        taskObj.set("billenddate", new Date());
        // Arguments are total then used: total 10 and used 4 give "共10页，已识别  4  页，请稍候...".
        taskObj.set("progressinfo", String.format("共%s页，已识别  %s  页，请稍候...", totalCount, usedCount));
        SaveServiceHelper.save(new DynamicObject[]{taskObj});
    }

    /**
     * Opens a single-select base-data list for the front end. args is a TieShowF7VO whose type
     * picks the form; only "currency" maps to a form id, and any other type ends in an error tip.
     * Before opening, the chosen form id and a result holder carrying the type are put in the page
     * cache.
     */
    private static void showF7(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            CommonUtil.errorTips(view, "必要参数为空，请联系管理员处理。", "必要参数为空，请联系管理员处理。", "customtda", "showF7");
            return;
        }
        TieShowF7VO tieShowF7VO = JSON.parseObject(args, TieShowF7VO.class);
        String type = tieShowF7VO.getType();
        String basebillFromId = null;
        if (type.equals("currency")) {
            basebillFromId = GET_CURRENCY_BILLFORMID;
        } else {
            logger.error("不存在的F7基础资料符号");
        }
        if (StringUtils.isEmpty(basebillFromId)) {
            CommonUtil.errorTips(view, "不存在的基础资料选项，请联系管理员处理。", "不存在的基础资料选项，请联系管理员处理。", "customtda", "showF7");
            return;
        }
        if (StringUtils.isEmpty(view.getPageId())) {
            CommonUtil.errorTips(view, "展示基础资料列表失败，请联系管理员处理。", "页面pageid为空，无法展示基础资料。", "customtda", "showF7");
            return;
        }
        // Cache keys are the page id plus a suffix, e.g. page id "p1" gives "p1_billFormId" and
        // "p1_returnEntity". Each page therefore keeps its own pending lookup.
        view.getPageCache().put(view.getPageId().concat("_").concat("billFormId"), basebillFromId);
        TieShowF7ResultVO tieShowF7ResultVO = new TieShowF7ResultVO();
        tieShowF7ResultVO.setType(type);
        view.getPageCache().put(view.getPageId().concat("_").concat("returnEntity"), JSON.toJSONString(tieShowF7ResultVO));
        // Limits the list to records with status "C" and enable "1", the same pair of filters used
        // for the common extract fields further below.
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(statusFilter);
        qFilters.add(enableFilter);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setQFilters(qFilters);
        // The callback class name is a fully qualified plugin class. The close callback is created
        // from it and SHOW_F7_ACTIONID.
        openF7List(view, listFilterParameter, "kd.ai.cvp.plugin.ie.InfoExtractPlugin", basebillFromId, SHOW_F7_ACTIONID);
    }

    /**
     * Builds a modal 960x580 list form (bos_listf7) for billformid in lookup mode with one
     * selection. When it closes, the platform calls callbackClassName with actionId, which is how
     * the selection leaves this class.
     */
    private static void openF7List(IFormView view, ListFilterParameter listFilterParameter, String callbackClassName, String billformid, String actionId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_listf7");
        showParameter.setBillFormId(billformid);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.setHasRight(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowApproved(true);
        showParameter.setShowTitle(false);
        showParameter.setShowQuickFilter(true);
        showParameter.setShowUsed(true);
        showParameter.setLookUp(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setHeight("580px");
        styleCss.setWidth("960px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);

        // Page mode 2 is passed straight to the platform's ListShowParameter.
        showParameter.setPageMode(2);
        // Without this callback the selected row would not be returned to any handler.
        showParameter.setCloseCallBack(new CloseCallBack(callbackClassName, actionId));
        view.showForm(showParameter);
    }

    /**
     * 根据字段标识将字段的业务变更标记置为未变更
     *
     * @param view
     * @param modelKey 字段标识
     */
    public static void setDataChangeFalse(IFormView view, String... modelKey) {
        // For each key, looks up the property's ordinal in the main entity type and clears that
        // slot's business-changed flag on the data entity state. Later checks for edited business
        // fields then skip these fields. A null varargs array does nothing.
        IDataModel model = view.getModel();
        MainEntityType dataEntityType = model.getDataEntityType();
        //将指定字段的业务变更状态设置为未变更
        if (modelKey != null) {
            Arrays.stream(modelKey).forEach(mkey -> {
                int planConfigOrdinal = dataEntityType.getProperty(mkey).getOrdinal();
                model.getDataEntity().getDataEntityState().setBizChanged(planConfigOrdinal, false);
            });
        }
    }


    /**
     * Handles "importExtractInfo". It first saves the user's edits through saveExtractUpdateData,
     * which shows its own notifications, and stops if that fails. It then maps extracted values to
     * business fields through the relate configuration. On success the mapped data goes to the
     * parent page, this view closes, and the control is told the result.
     */
    private static void importDataToBusinessBill(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        // Carries four parts: taskId and updateData are required, importData holds plain field
        // values and importTableData holds rows per table code.
        TieImportExtractVO saveResultVO = JSON.parseObject(args, TieImportExtractVO.class);
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        List<Map<String, TieImportExtractResult>> importData = saveResultVO.getImportData();
        Map<String, List<Map<String, Object>>> importTableData = saveResultVO.getImportTableData();
        //参数校验信息
        String errorMsg = validParam(saveResultVO);
        // validParam returns "" when valid, so any non-empty text is the reason shown to the user.
        if (!StringUtils.isEmpty(errorMsg)) {
            view.showTipNotification("导入单据失败，参数校验异常：" + errorMsg);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        //1.保存更新数据
        TieSaveExtractResultVO saveVO = new TieSaveExtractResultVO();
        // Reuses the "saveExtractInfo" handler by building the JSON it expects, so edits are
        // stored the same way whether saved alone or during import.
        saveVO.setTaskId(taskId);
        saveVO.setUpdateData(updateData);
        boolean saveResultFlag = saveExtractUpdateData(view, JSON.toJSONString(saveVO));
        //2.导入到单据界面
        if (!saveResultFlag) {
            //保存失败时不进行导入
            return;
        }
        //3.将提取的结果以及配置关系传递给前端，做最终的导入与赋值。
        AlgoResultDataVO resultData = setAlgoResultData(taskId, importData, importTableData);
        // The failure codes from setAlgoResultData are all 20010, so any code other than OK means
        // a link in the history → business object → relate config → plan mapping chain is missing.
        if (resultData.getRepCode() != OcrCommon.ResCode.OK) {
            logger.error("导入出错，请联系管理员处理。");
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "importExtractInfo", new TieCustomOpResult(false, OcrCommon.ResCode.ERROR, "导入失败," + resultData.getRepMessage(), RequestContext.get().getTraceId()));
            return;
        }
        //将导入数据返回给父页面
        view.returnDataToParent(SerializationUtils.toJsonString(resultData));
        // The serialized AlgoResultDataVO has already been handed to the parent before closing.
        // The success answer to the control follows the close.
        view.close();
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "importExtractInfo", new TieCustomOpResult(true, OcrCommon.ResCode.OK, "成功", RequestContext.get().getTraceId()));
    }

    private static AlgoResultDataVO setAlgoResultData(String taskId, List<Map<String, TieImportExtractResult>> importData, Map<String, List<Map<String, Object>>> importTableData) {
        //1.查询历史记录中的业务对象和方案
        DynamicObject historyObj = queryHistory(taskId);
        // A missing history row returns 20010 instead of throwing, so importDataToBusinessBill
        // shows the message through the control and not the generic exception path.
        if (historyObj == null) {
            return new AlgoResultDataVO(20010, "历史记录已被删除,导入单据失败。", null);
        }
        DynamicObject busObj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
        if (busObj == null || mouldObj == null) {
            return new AlgoResultDataVO(20010, "业务对象为空,导入单据失败。", null);
        }
        //2.根据方案Id和业务对象找到对应的字段映射关系
        DynamicObject relateConfigObj = queryRelateConfig(busObj.getPkValue());
        // The relate configuration is looked up by business object only; the plan is selected
        // afterwards inside its JSON.
        if (relateConfigObj == null) {
            return new AlgoResultDataVO(20010, "业务对象未做提取关联设置，请先设置。", null);
        }
        String relateConfigObjString = relateConfigObj.getString("relateconfig");
        if (StringUtils.isEmpty(relateConfigObjString)) {
            return new AlgoResultDataVO(20010, "提取关联设置中的映射关系为空,导入单据失败。", null);
        }
        // relateconfig is a JSON object keyed by plan primary key as text. For plan 123,
        // {"123":{"value":[{"invoiceNo":"billno"}]}} gives one mapping from extract key invoiceNo
        // to business field billno.
        JSONObject relateObj = JSON.parseObject(relateConfigObjString);
        String templateIdStr = String.valueOf(mouldObj.getPkValue());
        if (relateObj.get(templateIdStr) == null) {
            return new AlgoResultDataVO(20010, "提取关联设置中没有该方案的映射关系,导入单据失败。", null);
        }
        // The plan's node is re-serialized and parsed as TieRelateConfigField; its value list is
        // the ordered list of single-entry maps used by both mapping steps.
        TieRelateConfigField tieRelateConfigField = JSON.parseObject(relateObj.get(templateIdStr).toString(), TieRelateConfigField.class);
        List<Map<String, String>> value = tieRelateConfigField.getValue();
        //3.数据rebuild
        return new AlgoResultDataVO(OcrCommon.ResCode.OK, "导入成功", getDataMap(value, importData, importTableData));
    }

    private static Map<String, Object> getDataMap(List<Map<String, String>> value, List<Map<String, TieImportExtractResult>> importData, Map<String, List<Map<String, Object>>> importTableData) {
        // Result holds "textOcr" (business field → value) and "tablesOcr" (table code → rows keyed
        // by business field). Both are present even when empty.
        Map<String, Object> result = new HashMap<>(16);
        //重新构建信息提取结果。
        Map<String, String> extractResultMap = rebuildExtractResult(importData);
        //重新构建表格提取结果
        Map<String, List<Map<String, Object>>> resultTableMap = rebuildExtractTableResult(importTableData);
        //按配置对照关系映射普通字段
        Map<String, Object> textOcr = new HashMap<>();
        // Each map is filled only when its input has data, otherwise the empty HashMap stays, so
        // the front end always finds both keys.
        if (!extractResultMap.isEmpty()) {
            textOcr = handleCommonFields(value, extractResultMap);
        }
        //按配置对照关系映射表格字段
        Map<String, List<Map<String, Object>>> tableOcr = new HashMap<>();
        if (!resultTableMap.isEmpty()) {
            tableOcr = handleBizFields(value, resultTableMap);
        }
        result.put("textOcr", textOcr);
        result.put("tablesOcr", tableOcr);
        return result;
    }

    /**
     * Maps plain (non-table) extracted values to business fields. Only the first key of each
     * mapping entry is used, and keys containing "." are skipped as table columns. With mapping
     * [{"invoiceNo":"billno"}] and extracted {"invoiceNo":"A1"}, the result is {"billno":"A1"}.
     */
    private static Map<String, Object> handleCommonFields(List<Map<String, String>> value, Map<String, String> extractResultMap) {
        Map<String, Object> textOcr = new HashMap<>(16);
        for (Map<String, String> obj : value) {
            String key = obj.keySet().toArray(new String[]{})[0];
            if (StringUtils.isEmpty(key) || key.contains(".")) {
                continue;
            }
            // A mapped key absent from the extracted results adds nothing, so the business field
            // is left as it is.
            if (extractResultMap.containsKey(key)) {
                textOcr.put(obj.get(key), extractResultMap.get(key));
            }
        }
        //移除空值
        textOcr.remove("");
        // An extract key mapped to "" would have been put under the empty key; that entry is
        // removed just above before returning.
        return textOcr;
    }

    //导入的数据 按照配置关系导入.
    private static Map<String, List<Map<String, Object>>> handleBizFields(List<Map<String, String>> value, Map<String, List<Map<String, Object>>> tableResult) {
        // Renames table row columns from "table.column" extract keys to business keys for every
        // table. Returns an empty map when either the rows or the mapping list is null or empty.
        Map<String, List<Map<String, Object>>> tables = new HashMap<>(16);
        if (tableResult == null || tableResult.isEmpty() || value == null || value.isEmpty()) {
            return tables;
        }
        tableResult.forEach((k, v) -> {
            List<Map<String, Object>> valueList = new ArrayList<>();
            v.forEach(m -> {
                //避免重复赋值,记录原有记录
                HashSet<String> tieK = new HashSet<>();
                // Snapshot of the row's extract keys before renaming, so only those keys are
                // stripped later and the newly added business keys are kept.
                tieK.addAll(m.keySet());
                // Every mapping entry is applied to every row. Dotless keys are plain fields
                // already handled by handleCommonFields and are skipped.
                value.forEach(map -> {
                    Set<Map.Entry<String, String>> entries = map.entrySet();
                    entries.forEach(ent -> {
                        String key = ent.getKey();
                        String value1 = ent.getValue();
                        if (!key.contains(".")) {
                            return;
                        }
                        // A row {"items.amount":5} with mapping {"items.amount":"entry.amt"} gains
                        // "entry.amt":5. Missing or null source values and empty targets add
                        // nothing.
                        if (StringUtils.isNotEmpty(value1) && m.get(key) != null) {
                            m.put(value1, m.get(key));
                        }
                    });
                });
                //移除原有字段，只保留映射后的字段
                HashMap<String, Object> map = new HashMap<>(m.size());
                // Copies the row into a new map and drops each original key whose value is
                // non-null. {"items.amount":5,"entry.amt":5} becomes {"entry.amt":5}; original
                // keys holding null stay in the copy.
                map.putAll(m);
                tieK.forEach(tk -> {
                    if (map.get(tk) != null) {
                        map.remove(tk);
                    }
                });
                valueList.add(map);
            });
            tables.put(k, valueList);
        });
        return tables;
    }

    /**
     * 表格抽取结果数据，构建新字段（按照表code.字段code）格式
     *
     * @param importTableData 表格提取结果数据集合
     * @return MAP<string, list>-string tableCode
     */
    private static Map<String, List<Map<String, Object>>> rebuildExtractTableResult(Map<String, List<Map<String, Object>>> importTableData) {
        // Prefixes each column with its table code so rows match the "table.column" keys of the
        // relate configuration. Table "items" with row {"amount":5} gives {"items.amount":5}.
        Map<String, List<Map<String, Object>>> table = new HashMap<>();
        if (importTableData == null || importTableData.isEmpty()) {
            return table;
        }
        // A table whose row list is empty is still added with an empty list, so handleBizFields
        // keeps that table code in its output.
        importTableData.forEach((key, value) -> {
            List<Map<String, Object>> allRows = new ArrayList<>();
            if (!value.isEmpty()) {
                value.forEach(v -> {
                    Set<Map.Entry<String, Object>> entries = v.entrySet();
                    Map<String, Object> rowMap = new HashMap<>();
                    entries.forEach(en -> {
                        String key1 = en.getKey();
                        Object value1 = en.getValue();
                        // New row maps are built, so the caller's importTableData is not changed
                        // by the renaming in handleBizFields.
                        rowMap.put(key.concat(".").concat(key1), value1);
                    });
                    allRows.add(rowMap);
                });
            }
            table.put(key, allRows);
        });
        return table;
    }

    /**
     * 重新构建提取后值，为了和字段配置设置的多层对象映射关系对应，重构结果数据
     *
     * @param importData 导入数据
     * @return map- string- key
     */
    private static Map<String, String> rebuildExtractResult(List<Map<String, TieImportExtractResult>> importData) {
        // Flattens the list of single-field maps into one map of extract key →
        // TieImportExtractResult value. When a key appears in more than one map, the later value
        // overwrites the earlier one.
        Map<String, String> map = new HashMap<>();
        if (importData == null || importData.isEmpty()) {
            return map;
        }
        importData.forEach(m -> {
            Set<Map.Entry<String, TieImportExtractResult>> entries = m.entrySet();
            entries.forEach(e -> {
                TieImportExtractResult value = e.getValue();
                map.put(e.getKey(), value.getValue());
            });
        });
        return map;
    }

    private static DynamicObject queryRelateConfig(Object pkValue) {
        // loadSingle returns one row (or null) for this business object, the same lookup
        // startExtract uses to decide whether extraction is allowed.
        QFilter filter = new QFilter("businessobj", "=", pkValue);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,relateconfig";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", selectFields, filters);
    }

    /**
     * Reads only the business object and plan references, the two links setAlgoResultData needs to
     * find the mapping.
     */
    private static DynamicObject queryHistory(String taskId) {
        QFilter filter = new QFilter("taskid", "=", taskId);
        QFilter[] filters = new QFilter[]{filter};
        String selectFields = "id,businessobj,iemould";
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFields, filters);
    }

    private static String validParam(TieImportExtractVO saveResultVO) {
        //taskId ，更新数据为必须
        String taskId = saveResultVO.getTaskId();
        Object updateData = saveResultVO.getUpdateData();
        //importData ，importTableData允许接口调用时为空
        saveResultVO.getImportData();
        saveResultVO.getImportTableData();
        // Returns "" only when taskId is non-empty and updateData is non-null; importData and
        // importTableData may be absent.
        if (!StringUtils.isEmpty(taskId) && !Objects.isNull(updateData)) {
            return "";
        }
        return "必要参数为空，请联系管理员处理。";
    }

    /**
     * Stores the user's edited result on the history row of args.taskId. isupdate becomes true and
     * updatedata holds the encrypted String.valueOf(updateData), so a null updateData is stored as
     * the encrypted text "null". Returns true only when the row was found and saved. Every failure
     * shows "保存失败" and sends "ieBreakOff" TRUE.
     */
    private static boolean saveExtractUpdateData(IFormView view, String args) {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return false;//直接返回  不做任何处理；
        }
        TieSaveExtractResultVO saveResultVO = JSON.parseObject(args, TieSaveExtractResultVO.class);
        if (saveResultVO != null && !StringUtils.isEmpty(saveResultVO.getTaskId())) {
            String taskId = saveResultVO.getTaskId();
            Object updateData = saveResultVO.getUpdateData();
            QFilter taskFilter = new QFilter("taskid", "=", taskId);
            // Loads only the four fields touched here, so the save writes nothing else on the
            // history row.
            DynamicObject extractObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,taskid,isupdate,updatedata", new QFilter[]{taskFilter});
            if (extractObj != null) {
                extractObj.set("isupdate", Boolean.TRUE);
                // queryHistoryByLocalDb reverses this with CommonUtil.decodeString and returns the
                // text as updateData when isupdate is set.
                extractObj.set("updatedata", CommonUtil.encryptString(String.valueOf(updateData)));
                SaveServiceHelper.save(new DynamicObject[]{extractObj});
                view.showSuccessNotification("保存成功");
                return true;
            }
            logger.info("不存在该历史记录，请核实后重试。");
        } else {
            logger.info("待保存的对象为空，保存失败。");
        }
        view.showTipNotification("保存失败");
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
        return false;
    }

    /**
     * Recognizes text in one image region for the "recognize" event. The data-URL prefix is
     * stripped from the base64 PNG, which is then posted form-encoded to /template/textRecognize.
     * errorCode 0 sends the text back with the region's shape id and page number; any other code
     * shows the service's description. Empty input after stripping sends nothing.
     */
    private static void recognize(IFormView view, String args) throws Exception {
        if (StringUtils.isEmpty(args)) {
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
            return;
        }
        IeRecognizeVO ieRecognizeVO = JSON.parseObject(args, IeRecognizeVO.class);
        // replaceAll removes every occurrence of the PNG data-URL prefix, leaving bare base64 for
        // the imageBase64 form field.
        String requestData = ieRecognizeVO.getRequestData().replaceAll("data:image/png;base64,", "");
        if (StringUtils.isNotEmpty(requestData)) {
            List<NameValuePair> list = new ArrayList<>(4);
            list.add(new BasicNameValuePair("imageBase64", requestData));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/template/textRecognize", httpEntity);
            logger.info("TIE 信息提取 - 接口:/template/textRecognize - traceId: " + RequestContext.get().getTraceId());
            Map<String, Object> obj = JSON.parseObject(resultStr);
            // The cast expects errorCode as a JSON integer; fastjson returns Integer for small
            // numbers, which unboxes to int here.
            int errorCode = (int) obj.get("errorCode");
            if (0 == errorCode) {
                String data = obj.get("data").toString();
                // The empty third argument fills the slot of the request data, so the answer
                // carries the recognized text without echoing the image back.
                IeRecognizeVO recognizeVO = new IeRecognizeVO(ieRecognizeVO.getShapeId(), ieRecognizeVO.getPageNum(), "", data);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "recognize", recognizeVO);
            } else {
                view.showTipNotification((String) obj.get("description"));
            }
        }
    }

    /**
     * Wraps doDelHistory for the control. Its result, success or refusal, is always sent under
     * "ie_delhistory_task".
     */
    private static void delHistory(IFormView view, long delFid) {
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_delhistory_task", doDelHistory(delFid));
    }

    /**
     * Deletes one history record by id together with its extraction document and page images.
     * Running tasks are refused (status compared case-insensitively) and missing rows return a
     * not-found message; both refusals use code -1. The database delete runs in a new transaction
     * that is rolled back if any step throws, and the exception then reaches the caller.
     */
    public static TieCustomOpResult doDelHistory(long delFid) {
        QFilter historyFilter = new QFilter("id", "=", delFid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        String traceId = RequestContext.get().getTraceId();
        if (historyObj != null) {
            String status = historyObj.getString("extractstatus");
            //不能删除 正在提取的信息提取记录；
            if ("running".equalsIgnoreCase(status)) {
                String message = ResManager.loadKDString("文档信息提取任务进行中，不可删除。", "InfoExtractPlugin_1", APP_PLUGIN);
                return new TieCustomOpResult(false, -1, message, traceId);

            } else {
                String docPath = historyObj.getString("billdocpath");
                String taskId = historyObj.getString("taskid");
                //清理附件，清理提取的图片
                logger.info(String.format("TIE 文档信息提取，清理附件 任务ID:%s ,文档:%s ,", taskId, docPath));
                FileService fs = FileServiceFactory.getAttachmentFileService();
                // requiresNew keeps this delete separate from any transaction the caller already
                // has open.
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        int delete = DeleteServiceHelper.delete("cvp_ie_history", new QFilter[]{historyFilter});
                        logger.info("TIE 历史记录删除结果：{}条记录被删除，taskId:{}", delete, taskId);
                        // billdocpath is the attachment path saved when the task was created.
                        fs.delete(docPath);
                        logger.info("TIE 删除提取文档完成");
                        //清理提取的图片
                        delImages(taskId);
                    } catch (Exception e) {
                        // Marks the new transaction for rollback so the history row comes back;
                        // rethrowing lets customOperate report the error.
                        h.markRollback();
                        throw e;
                    }

                }
                String message = ResManager.loadKDString("任务删除成功。", "InfoExtractPlugin_2", APP_PLUGIN);
                return new TieCustomOpResult(true, OcrCommon.ResCode.OK, message, traceId);
            }
        } else {
            //清单界面删除或者历史记录列表中删除时，本地库中都不存在信息
            String message = ResManager.loadKDString("该任务不存在，请确定该提取任务是否已被清理", "InfoExtractPlugin_3", APP_PLUGIN);
            return new TieCustomOpResult(false, -1, message, traceId);
        }
    }

    /**
     * 清理提取的图片，
     *
     * @param taskId 提取任务的id
     */
    private static void delImages(String taskId) {
        // Deletes each stored page image of the task from the image file service. Rows with an
        // empty imagepath are skipped. Only files are removed here; the cvp_tda_task_image rows
        // are not deleted.
        String selectFile = "imageid,taskid,imagepath";
        QFilter filter = new QFilter("taskid", "=", taskId);
        DynamicObjectCollection objCol = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{filter});
        FileService ifs = FileServiceFactory.getImageFileService();
        logger.info("TIE 文档信息提取，开始清理提取图片 taskId:{}", taskId);
        // No image rows for the task is normal (for example before any page was processed), so it
        // returns quietly.
        if (objCol == null || objCol.isEmpty()) {
            return;
        }
        int size = objCol.size();
        objCol.forEach(image -> {
            String imagePath = image.getString("imagepath");
            if (StringUtils.isEmpty(imagePath)) {
                return;
            }
            ifs.delete(imagePath);
        });
        logger.info("TIE 文档信息提取，清理提取图片结束 taskId:{},size:{}", taskId, size);
    }

    /**
     * Sends one history record for "ie_show_task". getHistory returns null for missing or
     * cancelled rows, which gives a tip and "ieBreakOff" TRUE.
     */
    private static void retOneHistory(IFormView view, long fid) {
        TieExtractData extractData = getHistory(fid);
        if (extractData != null) {
            TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_show_task", viewResult);
        } else {
            String message = ResManager.loadKDString("该任务不存在或已取消，请确定该任务状态后再试。", "TdaInfoPlugin_1", APP_PLUGIN);
            logger.info(String.format("视觉识别服务-差异分析，%s", message));
            view.showTipNotification(message);
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);

        }
    }

    /**
     * Returns null for a missing row and for status "cancel" in any case. Every other status is
     * rebuilt from the stored row by queryHistoryByLocalDb.
     */
    private static TieExtractData getHistory(long fid) {
        QFilter historyFilter = new QFilter("id", "=", fid);
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        TieExtractData extractData = null;
        //已取消的任务不返回
        if (historyObj != null && !"cancel".equalsIgnoreCase(historyObj.getString("extractstatus"))) {
            extractData = queryHistoryByLocalDb(historyObj);
        }
        return extractData;
    }


    /**
     * Sends all history entries of one business bill id as TieHistory items, newest first; an
     * empty list is sent when none exist.
     */
    private static void retHistoryList(IFormView view, long billid) {
        List<TieHistory> tieHistories = getHistoryList(billid);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ie_history_task", tieHistories);
    }

    private static List<TieHistory> getHistoryList(long billid) {
        // The embedded "\n" before creator is passed to load as part of the field list.
        String selectField = "billno,busbillno,busbillname,billdoc,billdocpath,billcreatedate,billenddate,extractstatus,extractpages,billieresult,taskid,billid,iemould,iemould.name,businessobj,updatedata,isupdate,\ncreator,progressinfo,totalpage";
        QFilter filter = new QFilter("billid", "=", billid);
        String orderBy = "billcreatedate desc";
        // Ordered by billcreatedate descending, so the front end receives the newest task first.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("cvp_ie_history", selectField, new QFilter[]{filter}, orderBy);
        if (tasks == null || tasks.length <= 0) {
            return Collections.emptyList();
        }
        return Arrays.stream(tasks).map(t -> {
            String mouldName = "";
            // Reading a plan or creator that no longer exists may throw. Each is caught separately
            // and logged, and the name stays "" so one bad reference does not drop the whole list.
            try {
                DynamicObject iemould = t.getDynamicObject("iemould");
                if (iemould != null) {
                    mouldName = iemould.getString("name");
                }
            } catch (Exception e) {
                logger.error("模板已被删除", e);
            }
            String createName = "";
            try {
                DynamicObject creator = t.getDynamicObject("creator");
                if (creator != null) {
                    createName = creator.getString("name");
                }
            } catch (Exception e) {
                logger.error("用户已被删除", e);
            }

            // Dates become epoch milliseconds, with 0 when unset, for example a running task with
            // no billenddate.
            return new TieHistory(String.valueOf(t.getPkValue()), t.getString("billdoc"),
                    mouldName,         // 方案名称
                    t.getDate("billcreatedate") != null ? t.getDate("billcreatedate").getTime() : 0L, // 提取日期
                    t.getDate("billenddate") != null ? t.getDate("billenddate").getTime() : 0L, // 完成日期
                    t.getString("extractpages"),     // 设置的提取范围
                    t.getString("extractstatus"),    // 提取状态
                    createName,          //提取人
                    t.getString("progressinfo"), t.getInt("totalpage"));
        }).collect(Collectors.toList());
    }

    /**
     * Polling never calls the remote service; it reads the local history row, which
     * TiePullResultService keeps updated from the task. args must be JSON with a string "taskId".
     */
    private static void pollingResult(IFormView view, String args) throws Exception {
        String operateType = view.getFormShowParameter().getCustomParam("ie_operate_type");
        JSONObject objMap = JSON.parseObject(args);
        String taskId = (String) objMap.get("taskId");
        logger.info(String.format("IE 查询文档信息提取任务，任务ID：%s , 业务操作类型：%s ，traceId：%s", taskId, operateType, RequestContext.get().getTraceId()));
        TieExtractData extractData = queryTieBillResult(taskId);
        TieViewResult viewResult = new TieViewResult(extractData.getTaskId(), extractData.getStatus(), extractData.getProgress(), extractData);
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "polling", viewResult);
    }


    /**
     * Builds the result for a task id from the local row. A missing row gives a TieExtractData
     * with status "error" and a not-found message instead of null, so callers can read the status
     * without a null check.
     */
    public static TieExtractData queryTieBillResult(String taskId) {
        QFilter historyFilter = new QFilter("taskid", "=", taskId);
        TieExtractData extractData;
        DynamicObject historyObj = getTaskInfoByFilters(new QFilter[]{historyFilter});
        if (historyObj != null) {
            //兼容历史记录的查询，此处并没有恢复历史记录。
            extractData = queryHistoryByLocalDb(historyObj);
        } else {
            extractData = new TieExtractData(RequestContext.get().getTraceId(), taskId, "error", "查询失败，不存在该记录。");
        }
        return extractData;
    }

    /**
     * Returns the large-model part of a finished task, or null. An empty tietype counts as
     * COMMON_EXTRACT. For the three large-model types, a row with llmtaskid returns the parsed
     * llmresult_tag only when cvp_ie_llm_history says "success", otherwise null. A row without
     * llmtaskid gets empty maps. All other types return null.
     */
    private static IeLLMExtractResultVO getLLMCieTaskInfoByFilters(DynamicObject history) {
        String tieType = history.getString("tietype");
        String llmTaskId = history.getString("llmtaskid");
        if (StringUtils.isEmpty(tieType)) {
            tieType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType() + "";
        }
        // tietype holds the numeric extract type saved at task creation; Integer.parseInt throws
        // if it is not numeric.
        IeExtractTypeEnum typeEnum = IeExtractTypeEnum.getTypeEnum(Integer.parseInt(tieType));
        if (typeEnum != null) {
            switch (typeEnum) {
                case LLM_EXTRACT:
                case COMMON_AND_LLM_EXTRACT:
                case COMMON_TABLE_EXTRACT:
                    // With no llm task id, empty llmInfo and llmTableInfo maps are returned
                    // instead of null, so queryHistoryByLocalDb still sets both fields.
                    if (StringUtils.isNotEmpty(llmTaskId)) {
                        QFilter qFilter = new QFilter("llmtaskid", "=", llmTaskId);
                        DynamicObject llmTaskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_llm_history", "id,extractstatus,llmresult_tag", new QFilter[]{qFilter});
                        if (llmTaskObj != null && "success".equals(llmTaskObj.getString("extractstatus"))) {
                            String llmresultTag = llmTaskObj.getString("llmresult_tag");
                            return JSON.parseObject(llmresultTag, IeLLMExtractResultVO.class);
                        }
                        break;
                    } else {
                        IeLLMExtractResultVO ieLLMExtractResultVO = new IeLLMExtractResultVO();
                        ieLLMExtractResultVO.setLlmTableInfo(new HashMap<>());
                        ieLLMExtractResultVO.setLlmInfo(new HashMap<>());
                        return ieLLMExtractResultVO;
                    }
                default:
                    logger.info("非大模型任务，不查询大模型结果。");
                    break;
            }
        }
        return null;
    }

    /**
     * Builds the field display order from the plan itself, used when no business mapping applies.
     * Common fields are the enabled, audited cvp_ie_extract_common rows sorted by createtime
     * ascending; large-model fields are the plan's llmentryentity rows in entry order. They fill
     * extractSeq and llmSeq separately.
     */
    private static void setExtractSequence(DynamicObject plan, TieExtractData extractData) {
        // Reloads the full plan because the reference on the history row may not carry the
        // commonextract, usellmextract or entry collection values.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(plan.getPkValue(), "cvp_ie_mouldplan");
        boolean commonextract = planObj.getBoolean("commonextract");
        boolean usellmextract = planObj.getBoolean("usellmextract");
        if (commonextract) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            QFilter statusFilter = new QFilter("status", "=", "C");
            // These rows are not filtered by plan; every enabled, audited common extract field is
            // listed for any plan that uses common extraction.
            DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common", "id,extractfield,extractnum,fieldtype,tabnum,tabname,createtime", new QFilter[]{enableFilter, statusFilter}, "createtime asc");
            if (objCol != null && objCol.length > 0) {
                List<ExtractSeq> extractSeqs = Arrays.stream(objCol).map(obj -> {
                    String extractfield = obj.getString("extractfield");
                    String extractnum = obj.getString("extractnum");
                    DynamicObject ftypeObj = obj.getDynamicObject("fieldtype");
                    String tabnum = obj.getString("tabnum");
                    String tabname = obj.getString("tabname");
                    ExtractSeq extractSeq = new ExtractSeq();
                    extractSeq.setFieldType(ftypeObj.getString("types"));
                    extractSeq.setTypeName(ftypeObj.getString("name"));
                    extractSeq.setExtractNum(extractnum);
                    // A row counts as a table column only when both table number and table name
                    // are set. Table "items" with field "amount" gets the name "items.amount".
                    boolean tableFlag = StringUtils.isNotEmpty(tabnum) && StringUtils.isNotEmpty(tabname) ? true : false;
                    extractSeq.setTableFlag(tableFlag);
                    if (tableFlag) {
                        extractSeq.setExtractFieldName(tabname.concat(".").concat(extractfield));
                        extractSeq.setTableName(tabname);
                        extractSeq.setTableNum(tabnum);
                    } else {
                        extractSeq.setExtractFieldName(extractfield);
                        extractSeq.setTableName("");
                        extractSeq.setTableNum("");
                    }
                    return extractSeq;
                }).collect(Collectors.toList());
                extractData.setExtractSeq(extractSeqs);
            }
        }
        if (usellmextract) {
            // Large-model rows use the llm-prefixed property names but produce ExtractSeq objects
            // of the same shape.
            DynamicObjectCollection llmentryentity = planObj.getDynamicObjectCollection("llmentryentity");
            List<ExtractSeq> llmExtractSeq = llmentryentity.stream().map(entry -> {
                String llmtabnum = entry.getString("llmtabnum");
                String llmextractnum = entry.getString("llmextractnum");
                String llmtabname = entry.getString("llmtabname");
                String llmextractfield = entry.getString("llmextractfield");
                DynamicObject llmfieldtype = entry.getDynamicObject("llmfieldtype");
                ExtractSeq extractSeq = new ExtractSeq();
                extractSeq.setFieldType(llmfieldtype.getString("types"));
                extractSeq.setTypeName(llmfieldtype.getString("name"));
                extractSeq.setExtractNum(llmextractnum);
                boolean tableFlag = StringUtils.isNotEmpty(llmtabnum) && StringUtils.isNotEmpty(llmtabname) ? true : false;
                extractSeq.setTableFlag(tableFlag);
                if (tableFlag) {
                    extractSeq.setExtractFieldName(llmtabname.concat(".").concat(llmextractfield));
                    extractSeq.setTableName(llmtabname);
                    extractSeq.setTableNum(llmtabnum);
                } else {
                    extractSeq.setExtractFieldName(llmextractfield);
                    extractSeq.setTableName("");
                    extractSeq.setTableNum("");
                }
                return extractSeq;
            }).collect(Collectors.toList());
            extractData.setLlmSeq(llmExtractSeq);
        }
    }

    private static TieExtractData queryHistoryByLocalDb(DynamicObject historyObj) {
        // billieresult is stored encoded and must be decoded before JSON parsing; only the
        // "success" branch parses it.
        String extractResult = CommonUtil.decodeString(historyObj.getString("billieresult"));
        String extractStatus = historyObj.getString("extractstatus");
        String taskId = historyObj.getString("taskid");
        Date endDate = historyObj.getDate("billenddate");
        // String.valueOf turns a null updatedata into "null" before decoding, the same form
        // saveExtractUpdateData gives a null value.
        Object updateData = CommonUtil.decodeString(String.valueOf(historyObj.get("updatedata")));
        boolean isUpdate = historyObj.getBoolean("isupdate");
        String docName = historyObj.getString("billdoc");
        //附件地址和提取任务的连接地址可能不一致
        String docpath = CommonUtil.getAccountUrl(historyObj.getString("billdocpath"));
        // istest marks rows made by test extraction; it decides both how images are loaded and
        // whether the plan or the business mapping sets the display order.
        boolean isTest = historyObj.getBoolean("istest");

        DynamicObject businessobj = historyObj.getDynamicObject("businessobj");
        DynamicObject mouldObj = historyObj.getDynamicObject("iemould");
        //新字段，提取的进度信息
        String progressInfo = historyObj.getString("progressinfo");

        String traceId = RequestContext.get().getTraceId();
        String llmTaskId = historyObj.getString("llmtaskid");
        TieExtractData tieExtractData;
        // The file part carries the account-adjusted document URL and name, so every status,
        // including running, can show the document.
        StartComparisonFile startComparisonFile = new StartComparisonFile(docpath, docName);
        // Any status outside success/cancel/error (such as "init" or "running") is reported as
        // "running" with its progress text.
        if (!Arrays.asList("success", "cancel", "error").contains(extractStatus)) {
            //running 、init(服务端状态) 、 其他异常状态；任意状态下，都作为running 状态做视觉识别
            extractStatus = "running";
            tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
            tieExtractData.setProgress(progressInfo);
        } else if (Arrays.asList("error", "cancel").contains(extractStatus)) {
            tieExtractData = new TieExtractData(traceId, taskId, extractStatus, startComparisonFile);
            tieExtractData.setProgress(progressInfo);
        } else {
            // Only a "success" row is parsed, and a blank result string makes parseObject return
            // null. Trace id, end date, update flag, file and progress are then taken from the
            // current request and the row, not from the stored JSON.
            tieExtractData = JSON.parseObject(extractResult, TieExtractData.class);
            tieExtractData.setTraceId(traceId);
            tieExtractData.setEndDate(endDate);
            tieExtractData.setIsUpdate(isUpdate);
            tieExtractData.setFileData(startComparisonFile);
            tieExtractData.setProgress(progressInfo);
            //大模型提取结果处理

            IeLLMExtractResultVO llmResult = getLLMCieTaskInfoByFilters(historyObj);
            // Large-model values overwrite whatever the stored JSON held for llmInfo and
            // llmTableInfo.
            if (llmResult != null) {
                tieExtractData.setLlmInfo(llmResult.getLlmInfo());
                tieExtractData.setLlmTableInfo(llmResult.getLlmTableInfo());
            }
            // The user's saved edits are attached only when isupdate is true, so a row never
            // edited returns the raw extraction.
            if (isUpdate && !Objects.isNull(updateData)) {
                tieExtractData.setUpdateData(updateData);
            }
            // isNew is true for any task with a large-model id. Otherwise it is true when table
            // info exists or isNewData finds an "indexNew" marker. A new-format result has its
            // document contents cleared.
            if (StringUtils.isNotEmpty(llmTaskId)) {
                tieExtractData.setIsNew(true);
            } else if (tieExtractData.getTieInfo() != null) {
                JSONObject tieJSONObject = JSON.parseObject(JSON.toJSONString(tieExtractData.getTieInfo()));
                // Re-serialising tieInfo gives a JSONObject of arrays, the shape isNewData
                // expects.
                boolean newFlag = tieExtractData.getTieTableInfo() != null || isNewData(tieJSONObject);
                //新格式的数据清空文档内容
                if (newFlag) {
                    tieExtractData.getTieDocContents().clear();
                }
                tieExtractData.setIsNew(newFlag);
            }
            // Images and display order are added only for successful rows, because only those have
            // page images and results to order.
            if ("success".equals(extractStatus)) {
                setFullUrlToDBData(tieExtractData, taskId, isTest);
                setExtractSequenceInBillEx(tieExtractData, businessobj, mouldObj, isTest);
            }
        }
        return tieExtractData;
    }

    /**
     * Reports whether extraction results use the newer format. Each value must be a JSON array of
     * objects. Empty arrays are skipped, and the first element of each other array is checked for
     * "indexNew". {"a":[],"b":[{"indexNew":1}]} gives true; no marker anywhere gives false, and an
     * empty object gives false.
     */
    private static boolean isNewData(JSONObject tieJSONObject) {
        if (tieJSONObject == null) {
            throw new KDBizException("信息提取异常，请联系管理员处理。");
        }
        Set<Map.Entry<String, Object>> entries = tieJSONObject.entrySet();
        //空结果不参与判断
        //首条结果带有indexNew字段即为新数据
        if (!entries.isEmpty()) {
            for (Map.Entry<String, Object> entry : entries) {
                if (((JSONArray) entry.getValue()).isEmpty()) {
                    continue;
                }
                if (((JSONObject) ((JSONArray) entry.getValue()).get(0)).get("indexNew") != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Test extractions, rows without a business object, and rows whose business object number is
     * "cvp_template" use the plan's own field order. Other rows use the business object's mapping.
     * "cvp_template" is also the default business object ieStartTaskWitchCallBack stores when none
     * is given.
     */
    private static void setExtractSequenceInBillEx(TieExtractData tieExtractData, DynamicObject busObj, DynamicObject mouldObj, boolean isTest) {
        logger.info("busObj:{}", busObj != null ? busObj.getString("number") : "");
        if (isTest || busObj == null || busObj.getString("number").equalsIgnoreCase("cvp_template")) {
            //如果为测试提取，展示提取的信息
            setExtractSequence(mouldObj, tieExtractData);//测试提取 按照方案。
        } else {
            //业务对象提取的结果，在根据业务关联的提取关系拿到提取的字段顺序
            setBizExtractSequence(mouldObj, busObj, tieExtractData);
        }
    }

    /**
     * Uses the relate configuration of the business object when one exists and falls back to the
     * plan order otherwise. Returns without setting any order if either reference is null.
     */
    private static void setBizExtractSequence(DynamicObject mouldObj, DynamicObject busObj, TieExtractData tieExtractData) {
        if (busObj == null || mouldObj == null) {
            return;
        }
        // Filters on businessobj.id, matching by primary key rather than by the number used in
        // startExtract's filter.
        QFilter qFilter = new QFilter("businessobj.id", "=", busObj.getPkValue());
        DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,relateconfig,number", new QFilter[]{qFilter});
        if (relateObj != null) {//如果设置了提取关系，按照设置关系去处理数据，如果没有设置，默认按照设置方案显示
            doSetBizSequence(relateObj, mouldObj, tieExtractData);
        } else {
            setExtractSequence(mouldObj, tieExtractData);
        }
    }

    /**
     * Orders fields by what the business mapping actually uses. Mapping keys whose entry has at
     * least one non-empty value are collected, and each is matched to a common or large-model
     * field definition. [{"a":"billno"},{"b":""}] keeps only "a". Keys starting with "cf" or "tf"
     * go to llmSeq, others to extractSeq, and empty extract numbers are dropped.
     */
    private static void doSetBizSequence(DynamicObject relateObj, DynamicObject mouldObj, TieExtractData tieExtractData) {
        String relateconfigStr = relateObj.getString("relateconfig");
        JSONObject jsonObject = JSON.parseObject(relateconfigStr);
        // A null or unparsable relateconfig, or one without this plan's key, falls back to the
        // full plan order.
        Object o = jsonObject == null ? null : jsonObject.get(mouldObj.getPkValue().toString());
        if (o == null) {
            //提取关系中没有该方案的映射，默认按照设置方案显示
            setExtractSequence(mouldObj, tieExtractData);
            return;
        }
        TieRelateConfigField tieRelateConfigField = JSON.parseObject(o.toString(), TieRelateConfigField.class);
        List<Map<String, String>> value = tieRelateConfigField.getValue();
        Set<String> showSequenceList = new HashSet<>();
        if (!value.isEmpty()) {
            //过滤全部是空值的map；
            value.stream().filter(vMap -> vMap.entrySet().stream().anyMatch(entry -> !StringUtils.isEmpty(entry.getValue()))).
                    forEach(vMap -> showSequenceList.addAll(vMap.keySet()));
        }
        // When every mapping is empty, no order is set and extractSeq and llmSeq keep whatever the
        // stored JSON had.
        if (showSequenceList.isEmpty()) {
            return;
        }
        // Reloaded by primary key to read both extract flags and the llm entry rows, which the
        // history reference may not carry.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(mouldObj.getPkValue(), "cvp_ie_mouldplan");
        if (planObj != null) {
            boolean commonextract = planObj.getBoolean("commonextract");
            boolean usellmextract = planObj.getBoolean("usellmextract");
            logger.info("历史记录标记：通用提取标记：{}，大模型提取标记：{}", commonextract, usellmextract);
            List<DynamicObject> list = new ArrayList<>();
            // Common definitions are added before large-model rows, so on a key clash
            // mapKeyAndDynamicObj keeps the large-model row.
            if (commonextract) {
                QFilter enableFilter = new QFilter("enable", "=", "1");
                QFilter statusFilter = new QFilter("status", "=", "C");
                DynamicObject[] objCol = BusinessDataServiceHelper.load("cvp_ie_extract_common", "id,extractfield,extractnum,fieldtype,tabnum,tabname,createtime", new QFilter[]{enableFilter, statusFilter}, "createtime asc");
                List<DynamicObject> objList = Arrays.stream(objCol).collect(Collectors.toList());
                list.addAll(objList);
            }
            if (usellmextract) {
                list.addAll(planObj.getDynamicObjectCollection("llmentryentity"));
            }
            List<ExtractSeq> extractSeqs = new ArrayList<>();
            List<ExtractSeq> llmSeqs = new ArrayList<>();
            JSONObject dbObj = new JSONObject();
            // Fills dbObj in place with lookup keys "tabnum.extractnum" for table columns and
            // "extractnum" otherwise; these must equal the mapping keys for a field to be found.
            mapKeyAndDynamicObj(dbObj, list);
            // Keys with no matching definition, such as a field removed from the plan, are skipped
            // silently.
            showSequenceList.forEach(showSeq -> {
                DynamicObject dObj = (DynamicObject) dbObj.get(showSeq);
                if (dObj == null) {
                    return;
                }
                String extractFieldName = "";
                String extractnum = "";
                DynamicObject ftypeObj = null;
                String tableNum = "";
                String tabName = "";
                IDataEntityType dataEntityType = dObj.getDataEntityType();
                // Entry rows (large-model) and base-data rows (common fields) use different
                // property names, so the type of the row picks which names to read; any other type
                // throws.
                if (dataEntityType instanceof EntryType) {
                    extractFieldName = dObj.getString("llmextractfield");
                    extractnum = dObj.getString("llmextractnum");
                    ftypeObj = dObj.getDynamicObject("llmfieldtype");
                    tableNum = dObj.getString("llmtabnum");
                    tabName = dObj.getString("llmtabname");
                } else if (dataEntityType instanceof BasedataEntityType) {
                    extractFieldName = dObj.getString("extractfield");
                    extractnum = dObj.getString("extractnum");
                    ftypeObj = dObj.getDynamicObject("fieldtype");
                    tableNum = dObj.getString("tabnum");
                    tabName = dObj.getString("tabname");
                } else {
                    throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("字段序列设置异常，请联系管理员。", "IeUtils_300", "ai-cvp-common")));
                }
                ExtractSeq extractSeq = new ExtractSeq();
                extractSeq.setExtractNum(extractnum);
                extractSeq.setFieldType(ftypeObj.getString("types"));
                extractSeq.setTypeName(ftypeObj.getString("name"));
                //这个参数也拿出来，前后端保持一致，减少前后端的业务交互。
                boolean tableFlag = StringUtils.isNotEmpty(tableNum) && StringUtils.isNotEmpty(tabName);
                extractSeq.setTableFlag(tableFlag);
                if (tableFlag) {
                    extractSeq.setExtractFieldName(tabName.concat(".").concat(extractFieldName));
                    extractSeq.setTableNum(tableNum);
                    extractSeq.setTableName(tabName);
                } else {
                    extractSeq.setExtractFieldName(extractFieldName);
                    extractSeq.setTableNum("");
                    extractSeq.setTableName("");
                }
                if (StringUtils.isNotEmpty(extractnum)) {
                    // The extract number prefix "cf" or "tf" sends a field to the large-model
                    // list; every other non-empty number goes to the common list.
                    if (extractnum.startsWith("cf") || extractnum.startsWith("tf")) {
                        llmSeqs.add(extractSeq);
                    } else {
                        extractSeqs.add(extractSeq);
                    }
                }
            });
            // Lists are set only when non-empty, so an empty result leaves the values already
            // parsed from the stored JSON.
            if (!extractSeqs.isEmpty()) {
                tieExtractData.setExtractSeq(extractSeqs);
            }
            if (!llmSeqs.isEmpty()) {
                tieExtractData.setLlmSeq(llmSeqs);
            }
        }
    }

    /**
     * Indexes field definitions by the key the relate configuration uses: "tabnum.extractnum" when
     * a table number is set, else "extractnum". Table "t1" with number "f2" gives "t1.f2". Writes
     * into the given object; the null returned for empty input is not read by doSetBizSequence.
     */
    private static JSONObject mapKeyAndDynamicObj(JSONObject jsonObject, List<DynamicObject> entryentity) {
        if (entryentity == null || entryentity.isEmpty()) {
            return null;
        }
        entryentity.forEach(entry -> {
            IDataEntityType dataEntityType = entry.getDataEntityType();
            String extractnum = "";
            String tableNum = "";
            // Rows of any other type keep empty strings and are stored under the key "".
            if (dataEntityType instanceof EntryType) {
                extractnum = entry.getString("llmextractnum");
                tableNum = entry.getString("llmtabnum");
            } else if (dataEntityType instanceof BasedataEntityType) {
                extractnum = entry.getString("extractnum");
                tableNum = entry.getString("tabnum");
            }
            boolean tableFlag = StringUtils.isNotEmpty(tableNum);
            if (tableFlag) {
                jsonObject.put(tableNum.concat(".").concat(extractnum), entry);
            } else {
                jsonObject.put(extractnum, entry);
            }
        });
        return jsonObject;
    }

    /**
     * Attaches the page images of the task in page order. Each stored relative image path becomes
     * an account-adjusted full URL together with its id, size and page number.
     */
    private static void setFullUrlToDBData(TieExtractData dbExtractData, String taskId, boolean isTest) {
        String selectFile = "imageid,imagepath,imagewidth,imageheight,pagenum";
        String oderBys = "pagenum asc";
        QFilter filter = new QFilter("taskid", "=", taskId);
        // Sorted by pagenum ascending so images line up with page numbers in the result. A task
        // with no image rows gets an empty list.
        DynamicObjectCollection imagesObjCol = QueryServiceHelper.query("cvp_tda_task_image", selectFile, new QFilter[]{filter}, oderBys);
        //设置图片的完整地址
        List<ConversionAlgoInfo> images = imagesObjCol.stream().map(o -> new ConversionAlgoInfo(o.getLong("imageid"), CommonUtil.getAccountUrl(UrlService.getImageFullUrl(o.getString("imagepath"))), o.getInt("imagewidth"), o.getInt("imageheight"), o.getInt("pagenum"))).collect(Collectors.toList());
        dbExtractData.setTieImages(images);
    }

    private static DynamicObject getTaskInfoByFilters(QFilter[] historyFilters) {
        // Fourteen fields for fourteen placeholders. Every field read by queryHistoryByLocalDb and
        // getLLMCieTaskInfoByFilters must be listed here, or reading it from the loaded row fails.
        String selectFiled = String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s", "billieresult", "billdoc", "billdocpath", "extractstatus", "taskid", "billenddate", "updatedata", "isupdate", "businessobj", "iemould", "progressinfo", "tietype", "llmtaskid", "istest");
        return BusinessDataServiceHelper.loadSingle("cvp_ie_history", selectFiled, historyFilters);
    }

    /**
     * Starts an extraction from the page. Test runs (ie_operate_type "ie_test_task") go straight
     * to ieStartTask. Business runs first need a relate configuration for the "businessobject"
     * parameter, otherwise the user gets a tip and "ieBreakOff" TRUE.
     */
    private static void startExtract(IFormView view, String args) throws Exception {
        FormShowParameter showParameter = view.getFormShowParameter();
        String btnType = showParameter.getCustomParam("ie_operate_type");
        if ("ie_test_task".equals(btnType)) {
            //测试提取 （测试时候，校验相关功能放在前端控制）
            ieStartTask(view, args, true);
        } else {
            String billKey = showParameter.getCustomParam("businessobject");
            //业务对象未做提取关联设置时不能提取
            QFilter filter = new QFilter("businessobj", "=", billKey);
            // Read through the cache; saveData later repeats the same cached lookup to get the
            // business object reference.
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[]{filter});
            if (relateConfigObj == null) {
                view.showTipNotification("该业务对象未做提取关联设置，请先设置。");
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                return;
            }
            ieStartTask(view, args, false);
        }
    }

    /**
     * 直接启动提取任务，不做字段配置关联校验。
     *
     * @param url         信息提取文件路径
     * @param pageListStr 提取的页码
     * @param businessObj 业务对象
     * @param billId      单据id
     * @return
     */
    public static String ieStartTaskWitchCallBack(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType, Map<String, String> callBackMap) {
        // View-less start for service callers, always returning AlgoResultData JSON. Steps: build
        // the file and page selection, load the plan, validate file and pages (PARAM_ERROR), check
        // the license for the page count (401001), create the remote task, save a history row with
        // callback info, link task id to license key, trigger result pulling, and return
        // {"taskId":…}. Failures after the license check report the call as failed under countKey.
        String traceId = RequestContext.get().getTraceId();
        AlgoResultData algoResultData = new AlgoResultData();

        StartExtract startExtract = null;
        Map<String, Object> planInfoMap = null;
        try {
            // getStartExtract and getPlanInfo throw KDBizException with an ErrorCode, whose code
            // text becomes the numeric errorCode, e.g. "40002" gives 40002.
            startExtract = getStartExtract(url, pageListStr);
            planInfoMap = getPlanInfo(planNumber);
            // Missing values default to business object "cvp_template" and bill id "0"; the
            // display-order logic treats "cvp_template" like a test run.
            if (StringUtils.isEmpty(businessObj)) {
                businessObj = "cvp_template";
            }
            if (StringUtils.isEmpty(billId)) {
                billId = "0";
            }
        } catch (KDBizException kde) {
            String message = kde.getErrorCode().getMessage();
            String code = kde.getErrorCode().getCode();
            algoResultData.setErrorCode(Integer.parseInt(code));
            algoResultData.setDescription(message);
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        // TreeSet keeps pages unique and ascending, so the page list sent later is sorted, e.g.
        // {1,2,3,10}.
        Set<Integer> pagesSet = new TreeSet<>();

        //0、文件校验 页码校验
        try {
            // fileValid copies the attachment into temporary storage when needed and fills
            // pagesSet. Its failures return before any license is used.
            fileValid(startExtract, pagesSet);
        } catch (KDBizException kde) {
            logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
            algoResultData.setErrorCode(OcrCommon.ResCode.PARAM_ERROR);
            algoResultData.setDescription(kde.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        } catch (Throwable th) {
            logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
            algoResultData.setErrorCode(OcrCommon.ResCode.ERROR);
            algoResultData.setDescription(StringUtils.isEmpty(th.getMessage()) ? ResManager.loadKDString("未知异常，请联系管理员处理。", "IeUtils_003", "ai-cvp-common") : th.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        //1、许可校验
        String countKey = UUID.randomUUID().toString();
        // countKey identifies this license use; it is linked to the task id after success and
        // passed to ensureCallNumToAlgo on failure.
        try {
            boolean status = LicenseUtils.checkLicense(pagesSet.size(), LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
            logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
            if (!status) {
                throw new KDBizException(new ErrorCode("401001", ResManager.loadKDString("您没有任何视觉识别许可，无法使用本功能，请立即购买，谢谢。", "IeUtils_004", "ai-cvp-common")));
            }
        } catch (KDBizException e) {
            logger.error("许可校验异常", e);
            algoResultData.setErrorCode(401001);
            algoResultData.setDescription(e.getMessage());
            algoResultData.setRequestId(traceId);
            return SerializationUtils.toJsonString(algoResultData);
        }

        //2、调用接口服务，返回成功结果，对结果数据进行转换。
        try {
            StartComparisonFile file = startExtract.getFile();
            // No AlgoPageNumAndFileIdVO is passed here, so getAlgoResult uploads the file content
            // itself. The business config is the biz type from getPlanInfo, not the raw stored
            // value.
            Map<String, Object> resultMap = getAlgoResult(file, null, pagesSet, (String) planInfoMap.get("businessConfig"), (int) planInfoMap.get("ieExtractType"));
            String algoResultStr = String.valueOf(resultMap.get("result"));
            long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
            //3、获取接口的taskId

            AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
            Object data = resultData.getData();
            Object taskId = null;
            if (data != null) {
                JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
                taskId = createTaskObj.get("taskId");
                // getBillInfo never throws; an unknown bill gives a map with only billId, and
                // blank number and name are stored.
                Map<String, String> billMap = getBillInfo(businessObj, billId);
                //4、http调用无界面逻辑处理。
                saveDataByParam(resultData, file, costTime, startExtract.getPageSelection(), businessObj, billMap, planInfoMap, invokeType, pagesSet.size(), callBackMap);
                // Runs after the history row is saved, so the task id it links already has a row.
                CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
                //5、立即调用异步回调，防止反复查询.
                TiePullResultService.syncPullTieResult(RequestContext.get());
                //6、返回客户端taskId
                Map<String, Object> resMap = new HashMap<>();
                resMap.put("taskId", taskId);
                algoResultData.setData(resMap);
                algoResultData.setRequestId(traceId);
                algoResultData.setDescription(ResManager.loadKDString("请求成功。", "IeUtils_005", "ai-cvp-common"));
                algoResultData.setErrorCode(OcrCommon.ResCode.OK);
                return SerializationUtils.toJsonString(algoResultData);
            }
            // A response without data throws here and is caught below, ending in the generic
            // "请求失败" result.
            throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("未知异常，请来联系管理员处理。", "IeUtils_005", "ai-cvp-common")));
        } catch (KDBizException kde) {
            logger.error("信息提取微服务接口异常：{},traceId:{}", kde.getMessage(), traceId, kde);
            // Both catches release the license use the same way; only the log text differs.
            LicenseUtils.ensureCallNumToAlgo(false, countKey, SourceTypeEnum.INFOEXTRACT);
        } catch (Exception e) {
            logger.error("信息提取微服务接口未知异常:{},traceId:{}", e.getMessage(), traceId, e);
            LicenseUtils.ensureCallNumToAlgo(false, countKey, SourceTypeEnum.INFOEXTRACT);
        }
        algoResultData.setData(null);
        algoResultData.setRequestId(traceId);
        algoResultData.setDescription(ResManager.loadKDString("请求失败。", "IeUtils_006", "ai-cvp-common"));
        algoResultData.setErrorCode(OcrCommon.ResCode.ERROR);
        return SerializationUtils.toJsonString(algoResultData);
    }


    /**
     * Same as ieStartTaskWitchCallBack with no callback, so the history row's callback field is
     * stored as "".
     */
    public static String ieStartTaskForMservice(String url, String pageListStr, String planNumber, String businessObj, String billId, String invokeType) {
        return ieStartTaskWitchCallBack(url, pageListStr, planNumber, businessObj, billId, invokeType, null);
    }

    /**
     * Loads an audited plan by number and returns businessConfig (the mapped biz type), planName,
     * planId and ieExtractType. Both flags give COMMON_AND_LLM_EXTRACT, only the large-model flag
     * gives LLM_EXTRACT, and only the common flag gives COMMON_EXTRACT. Neither flag, a missing
     * plan, or an unmapped businessconfig throws with code 40002.
     */
    private static Map<String, Object> getPlanInfo(String planNumber) {
        Map<String, Object> map = new HashMap<>();
        QFilter qFilter = new QFilter("number", "=", planNumber);
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObject planInfoObj = BusinessDataServiceHelper.loadSingle("cvp_ie_mouldplan", "id,name,commonextract,usellmextract,businessconfig", new QFilter[]{qFilter, statusFilter});
        if (planInfoObj == null) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_103", "ai-cvp-common")));
        }
        String name = planInfoObj.getString("name");
        Object pkValue = planInfoObj.getPkValue();
        boolean commonextract = planInfoObj.getBoolean("commonextract");
        boolean usellmextract = planInfoObj.getBoolean("usellmextract");
        String businessConfig = planInfoObj.getString("businessconfig");
        // The stored businessconfig is translated into the biz type the remote service expects; an
        // unknown value gives an empty type and is rejected just below.
        String bizType = IeExtractBizType.getBizType(businessConfig);
        if (StringUtils.isEmpty(businessConfig) || StringUtils.isEmpty(bizType)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("必要参数[businessconfig]为空或非法，请核实后再试", "IeUtils_106", "ai-cvp-common")));
        }
        map.put("businessConfig", bizType);
        map.put("planName", name);
        map.put("planId", pkValue);
        if (!commonextract && !usellmextract) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("信息提取方案配置错误,未找到提取配置信息。", "IeUtils_104", "ai-cvp-common")));
        }
        int typeExtract = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType();
        if (commonextract && usellmextract) {
            typeExtract = IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT.getExtractType();
        } else if (usellmextract) {
            typeExtract = IeExtractTypeEnum.LLM_EXTRACT.getExtractType();
        }
        map.put("ieExtractType", typeExtract);
        return map;
    }

    /**
     * Looks up a bill's number and name for the history row. billId is always in the map.
     * Base-data types use "number", bills use "billno", and "name" comes from the same row. A
     * non-numeric id, unknown entity or missing row leaves only billId, and errors are logged
     * instead of thrown.
     */
    private static Map<String, String> getBillInfo(String businessObj, String billId) {
        Map<String, String> map = new HashMap<>();
        map.put("billId", billId);
        DynamicObject billObj = null;
        try {
            QFilter qFilter = new QFilter("id", "=", Long.parseLong(billId));
            billObj = BusinessDataServiceHelper.loadSingle(businessObj, "id,number,billno,name", new QFilter[]{qFilter});
            String billNumber = null;
            String billName = null;
            if (billObj != null) {
                // The metadata type of the business object decides which property holds the code,
                // because base data and bills name it differently.
                if (MetadataServiceHelper.getDataEntityType(businessObj) instanceof BasedataEntityType) {
                    //基础资料
                    billNumber = billObj.getString("number");
                } else {
                    //单据
                    billNumber = billObj.getString("billno");
                }
                billName = billObj.getString("name");
                map.put("billNumber", billNumber);
                map.put("billName", billName);
            }
        } catch (Exception e) {
            logger.error("业务对象：{} 中单据id:{} 不存在或单据存在异常。", businessObj, billId, e);
        }
        return map;
    }

    /**
     * Builds a StartExtract from an attachment URL and page text. The URL must exist in the
     * attachment service (else 40002) and is replaced by its real path, whose text after the last
     * "/" is the file name. Empty text or "all" gives selection type 2; anything else gives type 3
     * with the text, e.g. "1，3-5" becomes type 3 with "1,3-5".
     */
    private static StartExtract getStartExtract(String url, String pageListStr) {
        StartExtract startExtract = new StartExtract();
        StartComparisonFile f = new StartComparisonFile();
        f.setUrl(url);
        // An empty temp id makes fileValid copy the attachment into temporary storage before
        // validation.
        f.setTempFileId("");
        String fileName = "";
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        if (StringUtils.isEmpty(url) || !attachmentFileService.exists(url)) {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("文件不存在，请核实后重试。", "IeUtils_004", "ai-cvp-common")));
        }
        String realPath = attachmentFileService.getFileServiceExt().getRealPath(url);
        f.setUrl(realPath);
        if (realPath.contains("/")) {
            fileName = realPath.substring(realPath.lastIndexOf("/") + 1);
        } else {
            logger.info("文件名称为空...");
        }
        f.setFileName(fileName);
        startExtract.setFile(f);

        PageSelection ps = new PageSelection();
        // A null page text is treated as "", so it selects the whole document.
        if (pageListStr == null) {
            pageListStr = "";
        } else {
            pageListStr = pageListStr.trim();
        }
        //3表示自定义页码，此时必须传freeSelection参数
        if (pageListStr.contains("，")) {
            // Full-width commas become ASCII commas; paramValid's pattern accepts both, and
            // formatCusomizeInput repeats this normalisation.
            pageListStr = pageListStr.replace("，", ",");
        }
        // "ALL", "All" and "all" all match because the comparison ignores case.
        if (StringUtils.isEmpty(pageListStr) || "all".equalsIgnoreCase(pageListStr)) {
            ps.setType(2);
        } else {
            ps.setType(3);
            ps.setFreeSelection(pageListStr);
        }
        startExtract.setPageSelection(ps);
        return startExtract;
    }

    /**
     * Page-driven start. The JSON args carry file, plan id and page selection. The file is made
     * available in temporary storage and validated, the license is checked except for test runs,
     * and the remote task is created and saved. The task id is sent to the control as
     * {"startExtract": taskId}. File, license and service failures send VALID_FILE_ERROR,
     * VALID_LICENSE_ERROR or SYSTEM_ERROR under "startExtract".
     */
    private static void ieStartTask(IFormView view, String args, boolean isTest) throws Exception {
        //数据整理
        StartExtract startExtract = JSON.parseObject(args, StartExtract.class);
        // file carries url and tempFileId from the front end; tempFileId may already point to a
        // file uploaded to temporary storage.
        StartComparisonFile file = startExtract.getFile();
        String planId = startExtract.getPlanId();
        String tempFileId = file.getTempFileId();
        String url = file.getUrl();
        // A missing plan id, or a plan id that is not a number, throws out to customOperate's
        // catch.
        if (StringUtils.isEmpty(planId)) {
            throw new KDBizException(ResManager.loadKDString("无法获取提取方案信息，请联系管理员处理。", "IeUtils_100", "ai-cvp-common"));
        }
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(Long.parseLong(planId), "cvp_ie_mouldplan", "id,commonextract,usellmextract,businessconfig");
        if (planObj == null) {
            throw new KDBizException(ResManager.loadKDString("方案不存在，请核实后再试。", "IeUtils_105", "ai-cvp-common"));
        }
        String businessConfig = planObj.getString("businessconfig");
        Set<Integer> pagesSet = new TreeSet<>();
        AlgoPageNumAndFileIdVO algoFileVO;
        //1.2文件校验

        try {
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            // An existing temporary file is used directly; otherwise the attachment at url must
            // exist and is copied into temporary storage, and the new id is kept on file for the
            // upload.
            boolean localTempExist = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
            if (!localTempExist) {
                boolean exists = attachmentFileService.exists(url);
                if (!exists) {
                    throw new KDBizException("提取文件不存在，请上传后重试！");
                }
                tempFileId = CvpFileServiceUtils.attFile2TempFile(url);
                file.setTempFileId(tempFileId);
            }
            // valid returns the page count and any service-side file id, and fills pagesSet with
            // the pages to extract.
            algoFileVO = valid(startExtract, pagesSet);
        } catch (KDBizException kde) {
            logger.error("文件校验失败，返回错误提示为：{}", kde.getMessage(), kde);
            view.showTipNotification(StringUtils.isEmpty(kde.getMessage()) ? "文件校验失败，请稍后重试。" : kde.getMessage());
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", VALID_FILE_ERROR);
            return;
        } catch (Exception th) {
            logger.error("文件校验失败，未知的系统异常，返回错误提示为：{}", th.getMessage(), th);
            view.showTipNotification("文件校验失败，未知的系统异常，请联系管理员处理。");
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", VALID_FILE_ERROR);
            return;
        }

        //1.3许可校验
        String countKey = UUID.randomUUID().toString();
        // Test runs skip the license check, so countKey is not linked to their task in saveData.
        if (!isTest) {
            try {
                boolean status = LicenseUtils.checkLicense(pagesSet.size(), LicenseCountServiceNameEnum.TIE_SERVICE_FOR_PDF.getName(), countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过，false为许可校验异常）。");
                if (!status) {
                    OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", VALID_LICENSE_ERROR);
                    return;
                }
            } catch (KDBizException e) {
                logger.error("许可校验异常", e);
                view.showTipNotification(e.getMessage());
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", VALID_LICENSE_ERROR);
                return;
            }
        }

        //2.远程服务接口调用
        IeExtractTypeEnum extractTypeEnum = getExtractType(planObj);
        // The control is fetched before the remote call so its success data can be set directly at
        // the end.
        CustomControl customcontrol = view.getControl("customtda");
        HashMap<String, Object> toWeb = new HashMap<String, Object>(2);
        // The VO from validation is passed, so a file the service already knows is referenced by
        // id instead of uploaded again.
        Map<String, Object> resultMap = getAlgoResult(file, algoFileVO, pagesSet, businessConfig, extractTypeEnum.getExtractType());
        if (resultMap.isEmpty()) {
            view.showTipNotification("文档信息提取异常，请联系管理员处理。");
            OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "startExtract", SYSTEM_ERROR);
            return;
        }
        long costTime = Long.parseLong(String.valueOf(resultMap.get("costTime")));
        String algoResultStr = String.valueOf(resultMap.get("result"));
        //3、获取接口的taskId
        AlgoResultData resultData = JSON.parseObject(algoResultStr, AlgoResultData.class);
        // data holds the create-task response as JSON text with at least taskId; a null data
        // throws after the branch below.
        Object data = resultData.getData();
        Object taskId = null;
        if (data != null) {
            JSONObject createTaskObj = JSON.parseObject(String.valueOf(data));
            taskId = createTaskObj.get("taskId");
            toWeb.put("startExtract", String.valueOf(taskId));
            // Saves the history row, and for business runs links the task to countKey. The row
            // must exist before result pulling starts.
            saveData(countKey, view, resultData, file, costTime, startExtract.getPageSelection(), pagesSet.size(), planId, extractTypeEnum, isTest);
            //立即调用异步回调，防止反复查询.
            TiePullResultService.syncPullTieResult(RequestContext.get());
            if (isTest) {
                IPageCache pageCache = view.getPageCache();
                String pageId = pageCache.getPageId();
                // Test runs keep their task id under "tieTestTaskId_" plus page id, e.g. page p1
                // gives "tieTestTaskId_p1".
                pageCache.put("tieTestTaskId_".concat(pageId), taskId != null ? taskId.toString() : "");
            }
            // The task id goes through setData directly, unlike other answers that use
            // OcrControlUtils.
            customcontrol.setData(toWeb);
            return;
        }
        throw new KDBizException("文档信息提取异常，请联系管理员处理。");
    }

    /**
     * Same flag-to-type rule as getPlanInfo, but the errors carry plain messages instead of error
     * codes. A null plan and a plan with neither flag both throw.
     */
    private static IeExtractTypeEnum getExtractType(DynamicObject planObj) {
        if (planObj != null) {
            boolean commonextract = planObj.getBoolean("commonextract");
            boolean usellmextract = planObj.getBoolean("usellmextract");
            IeExtractTypeEnum ieExtractTypeEnum;
            if (commonextract && usellmextract) {
                ieExtractTypeEnum = IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT;
            } else if (usellmextract) {
                ieExtractTypeEnum = IeExtractTypeEnum.LLM_EXTRACT;
            } else if (commonextract) {
                ieExtractTypeEnum = IeExtractTypeEnum.COMMON_EXTRACT;
            } else {
                throw new KDBizException(ResManager.loadKDString("信息提取方案未勾选任何提取配置，请检查信息提取方案配置。", "IeUtils_101", "ai-cvp-common"));
            }
            return ieExtractTypeEnum;
        }
        throw new KDBizException(ResManager.loadKDString("信息提取方案不存在，请核实后再试。", "IeUtils_102", "ai-cvp-common"));
    }

    /**
     * Prepares the temporary copy for the service path: an existing temp id is used, otherwise the
     * attachment at url must exist (else code 31001) and is copied. It then runs the shared
     * validation; the returned VO is discarded, so the service path always uploads the file
     * content.
     */
    private static void fileValid(StartExtract startExtract, Set<Integer> pagesSet) throws Exception {
        StartComparisonFile file = startExtract.getFile();
        //单据附件标识
        String tempFileId = file.getTempFileId();
        String url = file.getUrl();
        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
        boolean localTempExist = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
        if (!localTempExist) {
            boolean exists = attachmentFileService.exists(url);
            if (!exists) {
                throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("提取文件不存在，请上传后重试！", "IeUtils_001", "ai-cvp-common")));
            }
            tempFileId = CvpFileServiceUtils.attFile2TempFile(url);
            file.setTempFileId(tempFileId);
        }
        // Fills pagesSet from the page selection and the real page count; throws on any invalid
        // range.
        valid(startExtract, pagesSet);
    }

    /**
     * Validates the temporary file against the extraction type, size and count limits, then fills
     * pagesSet. paramValid parses a custom range first and getPageList then fills or checks pages
     * against the file's page count. Ends with an error if no page is left.
     */
    private static AlgoPageNumAndFileIdVO valid(StartExtract startExtract, Set<Integer> pagesSet) throws Exception {
        StartComparisonFile file = startExtract.getFile();
        //单据附件标识
        String tempFileId = file.getTempFileId();
        String fileName = file.getFileName();
        // Returns the page count and, where available, the service-side file id. A null result
        // means validation failed and throws code 40002 below.
        AlgoPageNumAndFileIdVO algoPageNumAndFileIdVO = CommonUtil.fileValid(tempFileId, fileName, null, IeCommon.InfoExtract.TIE_FILE_TYPE_HEAD_VALID, IeCommon.InfoExtract.TIE_MAX_FILESIZE, IeCommon.InfoExtract.TIE_MAX_FILENUM);

        if (algoPageNumAndFileIdVO != null) {
            int pageNum = algoPageNumAndFileIdVO.getPageNum();
            logger.info("pagenum:{}", pageNum);
            //1.2.1 提取参数校验
            paramValid(startExtract, pagesSet);
            //1.2.2 获取用户输入的页码信息。
            getPageList(startExtract, pagesSet, pageNum);
            // Guards against a selection that passed both checks yet produced no pages.
            if (pagesSet.isEmpty()) {
                logger.info("传入的页码错误。。。");
                throw new KDBizException("自定义提取范围不符合规范，请重新输入后再试。");
            }
        } else {
            throw new KDBizException(new ErrorCode("40002", ResManager.loadKDString("页码校验失败，请联系管理员处理。", "IeUtils_010", "ai-cvp-common")));
        }
        return algoPageNumAndFileIdVO;
    }

    /**
     * Fills or checks pagesSet for the selection type. The first-and-last type keeps up to 5 pages
     * from each end, "all" keeps every page, and custom only checks pages paramValid already
     * parsed: none may be below 1 or above filePages. An 8-page file with "3-10" fails because 9
     * and 10 exceed 8.
     */
    private static void getPageList(StartExtract startExtract, Set<Integer> pagesSet, int filePages) throws Exception {
        // Number of pages taken from each end in the first-and-last mode; getPages also uses it to
        // decide when a document is short enough to take whole.
        int beginAndEndNum = 5;
        int type = startExtract.getPageSelection().getType();
        //前5页 后5页
        IeSelectRangeEnum anEnumBySelectType = IeSelectRangeEnum.getAnEnumBySelectType(type);
        // An unknown type number maps to null and is rejected before the switch.
        if (anEnumBySelectType == null) {
            throw new KDBizException("提取范围无效，请按照要求输入提取范围。");
        }
        switch (anEnumBySelectType) {
            case FIVE_BEGIN_FIVE_END:
                getPages(pagesSet, filePages, false, beginAndEndNum);
                break;
            case ALL:
                getPages(pagesSet, filePages, true, beginAndEndNum);
                break;
            case CUSTOMIZE:
                // An empty set here means paramValid produced no pages for a custom range.
                if (pagesSet.isEmpty()) {
                    throw new KDBizException("自定义提取范围无效，请按要求输入提取范围。");
                }
                List<Integer> minValue = pagesSet.stream().filter(result -> result < 1).collect(Collectors.toList());
                if (!minValue.isEmpty()) {
                    throw new KDBizException("自定义提取范围无效，请按要求输入提取范围。");
                }
                //非法页码
                List<Integer> collect = pagesSet.stream().filter(result -> result > filePages).collect(Collectors.toList());
                // Pages beyond the document length are collected and rejected together.
                if (!collect.isEmpty()) {
                    throw new KDBizException("自定义提取范围大于文件页数，请重新输入后再试。");
                }
                break;
            default:
                throw new KDBizException("提取范围无效，请按照要求输入提取范围。");
        }
    }

    /**
     * Files with fewer than 1 page are rejected. Files of up to 10 pages (2 × 5) and "all"
     * requests take every page; longer files take the first and last 5. A 12-page file gives 1–5
     * and 8–12.
     */
    private static void getPages(Set<Integer> pagesSet, int filePages, boolean allFlag, int beginEndNum) {
        //文档页数为 0
        if (filePages < 1) {
            throw new KDBizException("文档页码异常，请联系管理员处理。");
        }
        if (filePages <= 2 * beginEndNum || allFlag) {
            setAllPages(pagesSet, filePages);
        } else {
            setBeginAndEndPages(pagesSet, filePages, beginEndNum);
        }
    }

    private static void setBeginAndEndPages(Set<Integer> pagesSet, int filePages, int beginEndNum) {
        //文档页数足够时，分别取开始和结尾的页码
        int begin = filePages - beginEndNum;
        // For 12 pages and 5 per end, begin is 7: the first loop adds 1–5 and the second adds
        // 8–12, since i runs 7–11 and pages are i + 1.
        for (int i = 0; i < beginEndNum; i++) {
            pagesSet.add(i + 1);
        }
        for (int i = begin; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }

    /**
     * Adds pages 1 to filePages; a 3-page file gives {1,2,3}.
     */
    private static void setAllPages(Set<Integer> pagesSet, int filePages) {
        for (int i = 0; i < filePages; i++) {
            pagesSet.add(i + 1);
        }
    }

    /**
     * Saves the history row for a service-started task. Bill id, number and name come from
     * billInfoMap; plan id, name and extract type come from planMap. istest is always false. The
     * API call is recorded with the caller's invokeType, and the code rule gives the bill number
     * for the current organisation. A response without data throws.
     */
    private static void saveDataByParam(AlgoResultData resultData, StartComparisonFile file, long costTime, PageSelection pageSelection, String busObj, Map<String, String> billInfoMap, Map<String, Object> planMap, String invokeType, int pageCount, Map<String, String> callBackInfo) {
        //单据id和编码还有名称
        String billId = "";
        String billNumber = "";
        String billName = "";
        // Fields stay "" when the map is empty; getBillInfo always adds billId, so that field is
        // set in practice.
        if (!billInfoMap.isEmpty()) {
            billId = billInfoMap.get("billId");
            billNumber = billInfoMap.get("billNumber");
            billName = billInfoMap.get("billName");
        }
        Object planId = "";
        String planName = "";
        int ieExtractType = IeExtractTypeEnum.COMMON_EXTRACT.getExtractType();
        // Defaults to COMMON_EXTRACT when no plan data is passed; getPlanInfo always fills
        // planMap.
        if (!planMap.isEmpty()) {
            planId = planMap.get("planId");
            planName = planMap.get("planName") + "";
            ieExtractType = (int) planMap.get("ieExtractType");
        }
        Object data = resultData.getData();
        Object taskId = null;
        Object createTime = null;
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");
            createTime = jsonObject.get("createTime");
            // Logs the call before the history row is saved, using the same task id.
            OcrControlUtils.saveApiInfo(invokeType, resultData.getErrorCode(), planId, planName, costTime, RequestContext.get(), busObj, taskId);
            //保存历史记录
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            // 根据单据编号的编码规则自动生成单据编号
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            // The rule needs the new (empty) object and the organisation id, which is why the
            // object is created before number generation.
            String number = codeRuleService.getNumber(entityType.getName(), historyTask, String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);
            historyTask.set("billid", billId);
            historyTask.set("busbillno", billNumber);
            historyTask.set("busbillname", billName);
            historyTask.set("creator", RequestContext.get().getCurrUserId());
            historyTask.set("billvalid", "1");
            // The service's createTime, read as epoch milliseconds, becomes the creation date;
            // without it the server's current time is used.
            historyTask.set("billcreatedate", createTime != null ? new Date((Long) createTime) : new Date());
            historyTask.set("billdoc", file.getFileName());
            historyTask.set("billdocpath", file.getUrl());
            historyTask.set("extractstatus", "running");
            historyTask.set("taskid", taskId);
            historyTask.set("iemould", planId);
            historyTask.set("businessobj", busObj);
            historyTask.set("totalpage", pageCount);
            historyTask.set("istest", false);
            historyTask.set("tietype", ieExtractType);

            String callbackInfoStr = "";
            // The callback map is stored as JSON only when it serialises to at most 2000
            // characters; longer or null maps store "". An empty map prints "{}" and is stored.
            if (callBackInfo != null && StringUtils.isNotEmpty(callBackInfo.toString()) && JSON.toJSONString(callBackInfo).length() <= 2000) {
                callbackInfoStr = JSON.toJSONString(callBackInfo);
            }
            historyTask.set("callback", callbackInfoStr);

            // extractpages records the normalised custom text (e.g. "1,3-5") or the enum
            // description of the "all" or first-and-last option; an unknown type stores "".
            int type = pageSelection.getType();
            String freeSelection = pageSelection.getFreeSelection();
            String pageStr = "";
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr = freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr = IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }
            historyTask.set("extractpages", pageStr);
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
        } else {
            throw new KDBizException("信息提取异常，请联系管理员处理。");
        }
    }

    /**
     * Saves the history row for a page-started task. Business runs take bill id, business object
     * key, number and name from the form parameters and replace them with values from the parent
     * page's saved entity when that page is open. They also record the API call as "G" and link
     * the task to countKey. Test runs store no bill or business object. A response without data
     * throws.
     */
    private static void saveData(String countKey, IFormView view, AlgoResultData resultData, StartComparisonFile file, long costTime, PageSelection pageSelection, int pageCount,
                                 String planId, IeExtractTypeEnum ieExtractTypeEnum, boolean isTest) {
        String billName = "";
        long billId = 0L;
        String billNumber = "";
        DynamicObject busObj = null;
        String billKey = "";
        // Business runs need a relate configuration; startExtract has already checked that one
        // exists for the same key.
        if (!isTest) {
            FormShowParameter showParameter = view.getFormShowParameter();
            String parentPageId = showParameter.getCustomParam("pageId");
            billId = showParameter.getCustomParam("billid");
            billKey = showParameter.getCustomParam("businessobject");
            //单据编码和名称
            billNumber = showParameter.getCustomParam("billNumber");
            billName = showParameter.getCustomParam("billName");
            //附件面板中的id为空值，要通过父界面的数据模型来获取
            if (!StringUtils.isEmpty(parentPageId) && view.getViewNoPlugin(parentPageId) != null) {
                // Reloads the parent's stored entity by primary key, so its id, entity name,
                // number and name come from the database rather than the possibly stale
                // parameters.
                IDataModel parentModel = view.getViewNoPlugin(parentPageId).getModel();
                DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(parentModel.getDataEntity().getPkValue(), parentModel.getDataEntityType());
                billId = (Long) parentObj.getPkValue();
                billKey = parentObj.getDataEntityType().getName();
                billNumber = CommonUtil.getBillNumber(parentObj);
                billName = CommonUtil.getBillName(parentObj);
            }
            // billKey may have been replaced by the parent entity name, and the relate config is
            // looked up with that final value.
            QFilter filter = new QFilter("businessobj", "=", billKey);
            DynamicObject relateConfigObj = BusinessDataServiceHelper.loadSingleFromCache("cvp_ie_relateconfig", new QFilter[]{filter});
            busObj = relateConfigObj.getDynamicObject("businessobj");
        }
        DynamicObject ieMouldPlan = BusinessDataServiceHelper.loadSingle(planId, "cvp_ie_mouldplan");
        Object data = resultData.getData();
        Object taskId = null;
        Object createTime = null;
        if (data != null) {
            JSONObject jsonObject = JSON.parseObject(String.valueOf(data));
            taskId = jsonObject.get("taskId");
            createTime = jsonObject.get("createTime");
            // Only business runs are recorded as API calls; test runs leave no call record.
            if (!isTest) {
                OcrControlUtils.saveApiInfo("G", resultData.getErrorCode(), ieMouldPlan.getPkValue(), ieMouldPlan.getString("name"), costTime, RequestContext.get(), billKey, taskId);
            }
            DynamicObject historyTask = BusinessDataServiceHelper.newDynamicObject("cvp_ie_history");
            // 根据单据编号的编码规则自动生成单据编号
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("cvp_ie_history");
            ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
            String number = codeRuleService.getNumber(entityType.getName(), historyTask, String.valueOf(RequestContext.get().getOrgId()));
            historyTask.set("billno", number);
            historyTask.set("creator", RequestContext.get().getCurrUserId());
            historyTask.set("billvalid", "1");
            historyTask.set("billcreatedate", createTime != null ? new Date((Long) createTime) : new Date());
            historyTask.set("billdoc", file.getFileName());
            historyTask.set("billdocpath", file.getUrl());
            historyTask.set("extractstatus", "running");
            historyTask.set("taskid", taskId);
            historyTask.set("iemould", ieMouldPlan.getPkValue());
            // Business links are written only for non-test runs, which is why test rows have no
            // billid or businessobj and use the plan order when shown.
            if (!isTest) {
                historyTask.set("billid", billId);
                historyTask.set("busbillno", billNumber);
                historyTask.set("busbillname", billName);
                historyTask.set("businessobj", busObj);
            }
            historyTask.set("totalpage", pageCount);
            //是否为测试提取
            historyTask.set("istest", isTest);
            historyTask.set("tietype", ieExtractTypeEnum.getExtractType());
            int type = pageSelection.getType();
            String freeSelection = pageSelection.getFreeSelection();
            String pageStr = "";
            if (type == IeSelectRangeEnum.CUSTOMIZE.getSelectType()) {
                pageStr = freeSelection;
            } else if (type == IeSelectRangeEnum.ALL.getSelectType()) {
                pageStr = IeSelectRangeEnum.ALL.getDescription();
            } else if (type == IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getSelectType()) {
                pageStr = IeSelectRangeEnum.FIVE_BEGIN_FIVE_END.getDescription();
            }
            historyTask.set("extractpages", pageStr);
            SaveServiceHelper.save(new DynamicObject[]{historyTask});
            // Links the task id to the license key after the row is saved; test runs never checked
            // a license, so there is nothing to link.
            if (!isTest) {
                //设置任务id和许可交易id映射
                CommonUtil.setTaskIdAndTraceIdRelation(String.valueOf(taskId), countKey);
            }
        } else {
            throw new KDBizException("信息提取异常，请联系管理员处理。");
        }
    }

    /**
     * Checks the selection type and, for custom ranges, the input text. The text must be non-blank
     * and at most 50 characters, and may hold only digits, ASCII or full-width commas, spaces and
     * hyphens. It is then parsed into resultSet and the stored text is normalised. " 1， 3-5 "
     * passes and is stored as "1,3-5".
     */
    private static void paramValid(StartExtract startExtract, Set<Integer> resultSet) {
        PageSelection pageSelection = startExtract.getPageSelection();
        int type = pageSelection.getType();
        String freeSelection = pageSelection.getFreeSelection();
        // Unknown type numbers are rejected before any range handling.
        if (!IeSelectRangeEnum.existSelectType(type)) {
            throw new KDBizException("提取范围无效，请按要求输入提取范围。");
        }
        //自定义 传入了参数
        if (IeSelectRangeEnum.CUSTOMIZE.getSelectType() == type) {
            //输入为空时返回错误
            if (StringUtils.isEmpty(freeSelection) || StringUtils.isEmpty(freeSelection.trim())) {
                throw new KDBizException("自定义提取范围无效，输入不能为空。");
            }
            //交给后台校验 前台无法校验输入的内容。
            if (freeSelection.length() > 50) {
                // The length limit is checked before trimming, so padding spaces count toward the
                // 50 characters.
                throw new KDBizException("自定义提取范围输入内容不能超过50个字符,请按要求重新尝试。");
            }
            freeSelection = freeSelection.trim();
            // Letters and other punctuation are rejected here, before CommonUtil parses ranges.
            if (!CommonUtil.validStrByPattern(freeSelection, "^[,， \\-\\d]+$")) {
                throw new KDBizException("自定义提取范围输入错误，请按要求输入提取范围。");
            }
            // Adds the parsed pages to resultSet; an empty set afterwards throws.
            CommonUtil.validAndGetInputPages(resultSet, freeSelection);
            if (resultSet.isEmpty()) {
                throw new KDBizException("系统异常，请联系管理员处理。");
            }
            // The normalised text is written back to the selection, and that is what saveData and
            // saveDataByParam store in extractpages.
            pageSelection.setFreeSelection(formatCusomizeInput(freeSelection));
        }
    }

    /**
     * Trims, turns full-width commas into ASCII commas and removes every space: " 1， 3 - 5"
     * becomes "1,3-5". Empty or null text is returned unchanged.
     */
    private static String formatCusomizeInput(String freeSelection) {
        if (StringUtils.isEmpty(freeSelection)) {
            return freeSelection;
        }
        freeSelection = freeSelection.trim();
        freeSelection = freeSelection.replace('，', ',');
        if (freeSelection.contains(" ")) {
            freeSelection = freeSelection.replace(" ", "");
        }
        return freeSelection;
    }

    /**
     * 调用统一接口
     *
     * @param file           提取文件信息
     * @param algoFileVO
     * @param pagesSet       指定提取页码(1开始)
     * @param businessConfig 业务配置
     * @param tieType        提取类型
     * @return
     */
    private static Map<String, Object> getAlgoResult(StartComparisonFile file, AlgoPageNumAndFileIdVO algoFileVO, Set<Integer> pagesSet, String businessConfig, int tieType) throws Exception {
        // Posts a multipart create-task request and returns "result" (response text) and
        // "costTime" (request time in milliseconds). The file is sent by service file id when one
        // is known, otherwise uploaded as "tieFile" from temporary storage. Pages go as a comma
        // list in ascending order, e.g. "1,2,3,10", with the business config, source "cvp", tenant
        // code and name, and extraction type.
        String fileName = file.getFileName();
        String tempFileId = file.getTempFileId();
        Map<String, Object> resultMap = new HashMap<>();
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        // The stream is closed when this block ends, so the request is built and sent inside it; a
        // missing temporary file gives a null stream and throws.
        try (InputStream inputStream = CvpFileServiceUtils.getFileIn(StorageTypeEnum.TMP, tempFileId)) {
            if (inputStream == null) {
                throw new KDBizException("系统异常，获取文件异常，请联系管理员处理。");
            }
            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
            multipartEntityBuilder.setCharset(StandardCharsets.UTF_8);
            multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            //本地或者集成的文件  fileId为空为外部文件 需要将文件流传递给视觉识别
            if (algoFileVO != null && algoFileVO.getFileId() != null) {
                // A known file id replaces the upload. The stream is opened anyway and is closed
                // unread.
                multipartEntityBuilder.addTextBody("fileId", algoFileVO.getFileId() + "");
            } else {
                multipartEntityBuilder.addBinaryBody("tieFile", inputStream, ContentType.MULTIPART_FORM_DATA, fileName);
            }

            String pageStr = pagesSet.stream().map(String::valueOf).collect(Collectors.joining(","));
            multipartEntityBuilder.addTextBody("targetPageNums", pageStr);
            multipartEntityBuilder.addTextBody("businessConfig", businessConfig);
            multipartEntityBuilder.addTextBody("sourceType", "cvp");
            multipartEntityBuilder.addTextBody("tenantCode", tenantCode);
            multipartEntityBuilder.addTextBody("tenantName", tenantName);
            multipartEntityBuilder.addTextBody("tieType", tieType + "");
            //不返回位置和页码信息
            multipartEntityBuilder.addTextBody("docWithSiteAndPageNum", "false");
            // BROWSER_COMPATIBLE mode and UTF-8 set above keep non-ASCII file names readable in
            // the multipart body.
            HttpEntity httpEntity = multipartEntityBuilder.build();
            logger.info("IE 创建文档信息提取任务");
            // costTime covers only the HTTP call and is saved with the API record.
            long startTime = System.currentTimeMillis();
            // Any exception from the post leaves the method before the map is filled, so callers
            // receive either a filled map or an exception.
            String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/createTask", httpEntity);
            long endTime = System.currentTimeMillis();
            logger.info(String.format("IE 创建信息提取任务完成,请求返回结果：%s", resultStr));
            resultMap.put("result", resultStr);
            resultMap.put("costTime", endTime - startTime);
        }
        return resultMap;
    }

    /**
     * Answers "init" with what the page needs for its operation type. The attachment upload URL is
     * always included. Test runs also get selectable plans. Show runs load the history by the "id"
     * parameter and stop with "ieBreakOff" when it is missing or cancelled. Create runs get plans
     * and the file preselected on the parent page. The plan id, when given, is cached as pageId +
     * "_planId".
     */
    private static void initCustom(IFormView view) {
        String domainContextUrl = UrlService.getDomainContextUrl();
        //当前单据服务器地址
        String attUrl = String.format("%s/attachment/upload.do", domainContextUrl);
        // Parameters come from the form's show parameter, e.g. as set by getHistoryShowParameter
        // for the show operation.
        FormShowParameter showParameter = view.getFormShowParameter();
        String operate = showParameter.getCustomParam("ie_operate_type");
        Object billId = showParameter.getCustomParam("billid");
        //业务对象
        String businessObj = showParameter.getCustomParam("businessobject");
        String pageId = view.getPageId();
        Object planIdObj = null;
        try {
            // A cast failure on the plan id is logged, and the page continues without the plan id.
            planIdObj = showParameter.getCustomParam("ie_plan_id");
            if (planIdObj != null) {
                //缓存方案id
                view.getPageCache().put(pageId + "_planId", planIdObj.toString());
            }
        } catch (Exception e) {
            logger.error("未获取到视图中的方案id");
        }
        //根据不同的操作类型获取不同的参数信息
        IeInitCustomVO initDataVO;
        // Test runs list plans for the optional plan id, or otherwise for the business object's
        // relate configuration.
        if ("ie_test_task".equals(operate)) {
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
            //测试提取需要返回可选方案ID和名称供前台选择
            List<IeExtractPlanVO> list = buildPlanList(planIdObj, businessObj);
            initDataVO.setPlanList(list);
        } else if ("ie_show_task".equals(operate)) {
            logger.info("进入操作：{}", "ie_show_task");
            // getHistoryShowParameter stores "id" as a long, which this read expects.
            long fid = showParameter.getCustomParam("id");
            TieExtractData history = getHistory(fid);
            if (history == null) {
                String message = ResManager.loadKDString("该任务不存在或已取消，请确定该提取任务状态后再试。", "IeMouldInfoPlugin_1", APP_PLUGIN);
                logger.info(String.format("视觉识别服务-文档信息提取，%s", message));
                view.showTipNotification(message);
                OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "ieBreakOff", Boolean.TRUE);
                return;
            } else {
                initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "", history.getFileData(), history);
            }
        } else if ("ie_create_task".equals(operate)) {
            //业务单据开始提取
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
            // Business runs also list plans and add the file preselected on the parent page.
            initDataVO.setPlanList(buildPlanList(planIdObj, businessObj));
            InitTdaTieAttData initAttData = getBizBillFileInfo(view);
            initDataVO.setInitAttData(initAttData);
        } else {
            initDataVO = new IeInitCustomVO(operate, attUrl, billId != null ? billId.toString() : "");
        }
        OcrControlUtils.setTdaOrTieCustomcontrolData(view, "customtda", "init", initDataVO);
    }

    /**
     * Returns the selectable plans. A given plan id gives a single entry when that plan exists.
     * Otherwise the business object's relate configuration lists its plans (mulieplan), and each
     * plan is loaded to read its large-model flag, which is false when the plan is gone. No plan
     * id and no relate configuration give an empty list.
     */
    private static List<IeExtractPlanVO> buildPlanList(Object planIdObj, String businessObj) {
        List<IeExtractPlanVO> planVOS = new ArrayList<>();
        if (planIdObj != null) {
            DynamicObject planObj = BusinessDataServiceHelper.loadSingle(planIdObj, "cvp_ie_mouldplan");
            //方案详情
            if (planObj != null) {
                String planName = planObj.getString("name");
                boolean usellmextract = planObj.getBoolean("usellmextract");
                long planPkValue = (long) planObj.getPkValue();
                IeExtractPlanVO ieExtractPlanVO = new IeExtractPlanVO();
                ieExtractPlanVO.setPlanId(String.valueOf(planPkValue));
                ieExtractPlanVO.setPlanName(planName);
                ieExtractPlanVO.setLlmTask(usellmextract);
                planVOS.add(ieExtractPlanVO);
            }
        } else {
            QFilter businessFilter = new QFilter("businessobj", "=", businessObj);
            DynamicObject relateObj = BusinessDataServiceHelper.loadSingle("cvp_ie_relateconfig", "id,businessobj,mulieplan", new QFilter[]{businessFilter});
            if (relateObj != null) {
                DynamicObjectCollection mulieplan = relateObj.getDynamicObjectCollection("mulieplan");
                // Each multi-select row holds the referenced plan in "fbasedataid"; its name and
                // id come from that reference, the flag from a fresh load.
                planVOS.addAll(mulieplan.stream().map(p -> {
                    DynamicObject fbasedataid = p.getDynamicObject("fbasedataid");
                    IeExtractPlanVO ieExtractPlanVO = new IeExtractPlanVO();
                    ieExtractPlanVO.setPlanName(fbasedataid.getString("name"));
                    ieExtractPlanVO.setPlanId(String.valueOf(fbasedataid.getPkValue()));
                    DynamicObject plan = BusinessDataServiceHelper.loadSingle(fbasedataid.getPkValue(), "cvp_ie_mouldplan");
                    if (plan != null) {
                        ieExtractPlanVO.setLlmTask(plan.getBoolean("usellmextract"));
                    } else {
                        ieExtractPlanVO.setLlmTask(false);
                    }
                    return ieExtractPlanVO;
                }).collect(Collectors.toList()));
            }
        }
        return planVOS;
    }

    /**
     * Reads the file the parent page preselected. The parent's page cache holds JSON under
     * "tieFileInfo", which is parsed into InitTdaTieAttData and checked with
     * CommonUtil.validFileWhenInit. A missing parent id, closed parent view, empty cache or
     * unparsable JSON gives an empty object, and check errors are only logged.
     */
    private static InitTdaTieAttData getBizBillFileInfo(IFormView view) {
        //需要查询上一个界面的缓存 让其带过来
        InitTdaTieAttData initAttData = new InitTdaTieAttData();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Object parentPageId = formShowParameter.getCustomParam("pageId");
        if (parentPageId == null) {
            logger.error("parent pageId is null,default with no file select.");
            return initAttData;
        }
        IFormView parentView = view.getViewNoPlugin(String.valueOf(parentPageId));
        if (parentView == null) {
            logger.info("parent view is null,default with no file select.");
            return initAttData;
        }
        //预置缓存信息，点击创建信息提取按钮时，缓存当前选中的文件数据;此方法为通用方法，暂时将数据装配放在插件中
        IPageCache pageCache = parentView.getPageCache();
        String fileInfo = pageCache.get("tieFileInfo");
        if (StringUtils.isEmpty(fileInfo)) {
            logger.info("no preset file,return");
            return initAttData;
        }
        // fastjson returns null for the literal "null", which is handled just below.
        initAttData = JSON.parseObject(fileInfo, InitTdaTieAttData.class);
        if (initAttData == null) {
            logger.error("未转换为可识别的对象，结束。");
            return new InitTdaTieAttData();
        }
        // Check failures are swallowed, so page initialisation never fails because of the
        // preselected file.
        try {
            CommonUtil.validFileWhenInit(initAttData, "");
        } catch (Exception e) {
            //记录日志即可
            logger.info("校验异常，记录日志,并清空对应的文件信息", e);
        }
        return initAttData;
    }


    /*=====================================================================
     *============================== 字段配置，动态设置 ==================================*
     =====================================================================*/

    /**
     * 获取业务字段 返回需返回动态映射的字段
     *
     * @param businessObjType   业务对象类型
     * @param currentPlanFormId
     * @return
     */
    public static List<Map<String, String>> getBusinessFieldsList(MainEntityType businessObjType, String currentPlanFormId) {
        // Returns null, not an empty list, when no type is given. Otherwise it returns one map per
        // field of the business object, as built by buildDynamicFields.
        List<Map<String, String>> businessFields = null;
        if (businessObjType != null) {
            businessFields = buildDynamicFields(businessObjType);
        }
        return businessFields;
    }

    /**
     * 获取当前业务对象的字段集合
     *
     * @param businessObjType
     * @return
     */
    private static List<Map<String, String>> buildDynamicFields(MainEntityType businessObjType) {
        // getAllFields includes entry fields as well as header fields. Each field gives one map
        // that can hold several key→caption pairs for base-data fields, and fields producing no
        // pairs are skipped.
        List<Map<String, String>> list = new ArrayList<>();
        Map<String, IDataEntityProperty> allFields = businessObjType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()) {
            Map<String, String> props = getProps(entry.getValue(), businessObjType);
            if (props == null || props.isEmpty()) {
                continue;
            }
            list.add(props);
        }
        return list;
    }

    /**
     * @param businessObjType
     * @return
     */
    private static Map<String, String> getProps(IDataEntityProperty value, MainEntityType businessObjType) {
        // Builds the key→caption pairs for one field. Header fields count only when their parent
        // is this business object itself. Entry fields are prefixed with the entry code and
        // display name: entry "items"/"Items" with field "amount"/"Amount" gives
        // {"items.amount":"Items.Amount"}. Fields of any other parent type give an empty map.
        Map<String, String> map = new HashMap<>();
        if (value == null) {
            return map;
        }
        IDataEntityType parent = value.getParent();
        //区分主实体字段和分录字段
        if (parent instanceof MainEntityType) {
            // Header fields of a different main entity (for example one reached through a
            // reference) are ignored.
            if (parent.equals(businessObjType)) {
                map = getRefProp(value);
            }
        } else if (parent instanceof EntryType) {
            // The entry's display name in the current locale becomes the caption prefix, so
            // captions follow the user's language.
            LocaleString parentLocal = parent.getDisplayName();
            String entryName = parentLocal.getLocaleValue();
            String entryCode = parent.getName();
            Map<String, String> refProp = getRefProp(value);
            if (!refProp.isEmpty()) {
                for (Map.Entry<String, String> entry : refProp.entrySet()) {
                    String refKey = entry.getKey();
                    String refValue = entry.getValue();
                    map.put(entryCode.concat(".").concat(refKey), entryName.concat(".").concat(refValue));
                }
            }
        }
        return map;
    }

    /**
     * 获取基础资料中的字段 基础资料中可能还有多层嵌套基础资料
     * 此属性名全部是id，所以取表的code.id 显示格式为表的code.id
     *
     * @param value
     * @return
     */
    private static Map<String, String> getRefProp(IDataEntityProperty value) {
        // Returns key→caption pairs for a field. A plain field gives {code: caption}, falling back
        // to the code when there is no display name. A base-data field recurses into the
        // referenced entity's fields and prefixes code and caption: field "currency" referencing a
        // field "name" gives key "currency.name". Nested references give deeper keys such as
        // "a.b.c". Multi-select base data gives an empty map.
        String fieldCode = value.getName();
        LocaleString fieldLocalName = value.getDisplayName();
        String fieldName = "";
        if (fieldLocalName != null) {
            fieldName = fieldLocalName.getLocaleValue();
        } else {
            //名称置空，默认为字段的名称
            fieldName = fieldCode;
        }
        //如果是可以抽取的字段，需要基础资料来判定，根据基础资料的上级去找到单据的字段
        Map<String, String> map = new HashMap<>();
        // Only the referenced entity's own fields are scanned, not the base-data field itself, so
        // the reference contributes no pair of its own.
        if (value instanceof BasedataProp) {
            RefEntityType refEnityType = (RefEntityType) ((BasedataProp) value).getDynamicComplexPropertyType();
            Map<String, IDataEntityProperty> fields = refEnityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> subEntry : fields.entrySet()) {
                IDataEntityProperty subValue = subEntry.getValue();
                Map<String, String> refProp = getRefProp(subValue);
                //递归得到的是新key
                for (Map.Entry<String, String> entry : refProp.entrySet()) {
                    String refKey = entry.getKey();
                    String refValue = entry.getValue();
                    map.put(fieldCode.concat(".").concat(refKey), fieldName.concat(".").concat(refValue));
                }
            }
        } else if (value instanceof MulBasedataProp) {
            // Multi-select base data contributes nothing here, so it never appears in the field
            // list.
            logger.info("暂时忽略多选基础资料..");
        } else {
            map.put(fieldCode, fieldName);
        }
        return map;
    }

    /**
     * 构造返回的value字段，一维或者多维，list字段
     *
     * @param entityNumber  业务对象标识
     * @param businessObjName  业务对象名称
     * @param listNodes
     * @return
     */
    public static List<Map<String, String>> createBusinessFields(String entityNumber, String businessObjName, List<Map<String, Object>> listNodes) {
        // Turns front-end field nodes into single-entry key→caption maps, in input order. Only the
        // types listed in the comment below are kept. A field in an entry is keyed "entry.field"
        // unless the entry is empty or equals the entity number or name: entry "items" and field
        // "amount" give {"items.amount": caption}. A null list gives an empty list.
        if (listNodes == null) {
            return Collections.emptyList();
        }
        List<Map<String, String>> list = new ArrayList<>(listNodes.size());
        for (Map<String, Object> map : listNodes) {
            //文本字段-9，基础资料3，单据类型4，多选基础资料91，多选单据类型93
            int fieldType = (int) map.get("fieldType");
            if (fieldType == -9 || fieldType == 3 || fieldType == 4 || fieldType == 91 || fieldType == 93) {
                String entryEntity = (String) map.get("entryEntity");
                String fieldName = (String) map.get("fieldName");
                String fieldCaption = (String) map.get("fieldCaption");
                String key = fieldName;
                // Header fields arrive with the entity's number or name as their entry, and this
                // check keeps them unprefixed.
                if (!StringUtils.isEmpty(entryEntity) && !entityNumber.equals(entryEntity) && !businessObjName.equals(entryEntity)) {
                    key = entryEntity + "." + fieldName;
                }
                Map<String, String> bussinesMap = new LinkedHashMap<>(2);
                bussinesMap.put(key, fieldCaption);
                list.add(bussinesMap);
            }
        }
        return list;
    }

    /**
     * 获取单据业务标识，点击“查看提取任务”时调取，使用service的方法，不受实时性限制
     *
     * @param id
     * @return
     */
    public static FormShowParameter getHistoryShowParameter(long id) {
        // Builds the parameters for reopening one history record in cvp_ie_info.
        // QueryServiceHelper reads the row directly, and a missing record throws. initCustom later
        // reads "id" and "ie_operate_type" = "ie_show_task" and loads the full result from the
        // row.
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject historyObj = QueryServiceHelper.queryOne("cvp_ie_history", "id,busbillname,busbillno,billid", new QFilter[]{qFilter});
        if (historyObj == null) {
            throw new KDBizException("查询不到记录，请刷新后重试！");
        }
        FormShowParameter showParameter = getFormShowParameter();
        showParameter.setCustomParam("id", id);
        showParameter.setCustomParam("ie_operate_type", "ie_show_task");
        // The bill id is passed as text; initCustom only turns it into text again for the init
        // answer.
        showParameter.setCustomParam("billid", String.valueOf(historyObj.getLong("billid")));
        // 单据编号 传入历史记录中的，做映射关系时使用
        showParameter.setCustomParam("ie_bill_number", historyObj.getString("busbillno"));
        // 单据名称，在预览和选择提取文件时附带显示当前单据信息。
        showParameter.setCustomParam("ie_bill_name", historyObj.getString("busbillname"));
        return showParameter;
    }

    private static FormShowParameter getFormShowParameter() {
        // Shared shell of the extraction page: a modal form cvp_ie_info sized to 90% of the window
        // in both directions.
        FormShowParameter showParameter = new FormShowParameter();
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("90%");
        styleCss.setHeight("90%");
        showParameter.setFormId("cvp_ie_info");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        return showParameter;
    }


}
