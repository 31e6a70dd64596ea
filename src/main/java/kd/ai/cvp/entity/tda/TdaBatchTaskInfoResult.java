/*
 * Response of a batch query for difference analysis tasks: AlgoResult with data fixed to a list
 * holding one BatchTaskInfoVO per task. summary and details arrive as JSON strings and must be
 * parsed separately, into DiffSummary and an array of DiffDetails respectively. baseImageList and
 * compareImageList hold ConversionAlgoInfo entries for the base document and the comparison
 * document.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.ai.cvp.entity.AlgoResult;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * 批量查询差异分析任务的返回
 */
public class TdaBatchTaskInfoResult extends AlgoResult<List<TdaBatchTaskInfoResult.BatchTaskInfoVO>> {

    /**
     * Declared static so list elements can be created without an enclosing TdaBatchTaskInfoResult
     * instance.
     */
    public static class BatchTaskInfoVO implements Serializable {

        private String taskId;
        private String status;      //running/success/error/cancel
        /**
         * Kept as a String rather than a number, so any numeric handling of progress is up to the
         * reader.
         */
        private String progress;
        private Date endDate;
        /**
         * Stored unparsed, so a malformed summary only shows up when a reader parses it.
         */
        private String summary;     //DiffSummary 的JSON
        private String details;     //DiffDetails 数组的JSON
        private List<ConversionAlgoInfo> baseImageList;
        private List<ConversionAlgoInfo> compareImageList;

        public String getTaskId() { return taskId; }

        public void setTaskId(String taskId) { this.taskId = taskId; }

        public String getStatus() { return status; }

        public void setStatus(String status) { this.status = status; }

        public String getProgress() { return progress; }

        public void setProgress(String progress) { this.progress = progress; }

        public Date getEndDate() { return endDate; }

        public void setEndDate(Date endDate) { this.endDate = endDate; }

        public String getSummary() { return summary; }

        public void setSummary(String summary) { this.summary = summary; }

        public String getDetails() { return details; }

        public void setDetails(String details) { this.details = details; }

        public List<ConversionAlgoInfo> getBaseImageList() { return baseImageList; }

        public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) { this.baseImageList = baseImageList; }

        public List<ConversionAlgoInfo> getCompareImageList() { return compareImageList; }

        public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) { this.compareImageList = compareImageList; }
    }
}
