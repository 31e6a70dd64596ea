/*
 * Translates a preset template number into the algorithm API path that recognizes it. Each
 * constant pairs a template-number constant with an API constant, and getValue scans values() in
 * declaration order to find the match. IDCF and IDCB point at the same API, so the mapping is
 * many-to-one and cannot be reversed to a single template.
 */
package kd.ai.cvp.common.Enum;

import kd.ai.cvp.common.OcrConstantCommon.PersetTemplate;
import kd.ai.cvp.common.OcrConstantCommon.PresetApi;

/**
 * 预置模板编码 -> 算法接口
 * OPM-BankReceipt 有新旧两个接口，取代码中带业务入参处理的 /template/bankTicket
 */
public enum AlgoApiEnum {
    BC(PersetTemplate.NUM_BC, PresetApi.API_RECOGNIZE),
    COR(PersetTemplate.NUM_COR, PresetApi.API_DEMISSION),
    COD(PersetTemplate.NUM_COD, PresetApi.API_EDUCATION),
    DIPLOMA(PersetTemplate.NUM_DIPLOMA, PresetApi.API_DIPLOMA),
    TT(PersetTemplate.NUM_TT, PresetApi.API_TRAIN),
    INVOICE_FIV(PersetTemplate.NUM_INVOICE_FIV, PresetApi.API_RECOGNITION_FIV),
    BR(PersetTemplate.NUM_BR, PresetApi.API_BANK_TICKET),
    IDCF(PersetTemplate.NUM_IDCF, PresetApi.API_ID_CARD),
    IDCB(PersetTemplate.NUM_IDCB, PresetApi.API_ID_CARD),
    DELIVERY(PersetTemplate.NUM_DELIVERY, PresetApi.API_DELIVERY_BILL),
    DLF(PersetTemplate.NUM_DLF, PresetApi.API_DLF),
    PASSPORT(PersetTemplate.NUM_PASSPORT, PresetApi.API_PASSPORT),
    GR(PersetTemplate.NUM_GR, PresetApi.API_GR),
    GD(PersetTemplate.NUM_GD, PresetApi.API_GD),
    GS(PersetTemplate.NUM_GS, PresetApi.API_GS),
    GT(PersetTemplate.NUM_GT, PresetApi.API_GT),
    GT_SR(PersetTemplate.NUM_GT_SR, PresetApi.API_GT_SR),
    GT_PRESET(PersetTemplate.NUM_GT_PRESET, PresetApi.API_GT_PRESET),
    PAYMENTRECORD(PersetTemplate.NUM_PAYMENTRECORD, PresetApi.API_PAYMENT_RECORD);

    private final String templateNumber;
    private final String api;

    AlgoApiEnum(String templateNumber, String api) {
        this.templateNumber = templateNumber;
        this.api = api;
    }

    /**
     * equals is called on the stored number, so a null argument just fails to match. The first
     * matching constant wins, and a number that matches none returns null, which callers have to
     * handle.
     */
    public static String getValue(String templateNumber) {
        for (AlgoApiEnum e : values()) {
            if (e.templateNumber.equals(templateNumber)) {
                return e.api;
            }
        }
        return null;
    }
}
