/*
 * Adds the id, number and name of the chosen base data record to the F7 request. One object
 * therefore carries both the requested type and the user's selection.
 */
package kd.ai.cvp.entity;

/**
 * F7选择结果，页面缓存 <pageId>_returnEntity；选择后带回所选基础资料的id、编码和名称
 */
public class TieShowF7ResultVO extends TieShowF7VO {

    private String id;
    private String number;
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
