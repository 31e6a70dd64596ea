// Stand-in for the Kingdee Cosmic platform (kd.bos): a control of a form.
package kd.bos.form.control;

public class Control {
    private String key;
    private boolean invisible;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setVisible(boolean visible) {
        this.invisible = !visible;
    }
}
