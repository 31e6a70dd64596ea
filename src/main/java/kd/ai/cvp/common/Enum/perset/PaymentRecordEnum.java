/*
 * Lists the fields of a payment record, pairing each machine key with its Chinese display label,
 * and serves label lookups by key through the PersetEnum contract.
 */
package kd.ai.cvp.common.Enum.perset;

public enum PaymentRecordEnum implements PersetEnum{
    /*收款方(merchant）、支付金额(money）、支付时间(datetime）、支付状态(state）、摘要/附言(postscript）、支付方式(method）、商品说明(description）*/
    MERCHANT("merchant","收款方"),
    MONEY("money","支付金额"),
    DATETIME("datetime","支付时间"),
    /**
     * The key is "state" although the constant is STATUS, so lookups must pass "state".
     */
    STATUS("state","支付状态"),
    POSTSCRIPT("postscript","摘要/附言"),
    METHOD("method","支付方式"),
    DESCRIPTION("description","商品说明");

    private String key;
    private String value;
    PaymentRecordEnum(String key, String value) {
        this.key = key;
        this.value = value;
    }
    @Override
    public String getKey() {
        return this.key;
    }
    @Override
    public String getValue(String key) { // 根据key获取具体值
        for (PaymentRecordEnum e : PaymentRecordEnum.values()) {
            if (e.getKey().equals(key)) {
                return e.value;
            }
        }
        return null;
    }
    @Override
    public String getValue() {
        return value;
    }
}
