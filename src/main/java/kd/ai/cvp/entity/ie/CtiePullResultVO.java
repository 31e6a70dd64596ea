package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.CallBackVO;

/**
 * 复杂文档提取任务的回调信息
 */
public class CtiePullResultVO extends CallBackVO {
}
