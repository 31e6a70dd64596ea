/*
 * Form plugin for the information-extraction page. Custom-control events go straight to IeUtils.
 * When a picker opened under IeUtils.SHOW_F7_ACTIONID closes, the plugin reads the form id and a
 * pending result object from the page cache, under keys prefixed with the page id. It fills that
 * result from the chosen record and pushes it to the customtda control. On page release it cancels
 * any test task whose id is cached for this page.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.entity.TieShowF7ResultVO;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IPageCache;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 文档信息提取界面 cvp_ie_info：自定义控件事件交由 IeUtils 处理，F7选择结果回传控件，关闭时取消未完成的测试任务
 */
public class InfoExtractPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InfoExtractPlugin.class);

    @Override
    public void customEvent(CustomEventArgs e) {
        IeUtils.customOperate(getView(), e.getEventName(), e.getEventArgs());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Ignores other callbacks, return data that is not a row collection, and empty selections.
        if (!IeUtils.SHOW_F7_ACTIONID.equals(e.getActionId()) || !(e.getReturnData() instanceof ListSelectedRowCollection)
                || ((ListSelectedRowCollection) e.getReturnData()).isEmpty()) {
            return;
        }
        IPageCache pageCache = getView().getPageCache();
        String pageId = getView().getPageId();
        // Cache keys carry the page id so two open pages do not share state; both values must
        // already be in the cache when the picker closes.
        String billFormId = pageCache.get(pageId.concat("_billFormId"));
        TieShowF7ResultVO resultVO = JSON.parseObject(pageCache.get(pageId.concat("_returnEntity")), TieShowF7ResultVO.class);
        // Only the first selected row is used.
        ListSelectedRow row = ((ListSelectedRowCollection) e.getReturnData()).get(0);
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), billFormId);
        // A missing cached result or a record that no longer loads is only logged, and the control
        // is left unchanged.
        if (resultVO == null || obj == null) {
            LOGGER.info("IE F7选择结果为空，billFormId:{}", billFormId);
            return;
        }
        resultVO.setId(String.valueOf(obj.getPkValue()));
        resultVO.setNumber(obj.getString("number"));
        resultVO.setName(obj.getString("name"));
        // The filled result goes to the customtda control under the showF7 command.
        OcrControlUtils.setTdaOrTieCustomcontrolData(getView(), "customtda", "showF7", resultVO);
    }

    @Override
    public void pageRelease(EventObject e) {
        // Cancellation runs asynchronously with the current RequestContext, so page release does
        // not wait for it.
        String taskId = getView().getPageCache().get("tieTestTaskId_".concat(getView().getPageId()));
        if (StringUtils.isNotEmpty(taskId)) {
            LOGGER.info(String.format("IE 关闭信息提取界面，取消测试任务：%s", taskId));
            TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(), taskId, VisualTypeEnum.INFO_EXTRACT);
        }
    }
}
