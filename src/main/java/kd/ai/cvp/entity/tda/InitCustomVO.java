/*
 * Bundles what a comparison view is initialised with: the view type and path, the bill it belongs
 * to, the comparison plan id, the two files and their attachment data, and optionally the
 * comparison input and result together. Only the five-argument constructor fills showData, by
 * wrapping a StartComparison and a CompareData in the nested ShowData. The other constructors
 * leave showData null. The file maps, plan id and attachment data are set only through setters, so
 * planId reads 0 until one is called.
 */
package kd.ai.cvp.entity.tda;

import java.util.Map;

import kd.ai.cvp.entity.InitTdaTieAttData;

public class InitCustomVO {


    private String viewType;  //视图类型
    private  String url;           //路径
    private String billid;  //单据id   单据标识+.+单据id
    private long planId; //文件对比方案id
    /**
     * Base and compare file details as string key/value maps, filled only through setBaseFile and
     * setCompareFile.
     */
    private Map<String,String> baseFile;
    private Map<String,String> compareFile;
    /**
     * Null unless set by the five-argument constructor or by setShowData.
     */
    private ShowData showData;
    private  InitTdaTieAttData baseAttData;
    private  InitTdaTieAttData compareAttData;

    /**
     * Leaves every reference field null and planId at 0.
     */
    public InitCustomVO(){

    }

    public InitCustomVO(String viewType, String url){
        this.viewType = viewType;
        this.url = url;
    }
    public InitCustomVO(String viewType, String url,String billid){
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }

    /**
     * fileData and tdaData are not checked, so either may be null inside the ShowData created
     * here.
     */
    public InitCustomVO(String viewType, String url,String billid, StartComparison fileData, CompareData tdaData){
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.showData = new ShowData(fileData,tdaData);
    }


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    /**
     * ShowData is a private nested type, so code outside this class can hold the result only as
     * Object.
     */
    public ShowData getShowData() {
        return showData;
    }

    public void setShowData(ShowData showData) {
        this.showData = showData;
    }

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public Map<String, String> getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(Map<String, String> baseFile) {
        this.baseFile = baseFile;
    }

    public Map<String, String> getCompareFile() {
        return compareFile;
    }

    public void setCompareFile(Map<String, String> compareFile) {
        this.compareFile = compareFile;
    }

    public InitTdaTieAttData getBaseAttData() {
        return baseAttData;
    }

    public void setBaseAttData(InitTdaTieAttData baseAttData) {
        this.baseAttData = baseAttData;
    }

    public InitTdaTieAttData getCompareAttData() {
        return compareAttData;
    }

    public void setCompareAttData(InitTdaTieAttData compareAttData) {
        this.compareAttData = compareAttData;
    }

    /**
     * Pairs the files used to start a comparison with the comparison data for the same view. Its
     * constructor can be reached only from within InitCustomVO.
     */
    private static class ShowData{
        private StartComparison fileData;
        private CompareData tdaData;

        ShowData(StartComparison fileData, CompareData tdaData){
            this.fileData = fileData;
            this.tdaData = tdaData;
        }

        public StartComparison getFileData()
        {
            return fileData;
        }

        public void setFileData(StartComparison fileData)
        {
            this.fileData = fileData;
        }

        public CompareData getTdaData()
        {
            return tdaData;
        }

        public void setTdaData(CompareData tdaData) {
            this.tdaData = tdaData;
        }
    }
}
