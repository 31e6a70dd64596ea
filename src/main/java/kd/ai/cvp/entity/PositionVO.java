package kd.ai.cvp.entity;

import java.util.HashMap;

/**
 * 模板表格的位置信息；字段在代码中不可见，按键值保存以保证JSON往返不丢数据
 */
public class PositionVO extends HashMap<String, Object> {
}
