package kd.ai.cvp.entity;

/**
 * 删除算法调度临时文件的返回结果
 */
public class AlgoResultForDeleteZipTempFileVO extends AlgoResult<Object> {
}
