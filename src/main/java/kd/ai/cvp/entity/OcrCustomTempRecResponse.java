/*
 * Extends the base recognition response with a list of parsed tables, one CustomTableInfo per
 * table, and inherits jsonData, ocrData and url.
 */
package kd.ai.cvp.entity;

import java.util.List;

public class OcrCustomTempRecResponse extends OcrRecResponseVO{

    private static final long serialVersionUID = 6135047796133984707L;

    /**
     * tableField：表格内容结果；
     */
    private List<CustomTableInfo> tableField;

    public List<CustomTableInfo> getTableField() {
        return tableField;
    }

    public void setTableField(List<CustomTableInfo> tableField) {
        this.tableField = tableField;
    }
}
