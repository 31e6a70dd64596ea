/*
 * One row of the difference-analysis history list: a comparison task with its two document names,
 * creation and end times, status, progress text and result figures. There is no no-arg constructor
 * and there are no setters, so every value comes from the constructor and is only read back
 * through the getters.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 差异分析历史列表的一行
 */
public class TdaOneHistory implements Serializable {

    private String id;
    private String originalDoc;     //原文档
    private String compareDoc;      //比对文档
    private long creationDate;      //创建时间（毫秒）
    /**
     * Primitive long, so a task that has not finished still carries a number here rather than
     * null.
     */
    private long endDate;           //完成时间（毫秒）
    private String status;
    private String progressInfo;
    private BigDecimal variationRate;   //差异率
    private int totalPage;
    /**
     * Held as a String, not an int, although it counts differences.
     */
    private String difNumber;       //差异数
    private String creatorName;

    /**
     * Arguments map one-to-one onto fields in declaration order; none is checked or copied, so the
     * BigDecimal and the strings are stored exactly as passed, nulls included.
     */
    public TdaOneHistory(String id, String originalDoc, String compareDoc, long creationDate, long endDate, String status,
                         String progressInfo, BigDecimal variationRate, int totalPage, String difNumber, String creatorName) {
        this.id = id;
        this.originalDoc = originalDoc;
        this.compareDoc = compareDoc;
        this.creationDate = creationDate;
        this.endDate = endDate;
        this.status = status;
        this.progressInfo = progressInfo;
        this.variationRate = variationRate;
        this.totalPage = totalPage;
        this.difNumber = difNumber;
        this.creatorName = creatorName;
    }

    public String getId() { return id; }

    public String getOriginalDoc() { return originalDoc; }

    public String getCompareDoc() { return compareDoc; }

    public long getCreationDate() { return creationDate; }

    public long getEndDate() { return endDate; }

    public String getStatus() { return status; }

    public String getProgressInfo() { return progressInfo; }

    public BigDecimal getVariationRate() { return variationRate; }

    public int getTotalPage() { return totalPage; }

    public String getDifNumber() { return difNumber; }

    public String getCreatorName() { return creatorName; }
}
