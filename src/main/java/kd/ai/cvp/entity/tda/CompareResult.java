package kd.ai.cvp.entity.tda;

import kd.ai.cvp.entity.AlgoResult;

/**
 * 查询单个差异分析任务结果的返回
 */
public class CompareResult extends AlgoResult<CompareData> {
}
