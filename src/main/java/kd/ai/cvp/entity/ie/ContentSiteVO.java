package kd.ai.cvp.entity.ie;

import java.util.HashMap;

/**
 * 要素位置；字段在代码中不可见，按键值保存以保证JSON往返不丢数据
 */
public class ContentSiteVO extends HashMap<String, Object> {
}
