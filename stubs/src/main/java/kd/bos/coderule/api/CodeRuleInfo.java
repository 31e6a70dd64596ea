// Stand-in for the Kingdee Cosmic platform (kd.bos): a code rule (running number rule) of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
