/*
 * Polls an algorithm scheduling service for the results of complex document extraction tasks whose
 * cvp_ctie_history records are in "running" state, and writes the outcomes back to those records.
 * executeQuery checks the table and, guarded by the shared off flag, submits one
 * ComplexTaskCallBackService to a single-thread pool; the flag returns to true when the worker
 * finishes or fails to start. The worker takes a distributed lock per tenant and account. It then
 * loops every two seconds: it requests results for all running task ids and updates progress for
 * tasks still running. For finished tasks it uploads figure images, triggers the license write-off
 * on success, stores layout and page data and optionally posts the result to a callback. The loop
 * ends when no running tasks remain or the thread is interrupted.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.common.Enum.TableOutputTypeEnum;
import kd.ai.cvp.entity.ie.CtiePullResultVO;
import kd.ai.cvp.entity.ie.CtieRequestVO;
import kd.ai.cvp.entity.ie.CtieResponse;
import kd.ai.cvp.entity.ie.CtieResultVO;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.HtmlImage;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 复杂文档提取结果拉取定时任务类
 */
public class CtiePullResultServiceNew {
    //屏蔽掉构造函数
    private CtiePullResultServiceNew() {
    }

    private static Log logger = LogFactory.getLog(CtiePullResultServiceNew.class);

    /**
     * One worker thread, so at most one ComplexTaskCallBackService runs from this pool at a time.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("ai-cvp-pool-ctieUpdate", 1);

    /**
     * True means no worker is submitted. executeQuery flips it to false when it submits one, and
     * run resets it to true in its finally and catch blocks.
     */
    private static volatile AtomicBoolean off = new AtomicBoolean(true);

    /**
     * 10 * 1000 = 10000, passed to tryLock as the wait limit for the distributed lock.
     */
    private static final long LOCK_WAIT_TIME = 10 * 1000L;

    /**
     * Prefix of the lock key. Tenant code, "_" and account id are appended, e.g. tenant t1 and
     * account 2 give "cvp_updateCtieTask_t1_2".
     */
    private static final String DLOCK_KEY_QUERY = "cvp_updateCtieTask_";

    /**
     * Used both for the extractstatus column and for the status returned by the scheduling
     * service.
     */
    private static final String RUNNING_STATE = "running";

    /**
     * 查询任务状态，更改对应状态和状态信息.
     */
    public static void executeQuery(RequestContext rc) {
        try {
            logger.info("查询复杂文档提取结果开始 ai-cvp-pool-ctieUpdate");
            //查询是否有待处理的任务；
            DynamicObject[] ctieObjArr = queryDBForRunningTasks();
            // Returns before touching the off flag, so no worker is started and the flag keeps its
            // value.
            if (ctieObjArr == null || ctieObjArr.length <= 0) {
                logger.info("未查询到的需要拉取结果的复杂文档提取任务，结束执行。");
                return;
            }
            // compareAndSet lets only one of several concurrent callers submit a worker; the
            // others fall to the else branch.
            if (off.compareAndSet(true, false)) {
                logger.info("准备执行复杂文档提取任务结果拉取。");
                ComplexTaskCallBackService service = new ComplexTaskCallBackService();
                threadPool.execute(service, rc);
            } else {
                logger.info("复杂文档提取查询任务正在运行中，不需要再次触发...");
            }
        } catch (Exception e) {
            logger.error("cvp-视觉识别服务-查询复杂文档提取结果-任务启动失败 ai-cvp-pool-ctieUpdate 执行器，异常信息：{}", e.getMessage());
            // Resets the flag if submission failed after it was flipped; otherwise no later
            // trigger could start a worker.
            off.compareAndSet(false, true);
        }
    }

    /**
     * Loads only id, taskid and extractstatus, enough to decide whether polling is needed and to
     * build the request.
     */
    private static DynamicObject[] queryDBForRunningTasks() {
        QFilter runningFilter = new QFilter("extractstatus", "=", RUNNING_STATE);
        return BusinessDataServiceHelper.load("cvp_ctie_history", "id,taskid,extractstatus",
                new QFilter[]{runningFilter});
    }

    /**
     * Worker submitted by executeQuery; it reads the request context of the thread it runs on to
     * build the lock key.
     */
    public static class ComplexTaskCallBackService implements Runnable {
        @Override
        public void run() {
            try {
                RequestContext rc = RequestContext.get();
                String lockKey = DLOCK_KEY_QUERY.concat(rc.getTenantCode()).concat("_").concat(rc.getAccountId());
                DLock lock = getLock(lockKey);
                try {
                    // If the lock is not obtained within the wait limit, doQuery is skipped, but
                    // the finally block still resets the flag and calls unlock.
                    if (lock.tryLock(LOCK_WAIT_TIME)) {
                        doQuery();
                    }
                } finally {
                    logger.info("cvp-视觉识别服务-查询复杂文档结束，释放分布式锁。");
                    off.compareAndSet(false, true);
                    lock.unlock();
                }
            } catch (Exception e) {
                logger.error("复杂文档结果拉取服务执行异常", e);
                // Catches failures outside the inner try, such as building the key or creating the
                // lock, and frees the flag so a later trigger can retry.
                off.compareAndSet(false, true);
            }
        }

        private static DLock getLock(String lockKey) {
            DLock lock = DLock.create(lockKey, String.format("锁:%s,复杂文档提取任务更新锁", lockKey));
            lock.fastMode();
            return lock;
        }

        /**
         * Loads the full field set needed when updating one record, looked up by its task id
         * string.
         */
        private static DynamicObject queryDBForUpdate(String taskId) {
            QFilter qFilter = new QFilter("taskid", "=", taskId);
            return BusinessDataServiceHelper.loadSingle("cvp_ctie_history",
                    "id,taskid,docname,extractimageindoc,tableoutputtype,extractstatus,docwithsiteandpage,progressinfo," +
                            "callback,callbackresult,layoutdata_tag,pageinfo_tag,modifytime", new QFilter[]{qFilter});
        }

        private static void doQuery() {
            //定时触发
            DynamicObject[] remainingTaskArr;
            do {
                try {
                    DynamicObject[] runningTaskArr = queryDBForRunningTasks();
                    if (runningTaskArr != null && runningTaskArr.length > 0) {
                        // taskid is read as Long for the request; the results carry task ids as
                        // strings, which are used to reload each record.
                        List<Long> taskIds = Arrays.stream(runningTaskArr)
                                .map(obj -> obj.getLong("taskid"))
                                .collect(Collectors.toList());
                        List<CtieResultVO> resultList = doReqAlgoResult(taskIds);
                        // Any status other than "running" counts as finished, including success,
                        // cancel and failure values.
                        List<CtieResultVO> doneList = resultList.stream()
                                .filter(result -> !result.getStatus().equals(RUNNING_STATE))
                                .collect(Collectors.toList());
                        List<CtieResultVO> runningList = resultList.stream()
                                .filter(result -> result.getStatus().equals(RUNNING_STATE))
                                .collect(Collectors.toList());
                        dealDoneList(doneList);
                        dealRunningList(runningList);
                    }
                } catch (Throwable e) {
                    logger.error("查询异常，等待下次执行", e);
                }
                // Sleeps even after the last batch, then re-reads the table; the loop repeats only
                // while running records remain.
                waitForNextQuery();
                remainingTaskArr = queryDBForRunningTasks();
            } while (remainingTaskArr != null && remainingTaskArr.length > 0 && !Thread.currentThread().isInterrupted());
        }

        private static void waitForNextQuery() {
            //休眠2秒
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                logger.error("等待被打断,停止查询", e);
                // Restores the interrupt flag so the loop condition in doQuery sees it and stops
                // polling.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * For each still-running task, refreshes its cache and copies the service progress text
         * into progressinfo. Records that cannot be found are skipped, and the rest are saved in
         * one batch.
         */
        private static void dealRunningList(List<CtieResultVO> runningList) {
            if (!runningList.isEmpty()) {
                List<DynamicObject> dobjs = new ArrayList<>(16);
                runningList.forEach(run -> {
                    String taskId = run.getTaskId();
                    // 刷新缓存
                    TdaUtils.refreshCache(taskId);
                    String progress = run.getProgress();
                    DynamicObject ctieHistoryTaskObj = queryDBForUpdate(taskId);
                    if (ctieHistoryTaskObj != null) {
                        ctieHistoryTaskObj.set("progressinfo", progress);
                        dobjs.add(ctieHistoryTaskObj);
                    }
                });
                if (!dobjs.isEmpty()) {
                    SaveServiceHelper.update(dobjs.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * Collects the records updated by doDealOneTask and saves them in one batch. A null is
         * returned only when no record was loaded, and those entries are dropped.
         */
        private static void dealDoneList(List<CtieResultVO> doneList) {
            if (!doneList.isEmpty()) {
                List<DynamicObject> objs = new ArrayList<>(16);
                for (CtieResultVO ctieResultVO : doneList) {
                    DynamicObject doneObj = doDealOneTask(ctieResultVO);
                    if (doneObj != null) {
                        objs.add(doneObj);
                    }
                }
                if (!objs.isEmpty()) {
                    logger.info("批量更新");
                    SaveServiceHelper.update(objs.toArray(new DynamicObject[0]));
                }
            }
        }

        /**
         * Handles one finished result. If the record was loaded, any later exception marks it
         * "error" and the record is still returned and saved, so it leaves running state. If
         * loading failed or found nothing, getString throws, the object stays null and null is
         * returned.
         */
        private static DynamicObject doDealOneTask(CtieResultVO ctieResultVO) {
            String taskId = ctieResultVO.getTaskId();
            DynamicObject ctieHistoryTaskObj = null;
            try {
                ctieHistoryTaskObj = queryDBForUpdate(taskId);
                String callback = ctieHistoryTaskObj.getString("callback");
                String status = ctieResultVO.getStatus();
                ctieHistoryTaskObj.set("extractstatus", status);
                String progressInfo;
                // "success" and "cancel" get fixed messages. Every other status is treated as a
                // failure and uses the service's progress text.
                switch (status) {
                    case "success":
                        progressInfo = ("复杂文档提取完成");
                        break;
                    case "cancel":
                        progressInfo = ("取消任务");
                        break;
                    default:
                        //提取失败
                        progressInfo = ctieResultVO.getProgress();
                        logger.info("调度返回结果提示:{}", progressInfo);
                        if (StringUtils.isEmpty(progressInfo)) {
                            progressInfo = ("提取失败，请联系管理员处理。");
                        } else {
                            // Texts longer than 200 characters are cut to the first 199, e.g. a
                            // 250-character message is stored as 199 characters.
                            progressInfo = progressInfo.length() > 200 ? progressInfo.substring(0,
                                    199) : progressInfo;
                        }
                        break;
                }
                ctieHistoryTaskObj.set("progressinfo", progressInfo);
                // A non-numeric task id throws NumberFormatException here, which the generic catch
                // turns into an error status.
                long taskIdLong = Long.parseLong(taskId);
                // Returns the same VO after figure image names are replaced with permanent URLs,
                // and after the license write-off for a successful task.
                CtieResultVO result = doAfterReq(ctieResultVO, taskIdLong);
                // 结果保存到表头标签字段上
                ctieHistoryTaskObj.set("layoutdata_tag", JSON.toJSONString(result.getLayoutData()));
                ctieHistoryTaskObj.set("pageinfo_tag", JSON.toJSONString(result.getPageInfo()));
                boolean recallResult = false;
                // The literal text "null" is treated the same as no callback.
                if (StringUtils.isNotEmpty(callback) && !"null".equals(callback)) {
                    // 回调请求
                    CtiePullResultVO ctiePullResultVO = JSON.parseObject(callback, CtiePullResultVO.class);
                    // Fills docContent with markdown before the result is serialized for the
                    // callback.
                    preHandler(result, ctieHistoryTaskObj);
                    recallResult = CommonUtil.recallService(ctiePullResultVO, JSON.toJSONString(result));
                    logger.info("回调结束,任务：{},回调结果：{}", taskId, recallResult);
                }
                // Stored as "true" or "false"; "false" also covers tasks without a callback.
                ctieHistoryTaskObj.set("callbackresult", recallResult + "");
                ctieHistoryTaskObj.set("modifytime", System.currentTimeMillis());
            } catch (KDBizException ke) {
                logger.error("处理任务{}异常。", taskId, ke);
                // 处理异常
                if (ctieHistoryTaskObj != null) {
                    ErrorCode errorCode = ke.getErrorCode();
                    String alertMsg = ke.getMessage();
                    // An error code's message takes precedence over the exception message.
                    if (errorCode != null) {
                        alertMsg = errorCode.getMessage();
                    }
                    setError(alertMsg, ctieHistoryTaskObj);
                }
            } catch (Exception e) {
                logger.error("处理任务{}异常，等待下次继续处理。", taskId, e);
                // 处理异常
                if (ctieHistoryTaskObj != null) {
                    String message = e.getMessage();
                    setError(message, ctieHistoryTaskObj);
                }
            }
            return ctieHistoryTaskObj;
        }

        private static void setError(String alertMsg, DynamicObject ctieHistoryTaskObj) {
            // An empty message is replaced by a localized default. The status is forced to
            // "error", overriding the status set from the service result.
            alertMsg = StringUtils.isEmpty(alertMsg) ? ResManager.loadKDString("查询结果异常，请联系管理员检查。", "CtiePullResultServiceNew_100",
                    "ai-cvp-common") : alertMsg;
            ctieHistoryTaskObj.set("extractstatus", "error");
            ctieHistoryTaskObj.set("progressinfo", alertMsg);
            ctieHistoryTaskObj.set("modifytime", System.currentTimeMillis());
        }

        /**
         * 前处理
         *
         * @param result             算法返回结果
         * @param ctieHistoryTaskObj 任务历史记录
         */
        private static void preHandler(CtieResultVO result, DynamicObject ctieHistoryTaskObj) {
            List<DocTotalRecLayoutDataVO> docTotalRecLayoutDataVOS = result.getLayoutData();
            String tableOutputType = ctieHistoryTaskObj.getString("tableoutputtype");
            String docName = ctieHistoryTaskObj.getString("docname");
            boolean docWithSiteAndPage = ctieHistoryTaskObj.getBoolean("docwithsiteandpage");
            if (StringUtils.isEmpty(tableOutputType)) {
                logger.info("查询标记为：{}", tableOutputType);
                // With no stored output type, JSON is used.
                tableOutputType = TableOutputTypeEnum.JSON.getType();
            }
            String docType = "";
            if (StringUtils.isNotEmpty(docName)) {
                // Extension after the last dot, e.g. "report.v2.pdf" gives "pdf". A name with no
                // dot yields the whole name, since lastIndexOf returns -1.
                docType = docName.substring(docName.lastIndexOf(".") + 1);
            }
            //只取第一种表格输出格式
            String[] split = tableOutputType.split(",");
            // For "html,json" only "html" is used. Input like "," splits into an empty array, so
            // the length check keeps the original string.
            if (split.length > 0) {
                tableOutputType = split[0];
            }
            String markdownStr;
            // When there is no layout data, docContent is left as returned by the service.
            if (docTotalRecLayoutDataVOS != null && !docTotalRecLayoutDataVOS.isEmpty()) {
                markdownStr = CommonUtil.getMarkDownContentAndUpdateVO(docTotalRecLayoutDataVOS, docType,
                        docWithSiteAndPage, tableOutputType);
                result.setDocContent(StringUtils.isEmpty(markdownStr) ? "" : markdownStr);
            }
        }
    }


    /**
     * 后处理-核销文档。
     */
    private static CtieResultVO doAfterReq(CtieResultVO resultVO, long taskId) throws Exception {
        // uploadImages edits the image objects inside this list in place; setting the list back
        // keeps the VO consistent.
        List<DocTotalRecLayoutDataVO> layoutData = resultVO.getLayoutData();
        // 图片上传
        uploadImages(layoutData, taskId);
        resultVO.setLayoutData(layoutData);
        // 获取是否调度成功
        if ("success".equalsIgnoreCase(resultVO.getStatus())) {
            logger.info("核销许可：taskId:{}", taskId);
            LicenseUtils.ensureCallNumToAlgoAsync(true, String.valueOf(taskId),
                    SourceTypeEnum.COMPLEX_DOC_EXTRACT);
            logger.info("核销完毕。。。taskId:{}", taskId);
        }
        return resultVO;
    }


    /**
     * 图片转换为永久链接
     */
    private static void uploadImages(List<DocTotalRecLayoutDataVO> layoutData, long taskId) throws Exception {
        // Only FIGURE layouts with images are rewritten, and images with an empty name are
        // skipped. Every image in one layout shares a file name made of the task id, the layout
        // index and the last five digits of the current millisecond time, e.g. task 123, layout 4,
        // time ending 56789 gives "123456789".
        if (layoutData != null && !layoutData.isEmpty()) {
            for (DocTotalRecLayoutDataVO layoutDatum : layoutData) {
                List<HtmlImage> images = layoutDatum.getImages();
                int layoutIdx = layoutDatum.getLayoutIdx();
                String layoutType = layoutDatum.getLayoutType();
                String millStr = String.valueOf(System.currentTimeMillis());
                String millSubStr = millStr.substring(millStr.length() - 5);
                String fileName = String.format("%d%d%s", taskId, layoutIdx, millSubStr);
                logger.info("名称:{}", fileName);
                //数据需要替换图片中文件
                if (OcrLayoutTypeEnum.FIGURE.getType().equals(layoutType) && images != null && !images.isEmpty()) {
                    for (HtmlImage image : images) {
                        String imageName = image.getImageName();
                        if (StringUtils.isNotEmpty(imageName)) {
                            String cosmicImageUrl = CommonUtil.getPermanentUrlByImagePath(imageName, "jpg", fileName
                                    , "cvp_ctie_history");
                            image.setImageName(cosmicImageUrl);
                        }
                    }
                }
            }
        }
    }

    /**
     * 请求算法调度服务，拉取算法结果
     */
    private static List<CtieResultVO> doReqAlgoResult(List<Long> taskIds) throws Exception {
        // Posts task ids, source type "cvp", tenant code and tenant name as UTF-8 JSON. A non-zero
        // errorCode in the response raises KDBizException 402001, which doQuery's catch logs
        // before the next poll.
        RequestContext requestContext = RequestContext.get();
        String tenantCode = requestContext.getTenantCode();
        String tenantName = requestContext.getTenantInfo().getName();
        // 传递算法调度的参数
        String sourceType = "cvp";
        CtieRequestVO ctieRequestVO = new CtieRequestVO();
        // Copy used only in the log lines; the request carries the original list.
        List<Long> taskIdLists = new ArrayList<Long>(taskIds);
        ctieRequestVO.setTaskIds(taskIds);
        ctieRequestVO.setSourceType(sourceType);
        ctieRequestVO.setTenantCode(tenantCode);
        ctieRequestVO.setTenantName(tenantName);
        StringEntity paramStr = new StringEntity(JSON.toJSONString(ctieRequestVO), ContentType.APPLICATION_JSON);
        paramStr.setContentEncoding("UTF-8");
        logger.info("请求任务{}，{},开始", JSON.toJSONString(taskIdLists), "/vrsp/complexTie/queryComplexExtractResult");
        String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/complexTie/queryComplexExtractResult",
                paramStr);
        logger.info("请求任务{}，{},结束", JSON.toJSONString(taskIdLists), "/vrsp/complexTie/queryComplexExtractResult");
        CtieResponse response = JSON.parseObject(resultQuery, CtieResponse.class);
        int errorCode = response.getErrorCode();
        if (errorCode != 0) {
            throw new KDBizException(new ErrorCode("402001", ResManager.loadKDString("查询失败，任务返回异常",
                    "OcrServiceImpl_202", "ai-cvp-mservice")), new Object[0]);
        }
        return response.getData();
    }

}
