/*
 * Sends the result of a finished information-extraction task to the business service named in its
 * callback settings. An instance is built with the primary key of a cvp_ie_history record and is
 * meant to run on its own thread. run loads that record only if extraction has ended and no
 * callback result is stored yet, fetches the extraction result, calls CommonUtil.recallService and
 * stores the outcome in callresult. Test records and records without callback settings are skipped
 * without writing anything.
 */
package kd.ai.cvp.task;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.ai.cvp.entity.CallBackVO;
import kd.ai.cvp.task.mserviceQuery.TieMserviceQuery;
import kd.ai.cvp.task.tie.IeCommonUtil;
import kd.ai.cvp.utils.CommonUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 回调任务线程
 */
public class TieCallBackTask implements Runnable {
    private Log logger = LogFactory.getLog(TieCallBackTask.class);

    /**
     * Primary key of the cvp_ie_history record to call back for; a null value only logs an error
     * in run.
     */
    Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public TieCallBackTask(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public void run() {
        if (pkId != null) {
            //请求状态
            List<Object> list = new ArrayList<>();
            // Only tasks in one of these three end states can be loaded; for a task that is still
            // extracting, no record is found and the run logs an error.
            list.add("success");//成功
            list.add("cancel");//取消
            list.add("error");//错误
            QFilter qFilter = new QFilter("id", "=", pkId);
            QFilter statusFilter = new QFilter("extractstatus", "in", list);
            // An empty callresult marks a task that has not been called back yet; once a result is
            // saved, a later run for the same key finds no record and does not call again.
            QFilter callFilter = new QFilter("callresult", "=", "");
            DynamicObject ieTaskObj = BusinessDataServiceHelper.loadSingle("cvp_ie_history", "id,istest,taskid,callback,callresult", new QFilter[]{qFilter, statusFilter, callFilter});
            if (ieTaskObj != null) {
                String callbackStr = ieTaskObj.getString("callback");
                boolean istest = ieTaskObj.getBoolean("istest");
                String taskId = ieTaskObj.getString("taskid");
                logger.info("回调信息：taskId:{},isTest:{},callbackStr:{}", taskId, istest, callbackStr);
                // Test records, and records with an empty callback string, stop here silently and
                // leave callresult empty.
                if (!istest) {
                    if (StringUtils.isNotEmpty(callbackStr)) {
                        //查询信息提取结果
                        String ieResultStr = IeCommonUtil.queryTask(new TieMserviceQuery(), taskId);
                        // An empty extraction result also stops the run without recording
                        // anything, so a later run for the same key can try again.
                        if (StringUtils.isNotEmpty(ieResultStr)) {
                            //解析回调配置
                            CallBackVO callBackVO = JSON.parseObject(callbackStr, CallBackVO.class);
                            if (callBackVO != null) {
                                String bizCloudId = callBackVO.getBizCloudId();
                                String bizAppId = callBackVO.getBizAppId();

                                String bizCallBackService = callBackVO.getBizCallBackService();
                                String bizCallBackMethod = callBackVO.getBizCallBackMethod();

                                // All four target fields must be present; otherwise nothing is
                                // called or saved.
                                if (StringUtils.isNotEmpty(bizCloudId) && StringUtils.isNotEmpty(bizAppId) && StringUtils.isNotEmpty(bizCallBackService) && StringUtils.isNotEmpty(bizCallBackMethod)) {
                                    //调用业务云回调处理接口
                                    boolean recallResult = CommonUtil.recallService(callBackVO, ieResultStr);
                                    //更新识别记录 回调结果
                                    ieTaskObj.set("callresult", String.valueOf(recallResult));
                                    // The boolean from recallService is stored as the text true or
                                    // false, which also makes callresult non-empty for the filter
                                    // above.
                                    SaveServiceHelper.update(new DynamicObject[]{ieTaskObj});
                                }
                            }
                        }
                    }
                }
            } else {
                logger.error("任务PKID:{}不存在或为完成，终止回调", pkId);
            }
        } else {
            logger.error("信息提取任务回调异常，任务数据不存在。");
        }
    }
}
