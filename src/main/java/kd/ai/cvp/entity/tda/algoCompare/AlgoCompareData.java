/*
 * Mutable holder for one difference-analysis result: a summary, the list of difference details,
 * and the page images of the base and compared documents. The no-arg constructor with setters lets
 * it be filled one property at a time, and the all-fields constructor fills it at once. Lists are
 * stored by reference in both paths, not copied.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;
import java.util.List;

/**
 * 差异分析结果：差异汇总、差异明细、原文档/比对文档的页面图片
 */
public class AlgoCompareData implements Serializable {

    private DiffSummary diffSummary;
    private List<DiffDetails> diffDetailsList;
    /**
     * Page images of the original document; each entry carries its own pageNum.
     */
    private List<ConversionAlgoInfo> baseImageList;
    /**
     * Page images of the compared document, kept apart from baseImageList; nothing here requires
     * the two lists to have the same length.
     */
    private List<ConversionAlgoInfo> compareImageList;

    public AlgoCompareData() {
    }

    public AlgoCompareData(DiffSummary diffSummary, List<DiffDetails> diffDetailsList,
                           List<ConversionAlgoInfo> baseImageList, List<ConversionAlgoInfo> compareImageList) {
        this.diffSummary = diffSummary;
        this.diffDetailsList = diffDetailsList;
        this.baseImageList = baseImageList;
        this.compareImageList = compareImageList;
    }

    public DiffSummary getDiffSummary() { return diffSummary; }

    public void setDiffSummary(DiffSummary diffSummary) { this.diffSummary = diffSummary; }

    public List<DiffDetails> getDiffDetailsList() { return diffDetailsList; }

    public void setDiffDetailsList(List<DiffDetails> diffDetailsList) { this.diffDetailsList = diffDetailsList; }

    public List<ConversionAlgoInfo> getBaseImageList() { return baseImageList; }

    public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) { this.baseImageList = baseImageList; }

    public List<ConversionAlgoInfo> getCompareImageList() { return compareImageList; }

    public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) { this.compareImageList = compareImageList; }
}
