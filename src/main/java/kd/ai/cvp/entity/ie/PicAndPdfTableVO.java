/*
 * Holds a recognized table as a flat list of cells plus its row and column counts. Merged cells
 * cover several grid positions, so the list can be shorter than rowNumber × colNumber. For
 * example, a 2×2 table whose first row is one merged cell has three cells.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

/**
 * 识别出的表格
 */
public class PicAndPdfTableVO implements Serializable {

    private List<PicAndPdfCellVO> cells;
    private int colNumber;
    private int rowNumber;

    public List<PicAndPdfCellVO> getCells() { return cells; }

    public void setCells(List<PicAndPdfCellVO> cells) { this.cells = cells; }

    public int getColNumber() { return colNumber; }

    public void setColNumber(int colNumber) { this.colNumber = colNumber; }

    public int getRowNumber() { return rowNumber; }

    public void setRowNumber(int rowNumber) { this.rowNumber = rowNumber; }
}
