/*
 * Polls a remote extraction service for the current tenant's document-extraction tasks in
 * cvp_ie_history that are still in the running or llm_suc state, and writes the results back to
 * those records. syncPullTieResult hands the work to a thread pool, where queryTieResult takes a
 * per-tenant distributed lock and pullTieResultV2 repeats a load, split-into-batches-of-ten and
 * query round every five seconds. For each batch, updateTask first starts a large-model task for
 * eligible records from the returned layout text. It then saves progress for running results and
 * finishes the completed ones by storing images and the encrypted result, settling the licensed
 * call count and calling back. The large-model step can rewrite a result's status to error in
 * memory, so it must run before the results are split by status.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.cvp.common.Enum.IeExtractTypeEnum;
import kd.ai.cvp.common.Enum.OcrLayoutTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.ie.ComplexPageInfo;
import kd.ai.cvp.entity.ie.DocTotalRecLayoutDataVO;
import kd.ai.cvp.entity.ie.GeneralIEResult;
import kd.ai.cvp.entity.ie.LayoutLocation;
import kd.ai.cvp.entity.ie.PicAndPdfTextLineVO;
import kd.ai.cvp.entity.ie.TieBatchQueryParam;
import kd.ai.cvp.entity.ie.TieExtractData;
import kd.ai.cvp.entity.ie.TieExtractResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;
import kd.ai.cvp.utils.CommonUtil;
import kd.ai.cvp.utils.LicenseUtils;
import kd.ai.cvp.utils.OcrHttpClientUtils;
import kd.ai.cvp.utils.TdaUtils;
import kd.ai.cvp.utils.ThreadUtils;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 轮询接口，分页拉取结果，入库
 */
public class TiePullResultService {

    private static final Log logger = LogFactory.getLog(TiePullResultService.class);

    /**
     * Wait passed to DLock.tryLock; if another holder keeps the lock past it, this trigger logs
     * and returns without polling.
     */
    private static final long LOCKWAITTIME = 10000L;
    /**
     * Maximum number of task ids sent in one remote query; for example, 23 open tasks go out as
     * batches of 10, 10 and 3.
     */
    private static final int TASKSIZE= 10;

    /**
     * Every member is static, so construction is refused by throwing.
     */
    private TiePullResultService(){
        throw new KDBizException("tool class should not be init by new class");
    }
    /**
     * Returns at once; the RequestContext is passed to the pool together with the task, and the
     * worker reads the tenant code and tenant name from it.
     */
    public static void syncPullTieResult(RequestContext rc){
        ThreadPool threadPool = ThreadUtils.get();
        threadPool.execute(() ->{
            queryTieResult(rc);
        },rc);
    }

    private static void queryTieResult(RequestContext rc) {
        // The tenant code is the suffix of the lock key, so rounds for different tenants do not
        // block each other, while two triggers for one tenant share a single key.
        String tenantCode = rc.getTenantCode();
        //固定加锁,轮询执行结果查询
        String lockKey ="cvp_".concat("updateTieTask").concat("_").concat(tenantCode);

        // try-with-resources closes the lock when polling ends, whether or not tryLock succeeded.
        try(DLock lock = DLock.create(lockKey ,String.format("锁:%s,信息提取结果查询锁",lockKey))){
            lock.fastMode();
            if (lock.tryLock(LOCKWAITTIME)) {
                pullTieResultV2(rc);
            }else{
                logger.info("未获取到锁，任务正在执行中。。。锁为:{}",lockKey);
            }
        }
    }

    private static void pullTieResultV2(RequestContext rc ){
        logger.info("触发信息提取查询。。。");
        // The loop keeps going while tasks exist and always makes at least three rounds, sleeping
        // five seconds after each. With no tasks, it runs three rounds and stops. If tasks exist
        // in round 1 but not in round 2, round 3 still runs because times is 2.
        int times=0;
        boolean hasTask = false;
        try {
            do {
                //循环执行逻辑
                hasTask = existTask();
                if(hasTask){
                    doPullTieResult(rc);
                }else{
                    logger.info("tie-批量更新，本次无执行任务。");
                }
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    logger.error(String.format("视觉识别服务-文档信息提取-定时任务获取批处理任务异常，待下次更新: %s", e.getMessage()), e);
                    // The interrupt flag is restored and the loop ends at once, so an interrupted
                    // pool thread stops polling.
                    Thread.currentThread().interrupt();
                    break;
                }
                times = times +1;
            }while (hasTask || times<3);
        }catch (Exception e){
            logger.error(String.format("视觉识别服务-文档信息提取-文档信息提取批量查询任务异常，待下次触发更新: %s", e.getMessage()), e);
        }
    }

    /**
     * Exceptions are logged and swallowed here, so one failed round does not end the polling loop.
     */
    private static void doPullTieResult(RequestContext rc ) {
        try {
            DynamicObject[] tieTaskArr = queryRunningTask();
            if(tieTaskArr != null && tieTaskArr.length >0){
                batchHandlerTieTask(tieTaskArr,rc);
            }
        } catch (KDBizException kde) {
            logger.error(String.format("视觉识别服务-文档信息业务提取,批查询任务 异常，待下次更新: %s", kde.getMessage()), kde);
        }catch (Exception e){
            logger.error(String.format("视觉识别服务-文档信息提取,批查询任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    /**
     * Batches run one after another on this thread. Because doQueryAndUpdate catches its own
     * exceptions, a failing batch does not stop the batches after it.
     */
    private static void batchHandlerTieTask(DynamicObject[] tieTaskArr,RequestContext rc) {
        // 分页处理，
        List<DynamicObject[]> list = splitTaskArr(tieTaskArr,TASKSIZE);
        if(list == null || list.isEmpty()){
            logger.info("视觉识别服务-文档信息提取 -未获取到需要批量处理的信息提取任务。");
            return;
        }
        list.forEach(taskObjArr -> {
            doQueryAndUpdate(taskObjArr,rc);
        });
    }

    private static void doQueryAndUpdate(DynamicObject[] taskObjArr,RequestContext rc) {
        if(taskObjArr == null ||taskObjArr.length<1){
            logger.info("没有需要处理的信息提取任务。。。");
            return;
        }
        try {
            // Records with an empty taskid are left out of the request. A non-numeric taskid makes
            // Long.parseLong throw, and the catch below then skips the whole batch for this round.
            List<Long> taskIds = Arrays.stream(taskObjArr)
                    .filter(taskObj-> !StringUtils.isEmpty(taskObj.getString("taskid")))
                    .map(taskObj -> Long.parseLong(String.valueOf(taskObj.getString("taskid")))).collect(Collectors.toList());
            logger.info("taskIds:{}", JSON.toJSONString(taskIds));
            // The request body carries the tenant code, tenant name and numeric task ids,
            // serialized to JSON with UTF-8 encoding.
            TieBatchQueryParam tieBatchQueryParam = new TieBatchQueryParam(rc.getTenantCode(), rc.getTenantInfo().getName(), taskIds);
            StringEntity paramStr = new StringEntity(JSON.toJSONString(tieBatchQueryParam), ContentType.APPLICATION_JSON);
            paramStr.setContentEncoding( "UTF-8");
            String resultQuery = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/tie/queryTieDataByTaskIds", paramStr);
            TieExtractResult extractResult = JSON.parseObject(resultQuery, TieExtractResult.class);
            // Only errorCode 0 leads to updates; any other code leaves the records unchanged, so
            // they are picked up again next round. A null parse result throws and is caught below.
            if(0 == extractResult.getErrorCode()){
                // 更新结果数据
                updateTask(extractResult.getData(),taskObjArr);
            }
        } catch (Exception e) {
            logger.error(String.format("视觉识别服务-文档信息提取,批处理任务 异常，待下次更新: %s", e.getMessage()), e);
        }
    }

    /**
     * Records are matched to results by the string taskid. An empty result list or an empty
     * mapping ends the batch without writing anything.
     */
    private static void updateTask(List<TieExtractData> data, DynamicObject[] taskObjArr) {
        if(data == null || data.isEmpty()){
            logger.info("tie 视觉识别服务-文档信息提取 批处理任务 没有需要更新的数据。。");
            return;
        }
        Map<String, DynamicObject> taskObjRef = buildTaskRef(taskObjArr);
        if(taskObjRef.isEmpty()){
            logger.error("历史任务映射关系异常，请检查。");
            return;
        }
        //判断是否需要创建大模型任务
        prepare2CreateLLMTask(data,taskObjRef);
        // 任务状态： running、error、cancel、success
        List<TieExtractData> runningTaskList = data.stream().filter(tieExtractData ->
            "running".equalsIgnoreCase( tieExtractData.getStatus())
        ).collect(Collectors.toList());
        // The split happens after prepare2CreateLLMTask because that step may have set a result's
        // status to error, which moves it into this list. Any status other than running, compared
        // case-insensitively, lands here, including unexpected values.
        List<TieExtractData> completeTaskList = data.stream().filter(tieExtractData ->
                !"running".equalsIgnoreCase(tieExtractData.getStatus())
        ).collect(Collectors.toList());
        updateData4RunningTask(runningTaskList,taskObjRef);
        updateData4CompleteTask(completeTaskList,taskObjRef);
    }

    /**
     * 更新完成任务
     * @param completeTaskList 完成任务列表
     * @param taskObjRef 历史任务缓存数据
     */
    private static void updateData4CompleteTask(List<TieExtractData> completeTaskList, Map<String, DynamicObject> taskObjRef) {
        // Each result is handled in its own try block, so an exception on one task does not stop
        // the others.
        if(completeTaskList.isEmpty()){
            return;
        }
        for (TieExtractData cTask:completeTaskList) {
            String taskId = cTask.getTaskId();
            DynamicObject taskObj = taskObjRef.get(taskId);
            try{
                String status = cTask.getStatus();
                boolean flag = false;
                // Matching here is case-sensitive, so only the exact lowercase values reach the
                // success and failure branches; any other value reaches default and throws into
                // the catch below.
                switch (status){
                    case "success":
                        flag = true;
                        // When doSuccessUpdate reports that the result was not saved, continue
                        // skips licensing and callback, and the record stays open to be retried
                        // next round.
                        if (!doSuccessUpdate(taskObj,cTask)) {
                            //结果未保存，等待下次更新处理，不结算也不回调
                            continue;
                        }
                        break;
                    case "error":
                    case "cancel":
                        doFailUpdate(taskObj,cTask);
                        break;
                    default:
                        String msg = ResManager.loadKDString("视觉识别服务-文档信息提取，状态异常，请联系管理员处理。",  "TiePullResultService_010", "ai-cvp-common");
                        logger.error(msg);
                        throw new KDBizException(msg);
                }
                // Test records skip call-count settlement and callback on every path.
                if(!taskObj.getBoolean("istest")){
                    // 根据最后结果进行授权计算
                    if(!flag){
                        //调用算法失败，返还主动调用次数
                        LicenseUtils.ensureCallNumToAlgoAsync(false, taskId,SourceTypeEnum.INFOEXTRACT) ;
                        // Error and cancel results return the call count through
                        // ensureCallNumToAlgoAsync(false, …) and then fire the callback.
                        CommonUtil.doCallBack(taskObj);
                        continue;
                    }
                    // 成功的，需要区分是通用抽取还是大模型抽取
                    if(IeExtractTypeEnum.COMMON_EXTRACT.getExtractType()==Integer.parseInt(taskObj.getString("tieType"))){
                        // Only the common extraction type is settled and called back here; the
                        // large-model types are settled in updateToDb once the stored status is
                        // llm_suc.
                        LicenseUtils.ensureCallNumToAlgoAsync(true, taskId,SourceTypeEnum.INFOEXTRACT) ;
                        CommonUtil.doCallBack(taskObj);
                    }

                }
            }catch(Exception e){
                logger.error("文档信息提取异常，请联系管理员处理。",e);
                // Any exception, including one from the switch default or from parsing tieType, is
                // treated as a failure for licensing on non-test records.
                if(!taskObj.getBoolean("istest")){
                    LicenseUtils.ensureCallNumToAlgoAsync(false, taskId,SourceTypeEnum.INFOEXTRACT) ;
                }
            }
        }
    }

    /**
     * 更新运行中的任务
     * @param runningTaskList 运行中的任务列表
     * @param taskObjRef 历史任务缓存数据
     */
    private static void updateData4RunningTask(List<TieExtractData> runningTaskList, Map<String, DynamicObject> taskObjRef) {
        // Returns early so that no empty update is issued when nothing is running.
        if(runningTaskList.isEmpty()){
            return;
        }
        List<DynamicObject> runningList = new ArrayList<>(16);
        runningTaskList.forEach(rTask->{
            // 防止数据在缓存中
            String taskId = rTask.getTaskId();
            // The cache is refreshed for this taskid before the row's status is read from storage
            // just below.
            TdaUtils.refreshCache(taskId);
            taskId = rTask.getTaskId();
            QFilter qFilter = new QFilter("taskid","=",taskId);
            DynamicObject task = BusinessDataServiceHelper.loadSingle("cvp_ie_history","id,extractstatus",new QFilter[]{qFilter});
            // A missing row or one already in a final state is skipped, so a task finished through
            // another path is not overwritten with stale progress.
            if(task == null || Arrays.asList("error","cancel","success").contains(task.getString("extractstatus"))){
                //跳过任务
            }else{
                DynamicObject targetObj = taskObjRef.get(taskId);
                // Progress text and the withctieresult flag from the remote result are copied onto
                // the in-memory record. Earlier changes made by saveAndCreateLLMTask are saved
                // with it.
                targetObj.set("progressinfo", rTask.getProgress());
                logger.info("withCTIEResult:{}",rTask.getWithCTIEResult());
                targetObj.set("withctieresult", rTask.getWithCTIEResult());
                runningList.add(targetObj);
                logger.info(String.format("视觉识别服务-信息提取,定时任务批处理,未完成任务总数：%s ,任务: %s,执行进度：%s",runningTaskList.size(),taskId,rTask.getProgress()));
            }
        });
        // 没结束的任务，更新任务进度
        SaveServiceHelper.update(runningList.toArray(new DynamicObject[0]));
    }

    /**
     * 识别运行任务，创建对应的大模型任务
     */
    private static void prepare2CreateLLMTask(List<TieExtractData> data, Map<String, DynamicObject> taskObjRef) {
        // Each result is checked separately, and failures here only change that result's in-memory
        // status.
        data.forEach(tieExtractData -> {
            try{
                String status = tieExtractData.getStatus();
                String taskId = tieExtractData.getTaskId();
                // Skips results with no matching record and results whose status is a substring of
                // "error,cancel", which includes "error", "cancel" and an empty string. It also
                // skips records whose tieType is empty or not a substring of "1,2,3": "2" passes,
                // "4" does not.
                DynamicObject targetObj = taskObjRef.get(taskId);
                // 大模型提取
                if(targetObj == null || "error,cancel".contains(status) || !(StringUtils.isNotEmpty(targetObj.getString("tieType")) &&
                        "1,2,3".contains(targetObj.getString("tieType")))){
                    logger.info("通用信息提取任务，任务id:{}", tieExtractData.getTaskId());
                    return;
                }
                List<DocTotalRecLayoutDataVO> layoutData = tieExtractData.getLayoutData();
                List<ComplexPageInfo> pageInfo = tieExtractData.getPageInfo();
                // llmtaskid is reloaded from storage rather than taken from the batch copy, so a
                // record already sent in an earlier round is not sent again.
                DynamicObject lastIeHistory = BusinessDataServiceHelper.loadSingle(targetObj.getPkValue(), "cvp_ie_history", "llmtaskid");
                //第一次向大模型发送数据
                if(!(layoutData ==null ||layoutData.isEmpty() || pageInfo == null || pageInfo.isEmpty()) && StringUtils.isEmpty(lastIeHistory.getString("llmtaskid"))){
                    logger.info("发起大模型提取任务调用，任务id:{}",taskId);
                    saveAndCreateLLMTask(tieExtractData,targetObj);
                }
            } catch (KDBizException kde) {
                // Converting the failure into an error status sends this result down the
                // complete-task path, where doFailUpdate stores the message and the call count is
                // returned.
                logger.error("发起大模型提取异常，任务id:{}", tieExtractData.getTaskId(), kde);
                // 大模型任务失败，直接标记任务为失败状态
                updateDataForError(kde, tieExtractData);
            }catch (Exception e) {
                logger.error("发起大模型提取任务异常,任务id:{}", tieExtractData.getTaskId(), e);
                // 大模型任务失败，直接标记任务为失败状态
                updateDataForUnknownError(e, tieExtractData);
            }
        });
    }

    /**
     * Falls back to a localized message when the exception has none. The text becomes the progress
     * shown to the user, which doFailUpdate cuts to 200 characters.
     */
    private static void updateDataForUnknownError(Exception e, TieExtractData tieExtractData) {
        String message = e.getMessage();
        if(StringUtils.isEmpty(message)){
            message = ResManager.loadKDString("创建大模型任务异常，请联系管理员检查。",  "TiePullResultService_303", "ai-cvp-common");
        }
        tieExtractData.setStatus("error");
        tieExtractData.setProgress(message);
    }

    /**
     * Only codes 403003 and aicc.100003 turn the result into an error. Any other code, or no code,
     * leaves the status as received, so the task is tried again next round.
     */
    private static void updateDataForError(KDBizException e, TieExtractData tieExtractData) {
        ErrorCode errorCode = e.getErrorCode();
        if (errorCode != null) {
            String code = errorCode.getCode();
            String message = errorCode.getMessage();
            // 403003 is the code saveAndCreateLLMTask throws when the layout text comes out empty;
            // an empty message falls back to a localized text.
            if (code.equals("403003")) {
                tieExtractData.setStatus("error");
                tieExtractData.setProgress(StringUtils.isEmpty(message) ?  ResManager.loadKDString("复杂文档提取结果不正确，请联系管理员查看。",  "TiePullResultService_300", "ai-cvp-common") : message);
            } else if (code.equals("aicc.100003")) {
                tieExtractData.setStatus("error");
                tieExtractData.setProgress(message);
            }
        }
    }

    private static void saveAndCreateLLMTask(TieExtractData tieExtractData, DynamicObject targetObj) {
        Map<String, String> varParams = new HashMap<>(10);
        String billDoc = targetObj.getString("billdoc");
        boolean isWord = false;
        if(StringUtils.isNotEmpty(billDoc)){
            // The suffix is the text after the last dot, or the whole name when there is no dot.
            // For example, "report.DOCX" gives "docx", which matches the Word list.
            String suffix = billDoc.substring(billDoc.lastIndexOf(".")+1);
            if("doc,docx,wps".contains(suffix.toLowerCase())){
                isWord = true;
            }
        }
        List<DocTotalRecLayoutDataVO> layoutData = tieExtractData.getLayoutData();
        // Word files are joined as plain text; other files go through layout-aware reconstruction,
        // which can return null.
        String input = getComplexInput(layoutData,isWord);
        // This 403003 is caught in prepare2CreateLLMTask and marks the result as error.
        if(StringUtils.isEmpty(input)){
            throw new KDBizException(new ErrorCode("403003", ResManager.loadKDString("复杂文档提取结果解析异常，请联系管理员检查。",  "TiePullResultService_301", "ai-cvp-common")));
        }
        varParams.put("docWord",input);
        // 1、取MouldPlanObj对应的模型名称 + 大模型字段值
        DynamicObject iemould = targetObj.getDynamicObject("iemould");
        Object pkValue = iemould.getPkValue();
        // Loads the extraction plan linked to the record with its large-model field entries; its
        // description and the field parameter built from it become prompt variables.
        DynamicObject planObj = BusinessDataServiceHelper.loadSingle(pkValue,"cvp_ie_mouldplan","id,number,docdescrip,llmentryentity,llmentryentity.llmtabnum"
                +",llmentryentity.llmextractnum,llmentryentity.llmtabname,llmentryentity.llmextractfield,llmentryentity.llmfieldtype"
                +",llmentryentity.llmexdescription,llmentryentity.llmoutput");
        String docdescrip = planObj.getString("docdescrip");
        varParams.put("docDescription",docdescrip);
        // 3、构建output_scheme json格式数据
        varParams.put("fieldParam",CommonUtil.getFieldParam(planObj));
        // The returned id is stored both on the new history row and on the task record, which
        // links the two.
        String taskId = CommonUtil.createLLMTask(varParams);
        //发起调用，入库
        DynamicObject ieLLMhistoryObj = BusinessDataServiceHelper.newDynamicObject("cvp_ie_llm_history");
        ieLLMhistoryObj.set("layoutdata_tag", JSON.toJSONString(layoutData));
        ieLLMhistoryObj.set("pageinfo_tag",JSON.toJSONString(tieExtractData.getPageInfo()));
        ieLLMhistoryObj.set("ieplan", targetObj.getDynamicObject("iemould").getPkValue());
        ieLLMhistoryObj.set("llmtaskid",taskId);
        // 关联ie_history主单id
        ieLLMhistoryObj.set("iehistory",targetObj.getPkValue());
        // 初次执行信息提取插入数据
        ieLLMhistoryObj.set("id", DB.genLongId("cvp_ie_llm_history"));
        // The bill number comes from the coding rule for the entity type, evaluated against the
        // object already filled in above.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(ieLLMhistoryObj.getDataEntityType().getName(), ieLLMhistoryObj, null);
        ieLLMhistoryObj.set("billno",CodeRuleServiceHelper.getNumber(codeRule, ieLLMhistoryObj));
        ieLLMhistoryObj.set("createtime",new Date());
        ieLLMhistoryObj.set("modifytime",ieLLMhistoryObj.getDate("createtime"));
        ieLLMhistoryObj.set("extractstatus","running");
        ieLLMhistoryObj.set("firstextract",true);
        // Only the new large-model history row is saved here. The three fields set below on
        // targetObj are kept only when that same object is later saved by the running or completed
        // path in updateTask.
        SaveServiceHelper.save(new DynamicObject[]{ieLLMhistoryObj});
        targetObj.set("llmtaskid", taskId);
        targetObj.set("withctieresult", false);
        targetObj.set("docstr_tag", input);
    }

    /**
     * The Word branch always returns a string, possibly empty. The other branch returns null for
     * empty layout data, which the caller rejects.
     */
    private static String getComplexInput(List<DocTotalRecLayoutDataVO> layoutData,boolean isWord) {
        String resultInput = "";
        if(isWord){
            resultInput = getInputWithNoSiteAndPage(layoutData);
        }else{
            resultInput = buildInput(layoutData);
        }
        return resultInput;
    }

    /**
     * Texts are joined with no separator in list order, and null or empty input gives an empty
     * string.
     */
    private static String getInputWithNoSiteAndPage(List<DocTotalRecLayoutDataVO> layoutData) {
        // 无需考虑跨页问题和上下左右顺序问题,同类型拼接即可。
        StringBuilder sb = new StringBuilder();
        if(layoutData == null || layoutData.isEmpty()){
            return sb.toString();
        }
        for(int i=0;i<layoutData.size();i++){
            DocTotalRecLayoutDataVO docTotalRecLayoutDataVO = layoutData.get(i);
            sb.append(docTotalRecLayoutDataVO.getText());
        }
        return sb.toString();
    }

    /**
     * Rebuilds reading order from block and text-line coordinates: newlines for page changes and
     * vertical steps, spaces for horizontal gaps, and Markdown for tables.
     */
    private static String buildInput(List<DocTotalRecLayoutDataVO> layoutData) {
        if(layoutData == null || layoutData.isEmpty()){
            return null;
        }
        // 0、(跨页 - 下一页的top更靠近最上面) + 分页 - 换行处理
        // 1、如果是table、需要构建Markdown表格，没有空格
        // 2、同一个text_line 且 top 相同，同一行空格分开，结尾换行；只是left更大，空格分开，不换行；
        // 3、下一段的top 大于 上一段的top，结尾换行
        int pageNum = 1;
        // lastTop and lastBot hold the left-top and left-bottom corners of the last text line
        // written. A freshly built Coordinate marks the reset state, and the checks below treat a
        // y of 0 as that state.
        GeneralIEResult.Coordinate lastTop = new GeneralIEResult.Coordinate();
        GeneralIEResult.Coordinate lastBot = new GeneralIEResult.Coordinate();
        StringBuilder sb = new StringBuilder();
        boolean isBegin = true;
        for (DocTotalRecLayoutDataVO layout:layoutData){
            String layoutType = layout.getLayoutType();
            String text = layout.getText();
            List<PicAndPdfTextLineVO> textLines = layout.getTextLines();
            LayoutLocation layoutLocation = layout.getLayoutLocation();
            GeneralIEResult.Coordinate left_top = layoutLocation.getLeft_top();
            GeneralIEResult.Coordinate right_top = layoutLocation.getRight_top();
            GeneralIEResult.Coordinate left_bottom = layoutLocation.getLeft_bottom();
            GeneralIEResult.Coordinate right_bottom = layoutLocation.getRight_bottom();
            int currentPageNum = layout.getPageNum();
            // 新的一页，新的一页会重置
            if(currentPageNum != pageNum ){
                // 坐标点都重置为初始值
                lastBot = new GeneralIEResult.Coordinate();
                // pageNum starts at 1, so blocks on page 1 add no leading newline; every change of
                // page number resets the position and starts a new line.
                lastTop = new GeneralIEResult.Coordinate();
                // page num 重置
                pageNum = currentPageNum;
                // 换行
                sb.append("\n");
            }
            //如果是table、需要构建Markdown表格，没有空格
            if(OcrLayoutTypeEnum.TABLE.getType().equals(layoutType)){
                // 重置换行
                lastBot = new GeneralIEResult.Coordinate();
                // Resetting after a table means the next text block meets the third newline
                // condition, so text never continues on the table's last line.
                lastTop = new GeneralIEResult.Coordinate();
                sb.append(CommonUtil.buildMarkDownTab(isBegin, layout));
            }else{
                // A new line starts in three cases: the previous line is known and this block's
                // top is at or below its bottom; this block has no vertical position; or this is
                // not the first block and the position was reset. For example, a previous bottom y
                // of 120 with a new top y of 130 breaks the line, while a new top y of 110
                // continues it.
                if( ((lastBot.getY() !=0 && lastTop.getY() !=0) && isNextLine(lastTop,lastBot,left_top,left_bottom)) || left_bottom.getY() ==0 && left_top.getY() ==0 || (!isBegin && lastBot.getY() ==0 && lastTop.getY() ==0 )){
                    // 1、这是下一段，且不是同一行， 结尾换行；
                    // 2、最新的newLine为空，换行
                    // 3、上一个包为换行，直接换行
                    lastBot = new GeneralIEResult.Coordinate();
                    lastTop = new GeneralIEResult.Coordinate();
                    sb.append("\n");
                }
                // Indent is one space per 30 units of horizontal gap from the last line's left
                // edge, using integer division. With lastBot.x at 100 and this block at 400, ten
                // spaces are added; a gap under 30 or a negative gap adds none.
                int spaceSize = (left_bottom.getX() - lastBot.getX())/30;
                if(spaceSize > 0){
                    sb.append(getSpaceStr(spaceSize));
                }
                // 遍历textLine
                if(textLines != null && !textLines.isEmpty()){
                    boolean isFirstTextLine = true;
                    GeneralIEResult.Coordinate textLineCurrentBot;
                    GeneralIEResult.Coordinate textLineCurrentTop;
                    for(PicAndPdfTextLineVO textLine:textLines){
                        textLineCurrentBot = textLine.getLocation().getLeft_bottom();
                        textLineCurrentTop = textLine.getLocation().getLeft_top();
                        // Within a block, the first text line never breaks here because the
                        // block-level check already ran. Later lines break when they start at or
                        // below the previous line's bottom.
                        if(!(lastTop.getY() ==0 || lastBot.getY() == 0) && !isFirstTextLine && isNextLine(lastTop,lastBot,textLineCurrentTop,textLineCurrentBot)){
                            // 不是同一行 - 换行
                            sb.append("\n");
                        }
                        sb.append(textLine.getWords());
                        lastTop = textLineCurrentTop;
                        lastBot = textLineCurrentBot;
                        isFirstTextLine = false;
                    }
                }else{
                    // A block without text lines contributes its whole text and leaves the tracked
                    // position unchanged.
                    sb.append(text);
                }
            }
            isBegin = false;
        }
        return sb.toString();
    }

    /**
     * 判断是否是下一行
     */
    private static boolean isNextLine(GeneralIEResult.Coordinate lastTop, GeneralIEResult.Coordinate lastBot, GeneralIEResult.Coordinate currentTop, GeneralIEResult.Coordinate currentBot) {
        // Only the current top y and the last bottom y are compared, and equality counts as a new
        // line: a top y of 120 after a bottom y of 120 breaks the line.
        return currentTop.getY() >= lastBot.getY();
    }

    private static String getSpaceStr(int spaceSize) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0 ;i<spaceSize;i++){
            sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * The progress message is cut to its first 200 characters. The status is stored as received
     * (error or cancel), and the whole result is kept encrypted.
     */
    private static void doFailUpdate(DynamicObject taskObj, TieExtractData cTask) {
        String progress = cTask.getProgress();
        if(StringUtils.isNotEmpty(progress)){
            progress = progress.length()>200?progress.substring(0,200):progress;
        }
        taskObj.set("progressinfo", progress);
        taskObj.set("extractstatus", cTask.getStatus());
        //最终结束日志时间
        taskObj.set("billenddate", cTask.getEndDate());
        taskObj.set("billieresult",CommonUtil.encryptString(JSON.toJSONString(cTask)));
        //业务数据更新
        SaveServiceHelper.update(taskObj);
    }

    /**
     * Returns false, leaving the record open for the next round, if the image upload or the
     * transactional save fails. The progress alert is written before either step, and temporary
     * files are deleted after the upload succeeds, whatever the save outcome.
     */
    private static boolean doSuccessUpdate(DynamicObject taskObj, TieExtractData cTask) {
        String taskId = cTask.getTaskId();
        List<ConversionAlgoInfo> tieImages = cTask.getTieImages();

        // 提取完成，更新提示信息
        updateDBAlert(taskObj);
        List<String> filePathList;
        // 4、处理算法调用异常 + 本地文件释放异常
        try{
            logger.info("isTest:{}",taskObj.getBoolean("isTest"));
            filePathList = CommonUtil.batchUploadImagesNew(tieImages,taskId,false);
        } catch (Exception e){
            logger.error("批量处理文件失败，稍后重试",e);
            return false;
        }
        boolean saved = true;
        //5、遍历保存图片，写回账单状态
        try (TXHandle h = TX.requiresNew()){
            // The save runs in a new transaction. The inner catch marks it for rollback and
            // rethrows, so the images and the record update are undone together and the outer
            // catch turns the failure into a false result.
            try {
                CommonUtil.batchSaveImages(tieImages,taskId,"");
                updateToDb(taskObj,cTask);
            } catch (Exception e){
                h.markRollback();
                //抛出终止后续执行
                throw e;
            }
        }catch (Exception e) {
            logger.error("文档信息提取任务状态更新失败，等待下次更新处理。",e);
            saved = false;
        }
        //6. 释放文件，不影响更新，单独捕获
        try {
            // Cleanup failures are only logged and do not change the returned result.
            CommonUtil.deleteZipAndTempFile(filePathList);
        }catch (Exception e){
            logger.error("清理算法调度临时文件和压缩文件异常,任务id:{}", taskId,e);
        }
        return saved;
    }

    /**
     * Reads the current status from storage and changes the progress text only when the row exists
     * and is still open; a final status leaves it untouched.
     */
    private static void updateDBAlert(DynamicObject taskObj) {
        ORM orm = ORM.create();
        QFilter qFilter = new QFilter("id","=",taskObj.getPkValue());
        QFilter notFaildFilter = new QFilter("extractstatus","!=", "error");
        DynamicObject task = orm.queryOne("cvp_ie_history", "id,extractstatus", new QFilter[]{qFilter, notFaildFilter});
        if(task == null || Arrays.asList("error","cancel","success").contains(task.getString("extractstatus"))){
            //跳过任务
        }else{
            //大模型和通用抽取tieType为 1 2 3  ，提示词进行更改
            if("1,2,3".contains(taskObj.getString("tieType"))){
                logger.info("大模型提取，更新结果提示词...提取状态：{}",task.getString("extractstatus"));
                taskObj.set("progressinfo",ResManager.loadKDString("文档内容提取已完成\n\n正在进行大模型提取，请稍候...",  "TiePullResultService_001", "ai-cvp-common"));
            }else{
                taskObj.set("progressinfo",ResManager.loadKDString("信息提取完成，正在同步结果中，请稍候。",  "TiePullResultService_002", "ai-cvp-common"));
            }
            SaveServiceHelper.update(taskObj);
        }
    }

    /**
     * For the large-model types, the outcome depends on the stored status. If it is already
     * llm_suc, the record becomes success and is settled and called back here; otherwise it
     * becomes extract_suc to wait for the large-model side. Other types copy the remote status
     * directly.
     */
    private static void updateToDb(DynamicObject taskObj, TieExtractData cTask) {
        // 算法返回结果入库
        Date endDate = cTask.getEndDate();
        Object taskId = taskObj.getPkValue();
        taskObj.set("billieresult",CommonUtil.encryptString(JSON.toJSONString(cTask)));
        //最终结束日志时间
        taskObj.set("billenddate",endDate);
        // The three extract types are turned into strings so they can be compared with the
        // record's tieType text.
        List<String> supportList = Stream.of(IeExtractTypeEnum.LLM_EXTRACT.getExtractType() + "",
                IeExtractTypeEnum.COMMON_AND_LLM_EXTRACT.getExtractType() + "",
                IeExtractTypeEnum.COMMON_TABLE_EXTRACT.getExtractType() + "").collect(Collectors.toList());
        if(supportList.contains(taskObj.getString("tieType"))) {
            // When this reload finds the row missing or final, nothing is saved, and the result
            // fields set above stay only in memory.
            DynamicObject task = BusinessDataServiceHelper.loadSingle(taskId, "cvp_ie_history", "id,extractstatus");
            if(task == null || Arrays.asList("error","cancel","success").contains(task.getString("extractstatus"))){
                //跳过任务
            }else {
                boolean llmResult = "llm_suc".equals(task.getString("extractstatus"));
                if(llmResult){
                    taskObj.set("extractstatus","success");
                    taskObj.set("progressinfo", ResManager.loadKDString("提取完成",  "TiePullResultService_304", "ai-cvp-common"));
                    SaveServiceHelper.update(taskObj);
                    if(!taskObj.getBoolean("istest")){
                        LicenseUtils.ensureCallNumToAlgoAsync(true, String.valueOf(taskId),SourceTypeEnum.INFOEXTRACT) ;
                        CommonUtil.doCallBack(taskObj);
                    }
                }else{
                    // extract_suc is not one of the statuses polled by queryRunningTask, so the
                    // record leaves this loop until its status becomes llm_suc again.
                    taskObj.set("extractstatus", "extract_suc");
                    SaveServiceHelper.update(taskObj);
                }
            }
        }else{
            String status = cTask.getStatus();
            taskObj.set("extractstatus",status);
            taskObj.set("progressinfo", ResManager.loadKDString("提取完成",  "TiePullResultService_304", "ai-cvp-common"));
            SaveServiceHelper.update(taskObj);
        }

    }

    /**
     * Keyed by the string taskid; if two records share a taskid, the later one in the array wins.
     */
    private static Map<String, DynamicObject> buildTaskRef(DynamicObject[] taskObjArr) {
        Map<String, DynamicObject> taskIdObjRef = new HashMap<>(10);
        if(taskObjArr == null || taskObjArr.length<1){
            return taskIdObjRef;
        }
        Arrays.stream(taskObjArr).forEach(taskObj -> {
            taskIdObjRef.put(taskObj.getString("taskid"), taskObj);
        });
        return taskIdObjRef;
    }

    /**
     * An array no longer than taskSize is returned as a single batch without copying.
     */
    private static List<DynamicObject[]> splitTaskArr(DynamicObject[] tieTaskArr ,int taskSize) {
        if(tieTaskArr == null || tieTaskArr.length<1){
            return Collections.emptyList();
        }
        List<DynamicObject[]> list = new ArrayList<>(16);
        if(tieTaskArr.length <= taskSize){
            list.add(tieTaskArr);
        }else{
            doSplit(list,tieTaskArr,taskSize);
        }
        return list;
    }

    /**
     * The batch count is rounded up. With 23 tasks and a size of 10, arrNum is 3 and the ranges
     * are [0,10), [10,20) and [20,23).
     */
    private static void doSplit(List<DynamicObject[]> list ,DynamicObject[] tieTaskArr ,int taskSize) {
        int size = tieTaskArr.length;
        int arrNum ;
        if(size % taskSize == 0){
            arrNum = size/taskSize;
        }else{
            arrNum = size/taskSize +1;
        }
        List<DynamicObject> totalList = new ArrayList<>(Arrays.asList(tieTaskArr));
        for(int i=0; i<arrNum; i++){
            List<DynamicObject> splitList = totalList.subList(i*taskSize, (i+1)*taskSize >= size ? size : (i+1)*taskSize);
            list.add(splitList.toArray(new DynamicObject[0]));
        }
    }

    private static DynamicObject[] queryRunningTask() {
        // 查询没有执行结束状态的任务
        QFilter statusFilter = new QFilter("extractstatus", "in", new String[]{"running", "llm_suc"});
        // Newest records come first, so the first batches hold the most recently created tasks.
        String orderBy = "billcreatedate desc";
        return BusinessDataServiceHelper.load("cvp_ie_history",
                "id,billenddate,billdoc,extractstatus,billdocpath,billieresult,progressinfo,taskid,iemould,llmtaskid,tietype,withctieresult,docstr_tag,istest,callback,callresult",
                new QFilter[]{statusFilter},
                orderBy);
    }

    private static boolean existTask(){
        // 查询没有执行结束状态的任务
        QFilter statusFilter = new QFilter("extractstatus", "in", new String[]{"running", "llm_suc"});
        // Uses the same status filter as queryRunningTask, so the loop keeps going exactly while
        // there are records that query would load.
        ORM orm = ORM.create();
        return orm.exists("cvp_ie_history",new QFilter[]{statusFilter});
    }
}
