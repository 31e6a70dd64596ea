/*
 * Wraps a plan template's mapping list. The list is stored and returned as given, so the caller
 * and this object share the same list instance.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 方案中一个模板的字段映射：[{算法字段: 业务字段}]
 */
public class OcrPlanTemplateField implements Serializable {

    private List<Map<String, String>> value;

    public List<Map<String, String>> getValue() { return value; }

    public void setValue(List<Map<String, String>> value) { this.value = value; }
}
