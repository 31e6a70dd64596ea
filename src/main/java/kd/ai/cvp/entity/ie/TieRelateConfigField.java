package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.OcrPlanTemplateField;

/**
 * 提取关联设置中一个方案的字段映射：[{提取字段: 业务字段}]
 */
public class TieRelateConfigField extends OcrPlanTemplateField {
}
