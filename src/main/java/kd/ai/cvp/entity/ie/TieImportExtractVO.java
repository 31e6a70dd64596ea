/*
 * Carries imported extraction results for one task: importData as a list of maps from key to
 * TieImportExtractResult, and importTableData as table rows grouped under string keys.
 */
package kd.ai.cvp.entity.ie;

import java.util.List;
import java.util.Map;

public class TieImportExtractVO extends TieSaveExtractResultVO {

    private List<Map<String,TieImportExtractResult>> importData;

    private Map<String, List<Map<String, Object>>> importTableData;

    /**
     * Assigns the inherited taskId and updateData directly after the no-arg parent constructor
     * runs.
     */
    public TieImportExtractVO(String taskId, Object updateData,List<Map<String,TieImportExtractResult>> importData){
        super();
        this.taskId = taskId;
        this.updateData = updateData;
        this.importData = importData;
    }

    /**
     * Passes the id and payload to the parent constructor; importData and importTableData stay
     * null.
     */
    public TieImportExtractVO(String taskId, Object updateData){
        super(taskId,updateData);
    }

    public TieImportExtractVO(){
        super();
    }

    public Map<String, List<Map<String, Object>>> getImportTableData() {
        return importTableData;
    }

    public void setImportTableData(Map<String, List<Map<String, Object>>> importTableData) {
        this.importTableData = importTableData;
    }

    public List<Map<String, TieImportExtractResult>> getImportData() {
        return importData;
    }

    public void setImportData(List<Map<String, TieImportExtractResult>> importData) {
        this.importData = importData;
    }
}
