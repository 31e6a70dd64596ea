package kd.ai.cvp.entity.agentflow;

import java.util.HashMap;

/**
 * 字段信息；字段在代码中不可见，按键值保存以保证JSON往返不丢数据
 */
public class FieldVO extends HashMap<String, Object> {
}
