/*
 * Adds a sourceType string to the inherited batch query fields, used when fetching
 * complex-document extraction results.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.param.TdaBatchQueryParam;

/**
 * 拉取复杂文档提取结果的请求参数
 */
public class CtieRequestVO extends TdaBatchQueryParam {

    private String sourceType;

    public String getSourceType() { return sourceType; }

    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
}
