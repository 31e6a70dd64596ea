package kd.ai.cvp.entity.ie.algoExtractDetailRet;

import java.util.HashMap;

/**
 * 提取结果中的文档内容；字段在代码中不可见，按键值保存以保证JSON往返不丢数据
 */
public class TieDocContents extends HashMap<String, Object> {
}
