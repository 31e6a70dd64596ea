/*
 * One read-only row of the extraction history list. Every value is fixed in the constructor and
 * only exposed through getters. Dates are stored as epoch milliseconds in primitive longs.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 信息提取历史列表的一行
 */
public class TieHistory implements Serializable {

    private String id;
    private String docName;         //文档名称
    private String planName;        //方案名称
    private long createDate;        //提取日期（毫秒）
    /**
     * A primitive long, so an unfinished task still has to be given a number here rather than
     * null.
     */
    private long endDate;           //完成日期（毫秒）
    private String extractPages;    //提取范围
    private String extractStatus;   //提取状态
    private String creatorName;     //提取人
    private String progressInfo;
    private int totalPage;

    /**
     * Argument order matters because many neighbouring parameters share a type. docName and
     * planName are both Strings, and extractPages through progressInfo are four Strings in a row,
     * so swapping any two still compiles. createDate and endDate are both longs, so swapping those
     * compiles too.
     */
    public TieHistory(String id, String docName, String planName, long createDate, long endDate, String extractPages,
                      String extractStatus, String creatorName, String progressInfo, int totalPage) {
        this.id = id;
        this.docName = docName;
        this.planName = planName;
        this.createDate = createDate;
        this.endDate = endDate;
        this.extractPages = extractPages;
        this.extractStatus = extractStatus;
        this.creatorName = creatorName;
        this.progressInfo = progressInfo;
        this.totalPage = totalPage;
    }

    public String getId() { return id; }

    public String getDocName() { return docName; }

    public String getPlanName() { return planName; }

    public long getCreateDate() { return createDate; }

    public long getEndDate() { return endDate; }

    public String getExtractPages() { return extractPages; }

    public String getExtractStatus() { return extractStatus; }

    public String getCreatorName() { return creatorName; }

    public String getProgressInfo() { return progressInfo; }

    public int getTotalPage() { return totalPage; }
}
