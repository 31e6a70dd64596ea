/*
 * Stores the four corners of a layout region as separate Coordinate values.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.ai.cvp.entity.ie.GeneralIEResult.Coordinate;

public class LayoutLocation implements Serializable {

    private static final long serialVersionUID = -5429021532416527242L;

    //左下角
    private Coordinate left_bottom;
    //左上角
    private Coordinate left_top;
    //右下角
    private Coordinate right_bottom;
    //右上角
    private Coordinate right_top;

    /**
     * Returns the stored Coordinate reference itself, so changes made to it through this getter
     * affect this location.
     */
    public Coordinate getLeft_bottom() {
        return left_bottom;
    }

    public void setLeft_bottom(Coordinate left_bottom) {
        this.left_bottom = left_bottom;
    }

    public Coordinate getLeft_top() {
        return left_top;
    }

    public void setLeft_top(Coordinate left_top) {
        this.left_top = left_top;
    }

    public Coordinate getRight_bottom() {
        return right_bottom;
    }

    public void setRight_bottom(Coordinate right_bottom) {
        this.right_bottom = right_bottom;
    }

    public Coordinate getRight_top() {
        return right_top;
    }

    public void setRight_top(Coordinate right_top) {
        this.right_top = right_top;
    }
}
