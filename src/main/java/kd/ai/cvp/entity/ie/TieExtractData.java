/*
 * Holds the state and output of one extraction task: the trace id, task id, status and end date
 * inherited from TieExtractCommon, the document contents and images, the general and table
 * extraction results, LLM results keyed by string, and two ExtractSeq lists. Constructors cover a
 * progress report (ids, status, progress) and a file submission (ids, status, file data);
 * everything else is filled through setters and read back as the same references. Layout data,
 * page info and the withCTIEResult flag are transient, so Java serialization drops them.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.ie.algoExtractDetailRet.TieDocContents;
import kd.ai.cvp.entity.tda.StartComparisonFile;
import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

public class TieExtractData extends TieExtractCommon implements Serializable {
    private static final long serialVersionUID = 980557962569911563L;

    private List<TieDocContents> tieDocContents;
    private GeneralIE tieInfo;
    private TableIE tieTableInfo;
    private Map<String,List<GeneralIEResult.Dict>> llmInfo;
    /**
     * Maps each key to a list of rows, where each row is a map from column key to Dict; compare
     * llmInfo, which holds a flat list of Dict values per key.
     */
    private Map<String,List<Map<String,GeneralIEResult.Dict>>> llmTableInfo;
    private List<ConversionAlgoInfo> tieImages;
    /**
     * Transient, so Java serialization leaves this and pageInfo out and a deserialized object has
     * them null; callers needing layout after a round trip must set them again.
     */
    private transient List<DocTotalRecLayoutDataVO> layoutData;
    private transient List<ComplexPageInfo> pageInfo;
    private List<ExtractSeq> extractSeq;
    private List<ExtractSeq> llmSeq;

    private boolean isUpdate;

    /**
     * Untyped payload; callers must know its runtime type to use it.
     */
    private Object updateData;

    /**
     * Defaults to false; only setIsNew changes it.
     */
    private boolean isNew = false;

    /**
     * Starts true for objects built by a constructor, but as a transient field it is not written
     * out, and Java deserialization of this Serializable class skips its field initializers, so a
     * deserialized copy reads false.
     */
    private transient boolean withCTIEResult = true;

    private String progress;

   private StartComparisonFile fileData;

    public TieExtractData(){

    }

    /**
     * Builds a progress record; fileData and the result fields stay null and isUpdate and isNew
     * stay false, while withCTIEResult is true.
     */
    public TieExtractData(String traceId,String taskId,String status,String progress){
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.progress = progress;
    }

    /**
     * Builds a record for a submitted file; progress is left null.
     */
    public TieExtractData(String traceId, String taskId, String status,StartComparisonFile fileData) {
        this.traceId = traceId;
        this.taskId = taskId;
        this.status = status;
        this.fileData = fileData;
    }

    public boolean getIsNew(){
        return isNew;
    }

    public void setIsNew(boolean isNew){
        this.isNew = isNew;
    }

    public StartComparisonFile getFileData() {
        return fileData;
    }

    public void setFileData(StartComparisonFile fileData) {
        this.fileData = fileData;
    }

    public boolean getIsUpdate() {
        return isUpdate;
    }

    public void setIsUpdate(boolean isUpdate) {
        this.isUpdate = isUpdate;
    }

    public Object getUpdateData() {
        return updateData;
    }

    public void setUpdateData(Object updateData) {
        this.updateData = updateData;
    }

    /**
     * These overrides read and write fields inherited from TieExtractCommon, except progress,
     * which is declared in this class.
     */
    @Override
    public String getTraceId() {
        return traceId;
    }

    @Override
    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
    @Override
    public String getTaskId() {
        return taskId;
    }
    @Override
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
    @Override
    public String getStatus() {
        return status;
    }
    @Override
    public void setStatus(String status) {
        this.status = status;
    }
    @Override
    public String getProgress() {
        return progress;
    }
    @Override
    public void setProgress(String progress) {
        this.progress = progress;
    }
    @Override
    public Date getEndDate() {
        return endDate;
    }
    @Override
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<TieDocContents> getTieDocContents() {
        return tieDocContents;
    }

    public void setTieDocContents(List<TieDocContents> tieDocContents) {
        this.tieDocContents = tieDocContents;
    }

    public GeneralIE getTieInfo() {
        return tieInfo;
    }

    public void setTieInfo(GeneralIE tieInfo) {
        this.tieInfo = tieInfo;
    }

    public TableIE getTieTableInfo() {
        return tieTableInfo;
    }

    public void setTieTableInfo(TableIE tieTableInfo) {
        this.tieTableInfo = tieTableInfo;
    }

    public List<ConversionAlgoInfo> getTieImages() {
        return tieImages;
    }

    public void setTieImages(List<ConversionAlgoInfo> tieImages) {
        this.tieImages = tieImages;
    }

    public List<ExtractSeq> getExtractSeq() {
        return extractSeq;
    }

    public void setExtractSeq(List<ExtractSeq> extractSeq) {
        this.extractSeq = extractSeq;
    }

    public List<DocTotalRecLayoutDataVO> getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) {
        this.layoutData = layoutData;
    }

    public List<ComplexPageInfo> getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(List<ComplexPageInfo> pageInfo) {
        this.pageInfo = pageInfo;
    }

    public Map<String, List<GeneralIEResult.Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<GeneralIEResult.Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    public Map<String, List<Map<String, GeneralIEResult.Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, GeneralIEResult.Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }

    public List<ExtractSeq> getLlmSeq() {
        return llmSeq;
    }

    public void setLlmSeq(List<ExtractSeq> llmSeq) {
        this.llmSeq = llmSeq;
    }

    public boolean getWithCTIEResult() {
        return withCTIEResult;
    }

    public void setWithCTIEResult(boolean withCTIEResult) {
        this.withCTIEResult = withCTIEResult;
    }


}
