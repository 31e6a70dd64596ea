/*
 * Record of one document extraction task. It holds the task id, the document name and path, status
 * and progress text, callback settings and result, and layout and page data as strings. It also
 * holds a page count and extraction options named like those of ComplexExtractVO. Compared with
 * CtieResultVO, the task id here is a long instead of a string, and layout and page info are
 * single strings instead of typed lists, so moving data between the two types means converting
 * those fields.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.Map;

public class CtieDBvo implements Serializable {

    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long taskId;

    private String docName;

    private String docPath;

    private String status;

    private String progressInfo;

    /**
     * Map of string pairs that stays null until setCallbackInfo is called.
     */
    private Map<String, String> callbackInfo;

    private String callbackResult;

    /**
     * Held as one string, unlike the list of DocTotalRecLayoutDataVO in CtieResultVO; pageInfo
     * below is likewise a string here but a list there.
     */
    private String layoutData;

    private String pageInfo;

    /**
     * Primitive int, so it defaults to 0 when never set and is not derived from pageInfo.
     */
    private int pageCount;

    /**
     * Named tableOutputType here but tableOutType in ComplexExtractVO, so copying between them
     * needs an explicit mapping.
     */
    private String tableOutputType;

    /**
     * These three flags share their names with the options in ComplexExtractVO and default to
     * false.
     */
    private boolean extractTable;

    private boolean extractImageInDoc;

    private boolean docWithSiteAndPage;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getDocPath() {
        return docPath;
    }

    public void setDocPath(String docPath) {
        this.docPath = docPath;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgressInfo() {
        return progressInfo;
    }

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
    }

    public Map<String, String> getCallbackInfo() {
        return callbackInfo;
    }

    public void setCallbackInfo(Map<String, String> callbackInfo) {
        this.callbackInfo = callbackInfo;
    }

    public String getCallbackResult() {
        return callbackResult;
    }

    public void setCallbackResult(String callbackResult) {
        this.callbackResult = callbackResult;
    }

    public String getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(String layoutData) {
        this.layoutData = layoutData;
    }

    public String getPageInfo() {
        return pageInfo;
    }

    public void setPageInfo(String pageInfo) {
        this.pageInfo = pageInfo;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public String getTableOutputType() {
        return tableOutputType;
    }

    public void setTableOutputType(String tableOutputType) {
        this.tableOutputType = tableOutputType;
    }

    public boolean getExtractTable() {
        return extractTable;
    }

    public void setExtractTable(boolean extractTable) {
        this.extractTable = extractTable;
    }

    public boolean getExtractImageInDoc() {
        return extractImageInDoc;
    }

    public void setExtractImageInDoc(boolean extractImageInDoc) {
        this.extractImageInDoc = extractImageInDoc;
    }

    public boolean getDocWithSiteAndPage() {
        return docWithSiteAndPage;
    }

    public void setDocWithSiteAndPage(boolean docWithSiteAndPage) {
        this.docWithSiteAndPage = docWithSiteAndPage;
    }
}
