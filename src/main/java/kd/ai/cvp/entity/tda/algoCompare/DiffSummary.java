/*
 * Summary of one difference analysis: similarity, difference count, variation rate, and two forms
 * of tab configuration for showing the differences.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * 差异汇总：相似度、差异数，以及按方案配置的差异显示
 */
public class DiffSummary implements Serializable {

    private BigDecimal similarity;      //相似度
    private int diffSum;                //差异数
    /**
     * Set separately from similarity; nothing here keeps it equal to one minus similarity, so
     * whoever fills the object must set both.
     */
    private BigDecimal variationRate;   //差异率 = 1 - 相似度
    /**
     * Plain tab list; diffShowListV2 carries the same kind of tabs plus the entry and level-2
     * flags, and the two are filled independently.
     */
    private List<TabInfo> diffShowList;
    private DiffEntityVO diffShowListV2;

    public BigDecimal getSimilarity() { return similarity; }

    public void setSimilarity(BigDecimal similarity) { this.similarity = similarity; }

    public int getDiffSum() { return diffSum; }

    public void setDiffSum(int diffSum) { this.diffSum = diffSum; }

    public BigDecimal getVariationRate() { return variationRate; }

    public void setVariationRate(BigDecimal variationRate) { this.variationRate = variationRate; }

    public List<TabInfo> getDiffShowList() { return diffShowList; }

    public void setDiffShowList(List<TabInfo> diffShowList) { this.diffShowList = diffShowList; }

    public DiffEntityVO getDiffShowListV2() { return diffShowListV2; }

    public void setDiffShowListV2(DiffEntityVO diffShowListV2) { this.diffShowListV2 = diffShowListV2; }
}
