/*
 * Serializable holder for a map of FieldVO entries keyed by string, which subclasses inherit
 * through the protected data field.
 */
package kd.ai.cvp.entity.agentflow;

import java.io.Serializable;
import java.util.Map;

/**
 * 基础字段
 */
public class BaseFieldVO implements Serializable {

    /**
     * 事件map
     */
    protected Map<String, FieldVO> data;

    public Map<String, FieldVO> getData() {
        return data;
    }

    public void setData(Map<String, FieldVO> data) {
        this.data = data;
    }
}
