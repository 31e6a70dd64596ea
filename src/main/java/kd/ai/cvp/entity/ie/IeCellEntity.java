/*
 * Identifies a table cell by its row and column and gives it value equality, so two separate
 * instances with the same row and column count as the same cell in sets and maps.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class IeCellEntity implements Serializable {

    private int cellRow;
    private int cellCol;

    public int getCellRow() {
        return cellRow;
    }

    public void setCellRow(int cellRow) {
        this.cellRow = cellRow;
    }

    public int getCellCol() {
        return cellCol;
    }

    public void setCellCol(int cellCol) {
        this.cellCol = cellCol;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IeCellEntity)) {
            return false;
        }
        IeCellEntity inputObj = (IeCellEntity) obj;
        return inputObj.getCellRow() == this.getCellRow() && inputObj.getCellCol() == this.getCellCol();
    }

    /**
     * Combines row and column with the usual 17/31 scheme; for row 2 and column 3 the result is
     * 17*31+2 = 529, then 529*31+3 = 16402.
     */
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + cellRow;
        result = result * 31 + cellCol;
        return result;
    }
}
