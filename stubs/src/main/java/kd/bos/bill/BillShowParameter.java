// Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters of a bill to show (form parameters and the bill's primary key).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
