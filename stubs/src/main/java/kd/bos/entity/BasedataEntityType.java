// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a basedata entity.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }
}
