/*
 * Holds one layout block of a recognized page: its index and type, its location, its whole text
 * and text lines, and a table or images when the block has them. pageNum and continued sit
 * alongside the algorithm's fields and are set separately. continued starts false, so a table is
 * treated as a fresh table until marked as carrying on from the previous page.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class DocTotalRecLayoutDataVO  implements Serializable {

    /**
     * A fixed serialVersionUID keeps older serialized instances readable after compatible field
     * changes; changing the number makes them unreadable.
     */
    private static final long serialVersionUID = 722710371576794387L;

    //图片
    private List<HtmlImage> images;
    //布局索引
    private int layoutIdx;
    //版面类型
    private String layoutType;
    //表格
    private PicAndPdfTableVO table;
    //文本信息
    private String text;
    //文字行信息
    private List<PicAndPdfTextLineVO> textLines;
    //布局位置信息
    private LayoutLocation layoutLocation;

    //页码
    private int pageNum;

    //以下字段为自定义字段
    //是否是跨页的续表
    private boolean continued = false;

    public List<HtmlImage> getImages() {
        return images;
    }

    public void setImages(List<HtmlImage> images) {
        this.images = images;
    }

    public int getLayoutIdx() {
        return layoutIdx;
    }

    public void setLayoutIdx(int layoutIdx) {
        this.layoutIdx = layoutIdx;
    }

    public String getLayoutType() {
        return layoutType;
    }

    public void setLayoutType(String layoutType) {
        this.layoutType = layoutType;
    }

    public PicAndPdfTableVO getTable() {
        return table;
    }

    public void setTable(PicAndPdfTableVO table) {
        this.table = table;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<PicAndPdfTextLineVO> getTextLines() {
        return textLines;
    }

    public void setTextLines(List<PicAndPdfTextLineVO> textLines) {
        this.textLines = textLines;
    }

    public LayoutLocation getLayoutLocation() {
        return layoutLocation;
    }

    public void setLayoutLocation(LayoutLocation layoutLocation) {
        this.layoutLocation = layoutLocation;
    }

    /**
     * A primitive int, so a block whose page was never set reports page 0.
     */
    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    /**
     * Named get rather than is. Returns false until setContinued(true) is called, because the
     * field starts false.
     */
    public boolean getContinued() {
        return continued;
    }

    public void setContinued(boolean continued) {
        this.continued = continued;
    }
}
