package kd.ai.cvp.entity.template;

import kd.ai.cvp.entity.CustomTableInfo;

/**
 * 自定义模板中的表格定义
 */
public class Table extends CustomTableInfo {
}
