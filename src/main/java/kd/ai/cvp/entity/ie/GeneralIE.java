/*
 * Holds the contract fields pulled out of one document, each stored as a list of Dict values so a
 * field can carry several candidates or none. Nothing is computed here: an extractor fills the
 * lists through the setters and readers take them back through the getters. Every list stays null
 * until its setter runs, and no default empty list is created, so readers must check for null
 * before iterating. Each field is set on its own, with no order needed between the calls.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

import kd.ai.cvp.entity.ie.GeneralIEResult.Dict;

public class GeneralIE implements Serializable {

    /**
     * Fixed so that serialized copies stay readable after compatible changes; changing this number
     * makes older serialized forms fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = 74794256164477170L;

    /**
     * Every field below is a List of Dict rather than a String, so one field can hold zero, one or
     * many extracted values; an empty list and null are different states and both can occur.
     */
    private List<Dict> part_a;          //甲方
    private List<Dict> part_b;          //乙方
    private List<Dict> project_num;     //项目编号
    private List<Dict> contract_num;    //合同编号
    private List<Dict> contract_name;   //合同名称

    /**
     * The party fields come in part_a and part_b pairs with identical types; when adding a field
     * for one party, add the matching one for the other so that both sides stay symmetric.
     */
    private List<Dict> part_a_account_num;  //甲方银行账户
    private List<Dict> part_b_account_num;  //乙方银行账户

    private List<Dict> part_a_account;      //甲方开户名称
    private List<Dict> part_b_account;      //乙方开户名称

    private List<Dict> part_a_bank;         //甲方开户行
    private List<Dict> part_b_bank;         //乙方开户行

    private List<Dict> part_a_address;      //甲方地址
    private List<Dict> part_b_address;      //乙方地址

    /**
     * Codes, phone numbers and fax numbers are kept as Dict lists with no format check, so any
     * validation has to happen where the values are read.
     */
    private List<Dict> part_a_uscc;         //甲方信用代码
    private List<Dict> part_b_uscc;         //乙方信用代码

    private List<Dict> part_a_phone;        //甲方电话
    private List<Dict> part_b_phone;        //乙方电话

    private List<Dict> part_a_fax;          //甲方传真
    private List<Dict> part_b_fax;          //乙方传真

    private List<Dict> part_a_email;        //甲方邮箱
    private List<Dict> part_b_email;        //乙方邮箱

    private List<Dict> part_a_contacts;     //甲方联系人
    private List<Dict> part_b_contacts;     //乙方联系人

    /**
     * The capitalised amount and the numeric amount are stored independently, and nothing here
     * checks that they agree, so two different values can sit side by side.
     */
    private List<Dict> amount_capital;      //大写金额
    private List<Dict> amount;              //合同金额
    /**
     * Tax amount, currency and tax rate are not numeric types here, so no parsing or rounding
     * happens in this class.
     */
    private List<Dict> tax_amount;          //税额
    private List<Dict> currency;            //货币类型
    private List<Dict> tax_rate;            //税率
    /**
     * Dates are held as Dict lists rather than date types, so no date format is enforced when they
     * are set.
     */
    private List<Dict> signing_date;        //签订日期
    private List<Dict> delivery_date;       //交货日期
    private List<Dict> place_of_delivery;   //交货地点
    private List<Dict> method_of_payment;   //付款方式

    /**
     * Each getter returns the stored list itself, not a copy, so changes a caller makes to it are
     * visible through this object; it returns null if the setter was never called.
     */
    public List<Dict> getPart_a() {
        return part_a;
    }

    /**
     * Each setter keeps the caller's list reference as given, so later changes to that list show
     * through here; passing null clears the field.
     */
    public void setPart_a(List<Dict> part_a) {
        this.part_a = part_a;
    }

    /**
     * The getter and setter names mirror the underscored field names, so bean-style access exposes
     * properties such as part_b; renaming a field without its accessor pair breaks that match.
     */
    public List<Dict> getPart_b() {
        return part_b;
    }

    public void setPart_b(List<Dict> part_b) {
        this.part_b = part_b;
    }

    public List<Dict> getProject_num() {
        return project_num;
    }

    public void setProject_num(List<Dict> project_num) {
        this.project_num = project_num;
    }

    public List<Dict> getContract_num() {
        return contract_num;
    }

    public void setContract_num(List<Dict> contract_num) {
        this.contract_num = contract_num;
    }

    public List<Dict> getContract_name() {
        return contract_name;
    }

    public void setContract_name(List<Dict> contract_name) {
        this.contract_name = contract_name;
    }

    public List<Dict> getPart_a_account_num() {
        return part_a_account_num;
    }

    public void setPart_a_account_num(List<Dict> part_a_account_num) {
        this.part_a_account_num = part_a_account_num;
    }

    public List<Dict> getPart_b_account_num() {
        return part_b_account_num;
    }

    public void setPart_b_account_num(List<Dict> part_b_account_num) {
        this.part_b_account_num = part_b_account_num;
    }

    public List<Dict> getPart_a_account() {
        return part_a_account;
    }

    public void setPart_a_account(List<Dict> part_a_account) {
        this.part_a_account = part_a_account;
    }

    public List<Dict> getPart_b_account() {
        return part_b_account;
    }

    public void setPart_b_account(List<Dict> part_b_account) {
        this.part_b_account = part_b_account;
    }

    public List<Dict> getPart_a_bank() {
        return part_a_bank;
    }

    public void setPart_a_bank(List<Dict> part_a_bank) {
        this.part_a_bank = part_a_bank;
    }

    public List<Dict> getPart_b_bank() {
        return part_b_bank;
    }

    public void setPart_b_bank(List<Dict> part_b_bank) {
        this.part_b_bank = part_b_bank;
    }

    public List<Dict> getPart_a_address() {
        return part_a_address;
    }

    public void setPart_a_address(List<Dict> part_a_address) {
        this.part_a_address = part_a_address;
    }

    public List<Dict> getPart_b_address() {
        return part_b_address;
    }

    public void setPart_b_address(List<Dict> part_b_address) {
        this.part_b_address = part_b_address;
    }

    public List<Dict> getPart_a_uscc() {
        return part_a_uscc;
    }

    public void setPart_a_uscc(List<Dict> part_a_uscc) {
        this.part_a_uscc = part_a_uscc;
    }

    public List<Dict> getPart_b_uscc() {
        return part_b_uscc;
    }

    public void setPart_b_uscc(List<Dict> part_b_uscc) {
        this.part_b_uscc = part_b_uscc;
    }

    public List<Dict> getPart_a_phone() {
        return part_a_phone;
    }

    public void setPart_a_phone(List<Dict> part_a_phone) {
        this.part_a_phone = part_a_phone;
    }

    public List<Dict> getPart_b_phone() {
        return part_b_phone;
    }

    public void setPart_b_phone(List<Dict> part_b_phone) {
        this.part_b_phone = part_b_phone;
    }

    public List<Dict> getPart_a_fax() {
        return part_a_fax;
    }

    public void setPart_a_fax(List<Dict> part_a_fax) {
        this.part_a_fax = part_a_fax;
    }

    public List<Dict> getPart_b_fax() {
        return part_b_fax;
    }

    public void setPart_b_fax(List<Dict> part_b_fax) {
        this.part_b_fax = part_b_fax;
    }

    public List<Dict> getPart_a_email() {
        return part_a_email;
    }

    public void setPart_a_email(List<Dict> part_a_email) {
        this.part_a_email = part_a_email;
    }

    public List<Dict> getPart_b_email() {
        return part_b_email;
    }

    public void setPart_b_email(List<Dict> part_b_email) {
        this.part_b_email = part_b_email;
    }

    public List<Dict> getPart_a_contacts() {
        return part_a_contacts;
    }

    public void setPart_a_contacts(List<Dict> part_a_contacts) {
        this.part_a_contacts = part_a_contacts;
    }

    public List<Dict> getPart_b_contacts() {
        return part_b_contacts;
    }

    public void setPart_b_contacts(List<Dict> part_b_contacts) {
        this.part_b_contacts = part_b_contacts;
    }

    public List<Dict> getAmount_capital() {
        return amount_capital;
    }

    public void setAmount_capital(List<Dict> amount_capital) {
        this.amount_capital = amount_capital;
    }

    /**
     * Java serialization of this object writes each list together with its Dict elements, so it
     * throws NotSerializableException if the list implementation or Dict is not serializable.
     */
    public List<Dict> getAmount() {
        return amount;
    }

    public void setAmount(List<Dict> amount) {
        this.amount = amount;
    }

    public List<Dict> getTax_amount() {
        return tax_amount;
    }

    public void setTax_amount(List<Dict> tax_amount) {
        this.tax_amount = tax_amount;
    }

    public List<Dict> getCurrency() {
        return currency;
    }

    public void setCurrency(List<Dict> currency) {
        this.currency = currency;
    }

    public List<Dict> getTax_rate() {
        return tax_rate;
    }

    public void setTax_rate(List<Dict> tax_rate) {
        this.tax_rate = tax_rate;
    }

    public List<Dict> getSigning_date() {
        return signing_date;
    }

    public void setSigning_date(List<Dict> signing_date) {
        this.signing_date = signing_date;
    }

    public List<Dict> getDelivery_date() {
        return delivery_date;
    }

    public void setDelivery_date(List<Dict> delivery_date) {
        this.delivery_date = delivery_date;
    }

    public List<Dict> getPlace_of_delivery() {
        return place_of_delivery;
    }

    public void setPlace_of_delivery(List<Dict> place_of_delivery) {
        this.place_of_delivery = place_of_delivery;
    }

    public List<Dict> getMethod_of_payment() {
        return method_of_payment;
    }

    public void setMethod_of_payment(List<Dict> method_of_payment) {
        this.method_of_payment = method_of_payment;
    }
}
