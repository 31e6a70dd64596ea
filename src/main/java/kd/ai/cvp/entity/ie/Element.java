package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 文档要素（VariableSiteVO 的父类）；自身字段在代码中不可见
 */
public class Element implements Serializable {
}
