package kd.ai.cvp.common.Enum.perset;

/**
 * 预置模板识别字段：算法字段key -> 显示名称
 * 实现类须自己声明 getValue(String)（PresetTemplateUtils 用 getDeclaredMethod 反射调用）
 */
public interface PersetEnum {

    String getKey();

    String getValue(String key);

    String getValue();
}
