/*
 * Per-scheme settings for how differences are shown: two flags and an ordered list of tabs, each a
 * TabInfo pairing a type with its display name.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.List;

/**
 * 方案的差异显示配置
 */
public class DiffEntityVO implements Serializable {

    private boolean supportEntity;      //是否按分录显示
    private boolean showLevel2Detail;   //是否显示二级明细
    /**
     * Tab list in the order the List gives it; null until setSequenceObj is called, since no
     * constructor fills it.
     */
    private List<TabInfo> sequenceObj;

    public boolean isSupportEntity() { return supportEntity; }

    public void setSupportEntity(boolean supportEntity) { this.supportEntity = supportEntity; }

    public boolean isShowLevel2Detail() { return showLevel2Detail; }

    public void setShowLevel2Detail(boolean showLevel2Detail) { this.showLevel2Detail = showLevel2Detail; }

    public List<TabInfo> getSequenceObj() { return sequenceObj; }

    public void setSequenceObj(List<TabInfo> sequenceObj) { this.sequenceObj = sequenceObj; }
}
