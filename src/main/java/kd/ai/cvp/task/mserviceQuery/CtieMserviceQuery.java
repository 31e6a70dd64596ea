/*
 * Answers a complex-document-extraction result query by loading the history record with the given
 * task id and copying its stored columns into a CtieDBvo; it does not contact the extraction
 * service. A missing record throws KDBizException with the CTIE business error code.
 */
package kd.ai.cvp.task.mserviceQuery;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Map;

import kd.ai.cvp.common.IeCommon;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.ie.CtieDBvo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 复杂文档提取任务结果查询：返回任务记录中保存的结果
 */
public class CtieMserviceQuery implements OcrMserviceHandler {

    @Override
    public Object queryTaskResult(String taskId) {
        // Only the listed columns are selected, so a new column copied below must also be added to
        // this list.
        DynamicObject ctieObj = BusinessDataServiceHelper.loadSingle(IeCommon.ComplexDocExtract.FORMID_CTIE_HISTORY,
                "taskid,docname,docpath,pagecount,extracttable,extractimageindoc,tableoutputtype,docwithsiteandpage," +
                        "extractstatus,progressinfo,callback,callbackresult,layoutdata_tag,pageinfo_tag",
                new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (ctieObj == null) {
            throw new KDBizException(new ErrorCode(String.valueOf(OcrCommon.ResCode.CTIE_BIZ_ERROR),
                    ResManager.loadKDString("查询失败，不存在该记录。", "CtieMserviceQuery_001", "ai-cvp-common")));
        }
        CtieDBvo ctieDBvo = new CtieDBvo();
        ctieDBvo.setTaskId(ctieObj.getLong("taskid"));
        ctieDBvo.setDocName(ctieObj.getString("docname"));
        ctieDBvo.setDocPath(ctieObj.getString("docpath"));
        ctieDBvo.setPageCount(ctieObj.getInt("pagecount"));
        ctieDBvo.setExtractTable(ctieObj.getBoolean("extracttable"));
        ctieDBvo.setExtractImageInDoc(ctieObj.getBoolean("extractimageindoc"));
        ctieDBvo.setTableOutputType(ctieObj.getString("tableoutputtype"));
        ctieDBvo.setDocWithSiteAndPage(ctieObj.getBoolean("docwithsiteandpage"));
        ctieDBvo.setStatus(ctieObj.getString("extractstatus"));
        ctieDBvo.setProgressInfo(ctieObj.getString("progressinfo"));
        // The callback column holds a JSON object that is parsed into a string map only when it is
        // non-empty; an empty value leaves callbackInfo unset.
        String callback = ctieObj.getString("callback");
        if (StringUtils.isNotEmpty(callback)) {
            ctieDBvo.setCallbackInfo(JSON.parseObject(callback, new TypeReference<Map<String, String>>() {
            }));
        }
        ctieDBvo.setCallbackResult(ctieObj.getString("callbackresult"));
        // Layout and page-info columns are passed through as raw strings.
        ctieDBvo.setLayoutData(ctieObj.getString("layoutdata_tag"));
        ctieDBvo.setPageInfo(ctieObj.getString("pageinfo_tag"));
        return ctieDBvo;
    }

    @Override
    public String getHandlerName() {
        return "复杂文档提取";
    }
}
