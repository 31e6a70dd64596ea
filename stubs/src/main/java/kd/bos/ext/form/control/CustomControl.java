// Stand-in for the Kingdee Cosmic platform (kd.bos): a custom (front-end component) control; records the data sent to it.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;
    private final List<Object> allData = new ArrayList<>();

    public void setData(Object data) {
        this.data = data;
        allData.add(data);
    }

    /** The data of the last setData. */
    public Object getData() {
        return data;
    }

    /** The data of every setData, oldest first. */
    public List<Object> getAllData() {
        return allData;
    }
}
