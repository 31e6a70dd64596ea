/*
 * Holds two table lists, payment rows and targeting rows, each as a separate list.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class TableIE implements Serializable {

    private static final long serialVersionUID = 6194532334578033881L;

    /**
     * The fields are package-private, not private, so code in this package can bypass the
     * accessors.
     */
    List<ContractRow> payment;

    //标的物
    List<TargetingRow> targeting;

    public List<TargetingRow> getTargeting() {
        return targeting;
    }

    public void setTargeting(List<TargetingRow> targeting) {
        this.targeting = targeting;
    }

    public List<ContractRow> getPayment() {
        return payment;
    }

    public void setPayment(List<ContractRow> payment) {
        this.payment = payment;
    }
}
