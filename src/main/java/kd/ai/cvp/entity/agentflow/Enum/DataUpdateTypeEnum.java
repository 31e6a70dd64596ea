/*
 * Two update kinds, each carrying the lowercase string that getType returns; for example UPDATE
 * gives "update".
 */
package kd.ai.cvp.entity.agentflow.Enum;

public enum DataUpdateTypeEnum {

    INSERT ("insert"),
    UPDATE ("update");

    private String type;


    DataUpdateTypeEnum(String type){
        this.type = type;
    }

    public String getType(){
        return this.type;
    }
}
