/*
 * One rendered page image of a converted document: its id, storage path, pixel width and height,
 * and page number.
 */
package kd.ai.cvp.entity.tda.algoCompare;

import java.io.Serializable;

/**
 * 文档转换后的一页图片
 */
public class ConversionAlgoInfo implements Serializable {

    /**
     * Wrapper types let an instance built through the no-arg constructor and setters leave numbers
     * null.
     */
    private Long imageId;
    private String imagePath;
    private Integer imageWidth;
    private Integer imageHeight;
    private Integer pageNum;

    public ConversionAlgoInfo() {
    }

    /**
     * Takes primitives and autoboxes them, so this path never leaves a number null; unboxing a
     * getter result from a partly filled instance can throw NullPointerException.
     */
    public ConversionAlgoInfo(long imageId, String imagePath, int imageWidth, int imageHeight, int pageNum) {
        this.imageId = imageId;
        this.imagePath = imagePath;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.pageNum = pageNum;
    }

    public Long getImageId() { return imageId; }

    public void setImageId(Long imageId) { this.imageId = imageId; }

    public String getImagePath() { return imagePath; }

    public void setImagePath(String imagePath) { this.imagePath = imagePath; }

    public Integer getImageWidth() { return imageWidth; }

    public void setImageWidth(Integer imageWidth) { this.imageWidth = imageWidth; }

    public Integer getImageHeight() { return imageHeight; }

    public void setImageHeight(Integer imageHeight) { this.imageHeight = imageHeight; }

    public Integer getPageNum() { return pageNum; }

    public void setPageNum(Integer pageNum) { this.pageNum = pageNum; }
}
