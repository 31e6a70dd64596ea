/*
 * Describes one field definition: its name and code, a flag saying whether it belongs to an entry
 * table, and that table's name and code.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class MserviceRetCoreVO implements Serializable {

    private static final long serialVersionUID = -745502575419474639L;

    //字段名称
    private String fname;
    //字段编码
    private String fnumber;
    //是否属于分录字段
    private String fisTableField;
    //分录名称
    private String ftableName;
    //分录编码
    private String ftableNumber;

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getFnumber() {
        return fnumber;
    }

    public void setFnumber(String fnumber) {
        this.fnumber = fnumber;
    }

    public String getFtableName() {
        return ftableName;
    }

    public void setFtableName(String ftableName) {
        this.ftableName = ftableName;
    }

    public String getFtableNumber() {
        return ftableNumber;
    }

    public void setFtableNumber(String ftableNumber) {
        this.ftableNumber = ftableNumber;
    }

    public String getFisTableField() {
        return fisTableField;
    }

    public void setFisTableField(String fisTableField) {
        this.fisTableField = fisTableField;
    }
}
