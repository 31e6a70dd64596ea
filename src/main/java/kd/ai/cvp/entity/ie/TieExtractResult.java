package kd.ai.cvp.entity.ie;

import java.util.List;

import kd.ai.cvp.entity.AlgoResult;

/**
 * 批量查询信息提取任务的返回
 */
public class TieExtractResult extends AlgoResult<List<TieExtractData>> {
}
