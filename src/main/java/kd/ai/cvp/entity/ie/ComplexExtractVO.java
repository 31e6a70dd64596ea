/*
 * Open API request model that names a file path and sets switches for extracting tables and
 * images, the output style for extracted tables, and a flag for site and page data.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ComplexExtractVO implements Serializable {
    @ApiParam("苍穹文件路径")
    private String fileUrl;
    /**
     * Boolean flags such as this one are primitives, so they default to false when a request never
     * sets them.
     */
    @ApiParam("是否提取文档中表格")
    private boolean extractTable;
    @ApiParam("是否提取文档中图片")
    private boolean extractImageInDoc;
    /**
     * Any string is accepted; this class defines no allowed values for the table output style.
     */
    @ApiParam("表格提取后表格输出的样式")
    private String tableOutType;
    /**
     * Unlike the fields above, this one carries no ApiParam annotation; it also defaults to false.
     */
    private boolean docWithSiteAndPage;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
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

    public String getTableOutType() {
        return tableOutType;
    }

    public void setTableOutType(String tableOutType) {
        this.tableOutType = tableOutType;
    }

    public boolean getDocWithSiteAndPage() {
        return docWithSiteAndPage;
    }

    public void setDocWithSiteAndPage(boolean docWithSiteAndPage) {
        this.docWithSiteAndPage = docWithSiteAndPage;
    }
}
