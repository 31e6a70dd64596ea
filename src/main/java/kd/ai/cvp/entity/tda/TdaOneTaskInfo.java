/*
 * Immutable detail of one difference-analysis history entry: a view type string, the uploaded file
 * data as StartComparison and the comparison result as CompareData, all fixed by the constructor.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

/**
 * 差异分析历史详情
 */
public class TdaOneTaskInfo implements Serializable {

    private String viewType;
    private StartComparison fileData;
    private CompareData tdaData;

    public TdaOneTaskInfo(String viewType, StartComparison fileData, CompareData tdaData) {
        this.viewType = viewType;
        this.fileData = fileData;
        this.tdaData = tdaData;
    }

    public String getViewType() { return viewType; }

    public StartComparison getFileData() { return fileData; }

    public CompareData getTdaData() { return tdaData; }
}
