package kd.ai.cvp.entity;

import java.util.List;

/**
 * 查询文件压缩分片id的返回结果
 */
public class AlgoResultForTdaOrTie extends AlgoResult<List<String>> {
}
