/*
 * Form plugin for the difference-analysis page: it forwards every custom-control event to
 * TdaUtils, and on page release it asynchronously cancels the test task whose id the page cached
 * under tdaTestTaskId_ plus its page id.
 */
package kd.ai.cvp.plugin.tda;

import java.util.EventObject;

import kd.ai.cvp.common.Enum.VisualTypeEnum;
import kd.ai.cvp.task.TdaCancelTaskService;
import kd.ai.cvp.utils.TdaUtils;
import kd.bos.context.RequestContext;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 文档差异分析界面 cvp_tda_info：自定义控件事件交由 TdaUtils 处理，关闭时取消未完成的测试任务
 */
public class TdaInfoPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(TdaInfoPlugin.class);

    @Override
    public void customEvent(CustomEventArgs e) {
        TdaUtils.tdaCustomOpreat(getView(), e.getEventName(), e.getEventArgs());
    }

    @Override
    public void pageRelease(EventObject e) {
        String pageId = getView().getPageId();
        String taskId = getView().getPageCache().get("tdaTestTaskId_".concat(pageId));
        // A missing or empty cache entry means no cancellation call is made.
        if (StringUtils.isNotEmpty(taskId)) {
            LOGGER.info(String.format("TDA 关闭差异分析界面，取消测试任务：%s", taskId));
            TdaCancelTaskService.asyncCancelTdaTask(RequestContext.get(), taskId, VisualTypeEnum.DIFF_COMPARISON);
        }
    }
}
