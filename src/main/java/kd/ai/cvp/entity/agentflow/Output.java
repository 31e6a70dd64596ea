/*
 * Groups trigger output as two string-keyed maps, one of TemplateFieldVO entries and one of
 * BizObjFieldVO entries.
 */
package kd.ai.cvp.entity.agentflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 触发器输出
 */
public class Output implements Serializable {

    /**
     * 模板输出
     */
    Map<String, TemplateFieldVO> templateOutput = new HashMap<>(16);

    /**
     * 业务对象输出
     */
    Map<String, BizObjFieldVO> bizOutput = new HashMap<>(16);

    public Map<String, TemplateFieldVO> getTemplateOutput() {
        return templateOutput;
    }

    /**
     * Replaces the empty map a new object starts with; passing null makes getTemplateOutput return
     * null afterwards.
     */
    public void setTemplateOutput(Map<String, TemplateFieldVO> templateOutput) {
        this.templateOutput = templateOutput;
    }

    public Map<String, BizObjFieldVO> getBizOutput() {
        return bizOutput;
    }

    /**
     * Same as the template setter: the given map is stored as is, so null here makes getBizOutput
     * return null.
     */
    public void setBizOutput(Map<String, BizObjFieldVO> bizOutput) {
        this.bizOutput = bizOutput;
    }
}
