/*
 * One entry in the plan list shown when the custom control starts: an id, a display name and the
 * large-model flag.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

/**
 * 信息提取方案（初始化自定义控件的方案列表）
 */
public class IeExtractPlanVO implements Serializable {

    private String planId;
    private String planName;
    /**
     * A primitive boolean, so a plan that never sets it counts as a non-large-model task.
     */
    private boolean llmTask;    //是否大模型提取

    public String getPlanId() { return planId; }

    public void setPlanId(String planId) { this.planId = planId; }

    public String getPlanName() { return planName; }

    public void setPlanName(String planName) { this.planName = planName; }

    public boolean isLlmTask() { return llmTask; }

    public void setLlmTask(boolean llmTask) { this.llmTask = llmTask; }
}
