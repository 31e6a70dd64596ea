/*
 * Describes one table in a custom template: its name, its original headers, and per-column lists
 * for spacing, position, field type and field name, plus markers for merged fields. Nothing here
 * checks that the lists have matching lengths or order. Any pairing of entries by index is left to
 * the code that fills and reads them.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;
import java.util.List;

public class CustomTableInfo implements Serializable {

    private static final long serialVersionUID = -4552539044962682138L;

    /**
     * The values are boxed Doubles, so individual entries may be null.
     */
    private List<Double> colSpacing;   //列间距
    /**
     * Keeps the headers as they were read, apart from tableListName, which holds the assigned
     * field names.
     */
    private List<String> message;       //信息(原表头)
    private List<String> multiField;    //多字段合并标识符
    /**
     * Java serialization of this object also writes these PositionVO elements, so they must be
     * serializable as well.
     */
    private List<PositionVO> position;      //位置信息

    private List<String> tableFieldType;    //表格字段类型
    private List<String> tableListName;     //表格字段名称
    private String tableName;           //表格名称

    public List<Double> getColSpacing() {
        return colSpacing;
    }

    /**
     * The setters store the caller's list itself, so later changes to that list show up here.
     */
    public void setColSpacing(List<Double> colSpacing) {
        this.colSpacing = colSpacing;
    }

    public List<String> getMessage() {
        return message;
    }

    public void setMessage(List<String> message) {
        this.message = message;
    }

    public List<String> getMultiField() {
        return multiField;
    }

    public void setMultiField(List<String> multiField) {
        this.multiField = multiField;
    }

    public List<PositionVO> getPosition() {
        return position;
    }

    public void setPosition(List<PositionVO> position) {
        this.position = position;
    }

    public List<String> getTableFieldType() {
        return tableFieldType;
    }

    public void setTableFieldType(List<String> tableFieldType) {
        this.tableFieldType = tableFieldType;
    }

    public List<String> getTableListName() {
        return tableListName;
    }

    public void setTableListName(List<String> tableListName) {
        this.tableListName = tableListName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
