/*
 * Carries one row of a detail sub-table pulled from a document, with each column (name, origin,
 * pricing, tax, delivery and so on) held as a GeneralIEResult.Dict value. The class is a passive
 * container: every setter stores the reference it is given and every getter hands the same
 * reference back, with no parsing, defaulting or cross-checks, so each column stays null until
 * something sets it.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
  明细子表
 */
public class TargetingRow implements Serializable {

    /**
     * Fixed so that serialized rows stay readable after the class changes; altering this number
     * makes previously serialized instances fail to deserialize with an InvalidClassException.
     */
    private static final long serialVersionUID = 150595026524553651L;
    
    //名称
    private GeneralIEResult.Dict targetName;
    //产地
    private GeneralIEResult.Dict origin;
    //制造商
    private GeneralIEResult.Dict manufacturer;
    //品牌
    private GeneralIEResult.Dict brand;
    //物料
    private GeneralIEResult.Dict material;
    //颜色
    private GeneralIEResult.Dict color;
    //规格
    private GeneralIEResult.Dict specification;
    //型号
    private GeneralIEResult.Dict model;
    //型号规格
    private GeneralIEResult.Dict modelAndSpecification;
    //单位
    private GeneralIEResult.Dict unit;
    //数量
    private GeneralIEResult.Dict quantity;
    //单价
    private GeneralIEResult.Dict unitPrice;
    //含税单价
    private GeneralIEResult.Dict priceIncludeTax;
    //含税金额
    private GeneralIEResult.Dict amountIncludeTax;
    //不含税金额
    private GeneralIEResult.Dict amountExcludeTax;
    //合计
    private GeneralIEResult.Dict total;
    //税额
    private GeneralIEResult.Dict taxAssessment;
    //税率
    private GeneralIEResult.Dict taxRate;
    //价税合计
    private GeneralIEResult.Dict taxInclusiveTotalAmount;
    //交货日期
    private GeneralIEResult.Dict deliveryTime;
    //交货地址
    private GeneralIEResult.Dict deliveryPlace;
    //责任人
    private GeneralIEResult.Dict personIncharge;
    //运输费用
    private GeneralIEResult.Dict shipingFee;

    /**
     * Returns the stored Dict itself, not a copy, so a caller that mutates it changes this row
     * too; the same holds for every getter below.
     */
    public GeneralIEResult.Dict getTargetName() {
        return targetName;
    }

    /**
     * Accepts null and overwrites any earlier value; like every setter here it performs no
     * validation.
     */
    public void setTargetName(GeneralIEResult.Dict targetName) {
        this.targetName = targetName;
    }

    public GeneralIEResult.Dict getOrigin() {
        return origin;
    }

    public void setOrigin(GeneralIEResult.Dict origin) {
        this.origin = origin;
    }

    public GeneralIEResult.Dict getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(GeneralIEResult.Dict manufacturer) {
        this.manufacturer = manufacturer;
    }

    public GeneralIEResult.Dict getBrand() {
        return brand;
    }

    public void setBrand(GeneralIEResult.Dict brand) {
        this.brand = brand;
    }

    public GeneralIEResult.Dict getMaterial() {
        return material;
    }

    public void setMaterial(GeneralIEResult.Dict material) {
        this.material = material;
    }

    public GeneralIEResult.Dict getColor() {
        return color;
    }

    public void setColor(GeneralIEResult.Dict color) {
        this.color = color;
    }

    public GeneralIEResult.Dict getSpecification() {
        return specification;
    }

    public void setSpecification(GeneralIEResult.Dict specification) {
        this.specification = specification;
    }

    public GeneralIEResult.Dict getModel() {
        return model;
    }

    public void setModel(GeneralIEResult.Dict model) {
        this.model = model;
    }

    /**
     * The combined model-and-specification column is stored apart from model and specification,
     * and setting one never updates the other two, so a caller reading all three must decide which
     * to use.
     */
    public GeneralIEResult.Dict getModelAndSpecification() {
        return modelAndSpecification;
    }

    public void setModelAndSpecification(GeneralIEResult.Dict modelAndSpecification) {
        this.modelAndSpecification = modelAndSpecification;
    }

    public GeneralIEResult.Dict getUnit() {
        return unit;
    }

    public void setUnit(GeneralIEResult.Dict unit) {
        this.unit = unit;
    }

    public GeneralIEResult.Dict getQuantity() {
        return quantity;
    }

    /**
     * Quantity, prices, amounts and tax are kept as independent Dict values rather than numbers;
     * nothing here computes or checks relations such as quantity times unit price, so a row may
     * hold figures that do not add up.
     */
    public void setQuantity(GeneralIEResult.Dict quantity) {
        this.quantity = quantity;
    }

    public GeneralIEResult.Dict getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(GeneralIEResult.Dict unitPrice) {
        this.unitPrice = unitPrice;
    }

    public GeneralIEResult.Dict getPriceIncludeTax() {
        return priceIncludeTax;
    }

    public void setPriceIncludeTax(GeneralIEResult.Dict priceIncludeTax) {
        this.priceIncludeTax = priceIncludeTax;
    }

    public GeneralIEResult.Dict getAmountIncludeTax() {
        return amountIncludeTax;
    }

    public void setAmountIncludeTax(GeneralIEResult.Dict amountIncludeTax) {
        this.amountIncludeTax = amountIncludeTax;
    }

    public GeneralIEResult.Dict getAmountExcludeTax() {
        return amountExcludeTax;
    }

    public void setAmountExcludeTax(GeneralIEResult.Dict amountExcludeTax) {
        this.amountExcludeTax = amountExcludeTax;
    }

    /**
     * The total is stored as given and is not derived from the amount or tax columns.
     */
    public GeneralIEResult.Dict getTotal() {
        return total;
    }

    public void setTotal(GeneralIEResult.Dict total) {
        this.total = total;
    }

    public GeneralIEResult.Dict getTaxAssessment() {
        return taxAssessment;
    }

    public void setTaxAssessment(GeneralIEResult.Dict taxAssessment) {
        this.taxAssessment = taxAssessment;
    }

    public GeneralIEResult.Dict getTaxRate() {
        return taxRate;
    }

    /**
     * No range or format is enforced on the tax rate; the Dict is stored exactly as passed.
     */
    public void setTaxRate(GeneralIEResult.Dict taxRate) {
        this.taxRate = taxRate;
    }

    public GeneralIEResult.Dict getTaxInclusiveTotalAmount() {
        return taxInclusiveTotalAmount;
    }

    public void setTaxInclusiveTotalAmount(GeneralIEResult.Dict taxInclusiveTotalAmount) {
        this.taxInclusiveTotalAmount = taxInclusiveTotalAmount;
    }

    /**
     * Delivery time is a Dict rather than a Date, so any date parsing belongs to the code that
     * reads the row.
     */
    public GeneralIEResult.Dict getDeliveryTime() {
        return deliveryTime;
    }

    public void setDeliveryTime(GeneralIEResult.Dict deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    public GeneralIEResult.Dict getDeliveryPlace() {
        return deliveryPlace;
    }

    public void setDeliveryPlace(GeneralIEResult.Dict deliveryPlace) {
        this.deliveryPlace = deliveryPlace;
    }

    public GeneralIEResult.Dict getPersonIncharge() {
        return personIncharge;
    }

    public void setPersonIncharge(GeneralIEResult.Dict personIncharge) {
        this.personIncharge = personIncharge;
    }

    public GeneralIEResult.Dict getShipingFee() {
        return shipingFee;
    }

    /**
     * Last of the column accessors; adding a column means adding a field with its own getter and
     * setter, since nothing here iterates over the columns generically.
     */
    public void setShipingFee(GeneralIEResult.Dict shipingFee) {
        this.shipingFee = shipingFee;
    }
}
