/*
 * Represents one table cell by its row and column bounds. Both ends are included, so a cell spans
 * endRow - startRow + 1 rows. For example, startRow 2, endRow 3, startCol 1, endCol 1 is a merged
 * cell covering rows 2 and 3 of column 1. combinedText holds the whole cell's text.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 表格单元格（可合并，行列从1开始，含首尾）
 */
public class PicAndPdfCellVO implements Serializable {

    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;
    private String combinedText;

    public int getStartRow() { return startRow; }

    public void setStartRow(int startRow) { this.startRow = startRow; }

    public int getEndRow() { return endRow; }

    public void setEndRow(int endRow) { this.endRow = endRow; }

    public int getStartCol() { return startCol; }

    public void setStartCol(int startCol) { this.startCol = startCol; }

    public int getEndCol() { return endCol; }

    public void setEndCol(int endCol) { this.endCol = endCol; }

    public String getCombinedText() { return combinedText; }

    public void setCombinedText(String combinedText) { this.combinedText = combinedText; }
}
