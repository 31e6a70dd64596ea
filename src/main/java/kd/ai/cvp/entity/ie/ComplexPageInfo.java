/*
 * Size and number of one document page, held as ints that default to zero when never set.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class ComplexPageInfo implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 7282452281453209040L;
	
	/**
     * 页面高度
     */
    private int pageHeight;

    /**
     * 页码
     */
    private int pageNum;

    /**
     * 页面宽度
     */
    private int pageWidth;

	public int getPageHeight() {
		return pageHeight;
	}

	public void setPageHeight(int pageHeight) {
		this.pageHeight = pageHeight;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public void setPageWidth(int pageWidth) {
		this.pageWidth = pageWidth;
	}
    
	
}
