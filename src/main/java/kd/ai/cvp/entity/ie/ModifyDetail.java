/*
 * Describes a single text change: a begin and end position, the text before and after, and a type
 * string.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class ModifyDetail implements Serializable {

    private static final long serialVersionUID = -2403046256240640514L;

    /**
     * Both positions default to 0, and no check keeps modifyBegin at or below modifyEnd or within
     * the length of either text.
     */
    private int modifyBegin;
    private int modifyEnd;
    private String modifyTextAfter;
    private String modifyTextBefore;
    /**
     * modifyType is a free-form string; this class does not restrict it to a fixed set of values.
     */
    private String modifyType;

    public int getModifyBegin() {
        return modifyBegin;
    }

    public void setModifyBegin(int modifyBegin) {
        this.modifyBegin = modifyBegin;
    }

    public int getModifyEnd() {
        return modifyEnd;
    }

    public void setModifyEnd(int modifyEnd) {
        this.modifyEnd = modifyEnd;
    }

    /**
     * Before and after texts are stored separately, so either one can be null, for example when
     * only one side of a change is set.
     */
    public String getModifyTextAfter() {
        return modifyTextAfter;
    }

    public void setModifyTextAfter(String modifyTextAfter) {
        this.modifyTextAfter = modifyTextAfter;
    }

    public String getModifyTextBefore() {
        return modifyTextBefore;
    }

    public void setModifyTextBefore(String modifyTextBefore) {
        this.modifyTextBefore = modifyTextBefore;
    }

    public String getModifyType() {
        return modifyType;
    }

    public void setModifyType(String modifyType) {
        this.modifyType = modifyType;
    }
}
