package kd.ai.cvp.entity.ie;

import java.util.HashMap;

/**
 * 图片中的OCR文字信息；字段在代码中不可见，按键值保存以保证JSON往返不丢数据
 */
public class DocTotalTextInfoVO extends HashMap<String, Object> {
}
