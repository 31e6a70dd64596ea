/*
 * One payment row of a contract, holding the money, phase and ratio of a payment, each as a
 * GeneralIEResult.Dict.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

public class ContractRow implements Serializable{
	private static final long serialVersionUID = -5924494750055295911L;
	
	/**
	 * The field names use underscores and the accessors follow them, so the property names stay
	 * payment_money, phase_of_payment and ratio_of_payment.
	 */
	private GeneralIEResult.Dict payment_money;
	private GeneralIEResult.Dict phase_of_payment;
	private GeneralIEResult.Dict ratio_of_payment;
	
	public GeneralIEResult.Dict getPayment_money() {
		return payment_money;
	}
	public void setPayment_money(GeneralIEResult.Dict payment_money) {
		this.payment_money = payment_money;
	}
	public GeneralIEResult.Dict getPhase_of_payment() {
		return phase_of_payment;
	}
	public void setPhase_of_payment(GeneralIEResult.Dict phase_of_payment) {
		this.phase_of_payment = phase_of_payment;
	}
	public GeneralIEResult.Dict getRatio_of_payment() {
		return ratio_of_payment;
	}
	public void setRatio_of_payment(GeneralIEResult.Dict ratio_of_payment) {
		this.ratio_of_payment = ratio_of_payment;
	}

}
