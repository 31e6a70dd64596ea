/*
 * Carries the settings used to open an extraction view: view type, file url, bill id, an optional
 * ShowData pairing a file with its extraction data, attachment data, a list of extraction plans,
 * and a flag for an LLM task. The constructors fill growing subsets of these fields, and the
 * setters fill the rest.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;

import kd.ai.cvp.entity.IeExtractPlanVO;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.tda.StartComparisonFile;

public class IeInitCustomVO {

    private String viewType;//视图类型
    private String url;//文件url
    private String billid;//单据id
    private IeInitCustomVO.ShowData showData;
    private InitTdaTieAttData initAttData;
    private List<IeExtractPlanVO> planList;
    private boolean llmTask;

    /**
     * Pairs the file being shown with its extraction data; the fields are package-private, so code
     * in this package can read them without the getters.
     */
    public static class ShowData {
        StartComparisonFile fileData;
        TieExtractData extractData;

        public ShowData(StartComparisonFile fileData, TieExtractData extractData) {
            this.fileData = fileData;
            this.extractData = extractData;
        }

        /**
         * The no-argument form leaves both fields null.
         */
        public ShowData() {
        }

        public StartComparisonFile getFileData() {
            return fileData;
        }

        public void setFileData(StartComparisonFile fileData) {
            this.fileData = fileData;
        }

        public TieExtractData getExtractData() {
            return extractData;
        }

        public void setExtractData(TieExtractData extractData) {
            this.extractData = extractData;
        }
    }

    /**
     * Leaves billid, showData, initAttData and planList null and llmTask false.
     */
    public IeInitCustomVO(String viewType, String url) {
        this.viewType = viewType;
        this.url = url;
    }

    public IeInitCustomVO(String viewType, String url, String billid) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }

    /**
     * The only constructor that sets llmTask; every other constructor leaves it false.
     */
    public IeInitCustomVO(String viewType, String url, String billid, boolean llmTask) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.llmTask = llmTask;
    }

    /**
     * Builds a new ShowData from the two arguments, so showData is non-null even if both of them
     * are null.
     */
    public IeInitCustomVO(String viewType, String url, String billid, StartComparisonFile fileData, TieExtractData extractData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.showData = new ShowData(fileData, extractData);
    }

    /**
     * Keeps the given ShowData reference, which may be null.
     */
    public IeInitCustomVO(String viewType, String url, String billid, ShowData showData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.showData = showData;
    }

    /**
     * Every field starts null, and llmTask starts false.
     */
    public IeInitCustomVO() {
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public ShowData getShowData() {
        return showData;
    }

    public void setShowData(ShowData showData) {
        this.showData = showData;
    }

    public InitTdaTieAttData getInitAttData() {
        return initAttData;
    }

    public void setInitAttData(InitTdaTieAttData initAttData) {
        this.initAttData = initAttData;
    }

    public List<IeExtractPlanVO> getPlanList() {
        return planList;
    }

    public void setPlanList(List<IeExtractPlanVO> planList) {
        this.planList = planList;
    }

    /**
     * Named get rather than is even though it returns a boolean, so bean tools that expect is for
     * boolean properties may not match it.
     */
    public boolean getLlmTask() {
        return llmTask;
    }

    public void setLlmTask(boolean llmTask) {
        this.llmTask = llmTask;
    }
}
