package kd.ai.cvp.entity.tda.algoCompare;

import java.util.HashMap;

/**
 * 一条差异明细；算法的字段在代码中不可见，按键值保存以保证JSON往返不丢数据
 */
public class DiffDetails extends HashMap<String, Object> {
}
