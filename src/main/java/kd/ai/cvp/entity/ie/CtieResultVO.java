/*
 * Result of one document extraction task. It carries status, progress, type, converted images and
 * the document text, along with layout and page data kept both as strings and as typed lists of
 * DocTotalRecLayoutDataVO and ComplexPageInfo. Each form has its own setter, and nothing here
 * keeps the string and list forms in step, so code that sets one must set the other itself if both
 * are read.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

public class CtieResultVO implements Serializable {

    /**
     * The task id is a string here, while CtieDBvo stores it as a long.
     */
    private String taskId;
    private String status;
    /**
     * Progress is free text, not a number, so no range applies here.
     */
    private String progress;
    private String type;
    /**
     * A list of ConversionAlgoInfo entries that is null until set.
     */
    private List<ConversionAlgoInfo> images;
    private String layoutDataStr;
    private String pageInfoStr;
    private List<DocTotalRecLayoutDataVO> layoutData;
    private List<ComplexPageInfo> pageInfo;
    /**
     * docContent has no matching field in CtieDBvo.
     */
    private String docContent;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<ConversionAlgoInfo> getImages() {
        return images;
    }

    public void setImages(List<ConversionAlgoInfo> images) {
        this.images = images;
    }

    public String getLayoutDataStr() {
        return layoutDataStr;
    }

    public void setLayoutDataStr(String layoutDataStr) {
        this.layoutDataStr = layoutDataStr;
    }

    public String getPageInfoStr() {
        return pageInfoStr;
    }

    public void setPageInfoStr(String pageInfoStr) {
        this.pageInfoStr = pageInfoStr;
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

    public String getDocContent() {
        return docContent;
    }

    public void setDocContent(String docContent) {
        this.docContent = docContent;
    }
}
