/*
 * Groups the constants of the OCR recognition feature into nested holder classes: entity keys and
 * field names, path fragments of the preset recognition endpoints, preset template numbers, form,
 * button and parameter keys, and invocation status codes. Callers read them as static fields, and
 * no member holds logic. Each class declares a private constructor, so none can be instantiated.
 * The nesting keeps same-named fields apart: OcrSynBusiness.CREATE_DATE and
 * OcrInvokeInfo.CREATE_DATE both hold "createdate" but belong to different entities, so callers
 * must pick the holder that matches the entity they query.
 */
package kd.ai.cvp.common;

/**
 * ocr常量
 *
 */
public class OcrConstantCommon {

    /**
     * The private constructor blocks instantiation, leaving the class only as a namespace for the
     * nested holders below.
     */
    private OcrConstantCommon() {
    }

    /**
     * 计划同步业务对象
     */
    public static class OcrSynBusiness {
        /**
         * The private constructor keeps this holder static-only, like every other holder in this
         * class.
         */
        private OcrSynBusiness() {
        }

        /**
         * Entity key of the plan synchronization business object. The five constants after it are
         * field names on that entity, so they only make sense together with this key.
         */
        public static final String ENTITY_KEY = "cvp_plan_syn_business";
        /**
         * The field names are plain lowercase strings and must match the entity's field keys
         * exactly, including case.
         */
        public static final String ID = "id";
        public static final String PLAN_NUMBER = "plannumber";
        public static final String ENTITY_NUMBER = "entitynumber";
        public static final String CREATOR_ID = "creatorid";
        public static final String CREATE_DATE = "createdate";
    }



    /**
     * ocr智能识别
     * 通用
     */
    public static class OcrCommon {
        /**
         * The private constructor keeps this holder static-only.
         */
        private OcrCommon() {
        }

        /**
         * Two labels that tell plain string parameters apart from file parameters when HTTP call
         * arguments are grouped.
         */
        public static final String HTTP_PARAMS_TYPE_STRING = "stringParams";
        public static final String HTTP_PARAMS_TYPE_FILE = "fileParams";

        public static final String PRO_CVPD = "PROCVPD";
        public static final String PRO_CVPR = "PROCVPR";
        public static final String PRO_CVPRN = "PROCVPRN";

        /**
         * These two identifiers sit apart from the PRO_ group above and are used as exact strings.
         */
        public static final String CVPB = "AI_CVPB";
        public static final String CVPP = "AI_CVPP";

        /**
         * Declared as a long literal, so it can be passed straight to wait-time parameters typed
         * long. The unit is set where it is used.
         */
        public static final long LICENSE_LOCK_WAIT_TIME = 2000L;

        /**
         * These three values are text, not booleans, so callers must compare them with equals on
         * strings rather than parse them.
         */
        public static final String USER_CLOUD_TYPE_PUBLIC = "ture";
        public static final String USER_CLOUD_TYPE_PRIVATE = "false";
        public static final String USER_CLOUD_TYPE_OTHER = "";

        //流程版
        public static final long LICENSE_FLOW_EDITION_GROUP_ID = 506L;
        //设计版
        public static final long LICENSE_DESIGN_GROUP_ID = 126L;
        //预装版
        public static final int LICENSE_PRESET_GENERALTABLE_CONSUMED_TIMES = 5;

        /**
         * Name of the cache used by this feature. Every reader and writer must use the same key to
         * share entries.
         */
        public static final String KEY_CACHE = "ai_cvp_cache";

        /**
         * Unlike the other members, this is an instance field. Final fixes only the array
         * reference, not its eight elements.
         */
        public final String[] LIC_VOLIAD_CODES = new String[]{"0", "30001", "30002", "30003",
                "30005", "30006", "30007", "30008"};

        //开始时间
        public static final String BEGIN_DATE = "beginDate";

        //截止时间
        public static final String END_DATE = "endDate";

        /**
         * Permission item identifier kept exactly as written. Any change in the text would point
         * at a different permission item.
         */
        public static final String OCR_RIGHT_PERM_ITEM_ID = "4WJRLTE6NY56"; // ocr权限标识
    }


    /**
     * ocr智能识别
     * 预装模板-API
     */
    public static class PresetApi {
        /**
         * The private constructor keeps this holder static-only. The paths below are relative
         * fragments that start with a slash.
         */
        private PresetApi() {
        }

        /**
         * 1. 通用卡证OCR
         */
        public static final String API_RECOGNIZE = "/presetocr/bankcard/recognize";

        /**
         * 2. 离职证明识别
         */
        public static final String API_DEMISSION = "/demission/recognize";

        /**
         * 3. 学历证书识别
         */
        public static final String API_EDUCATION = "/education/recognize";

        /**
         * 4. 证书识别
         */
        public static final String API_DIPLOMA = "/diploma/recognize";

        /**
         * 5. 火车票识别
         */
        public static final String API_TRAIN = "/train/recognition";

        /**
         * 6. 增值税发票识别_5项 VATInvoice
         * Invoice
         */
        public static final String API_RECOGNITION_FIV = "/vatinvoice/recognition/five";

        /**
         * 7. (新)支票识别 bankTicket
         * bankTicketWithNlp
         */
        public static final String API_BANK_TICKET_WITH_NLP = "/template/bankTicketWithNlp";

        /**
         * 8. (旧)支票识别 bankTicket
         * bankTicketWithNlp
         */
        public static final String API_BANK_TICKET = "/template/bankTicket";

        /**
         * 9. 身份证 idcard
         */
        public static final String API_ID_CARD = "/presetocr/idcard/recognize";

        /**
         * 10. 送货单识别
         */
        public static final String API_DELIVERY_BILL = "/delivery/recognize";

        /**
         * 11. 驾驶证识别
         */
        public static final String API_DLF = "/presetocr/drivingLicense/recognize/front";

        /**
         * 12. 护照识别
         * passport
         */
        public static final String API_PASSPORT = "/presetocr/passport/recognize";

        /**
         * 13. 通用识别
         * general
         */
        public static final String API_GR = "/presetocr/general/recognition";

        /**
         * 14. 通用检测
         * general
         */
        public static final String API_GD = "/presetocr/general/detection";

        /**
         * 15. 通用定位
         * general
         */
        public static final String API_GS = "/presetocr/general/spotting";

        /**
         * 通用表格识别
         */
        public static final String API_GT = "/table/generalTableRec/pdf";

        /**
         * 通用表格识别
         */
        public static final String API_GT_SR = "/table/generalTableRec/statesmentRec";

        /**
         * 通用表格识别
         * 智能模板
         */
        public static final String API_GT_PRESET = "/table/generalTableRec/rec";

        /**
         * 16.收款记录识别
         */
        public static final String API_PAYMENT_RECORD = "/nlpservice/paymentExtract";

    }


    /**
     * ocr智能识别
     * 预装测试模板，预装正式模板
     */
    public static class PersetTemplate {

        /**
         * The private constructor keeps this holder static-only.
         */
        private PersetTemplate() {
        }

        //OPM-证明材料识别
        public static final String NUM_GT_SR = "OPM-StatesmentRec";

        //OPM-通用识别
        public static final String NUM_GR = "OPM-GeneralRecognition";

        //OPM-通用检测
        public static final String NUM_GD = "OPM-GeneralDetection";

        //OPM-通用定位
        public static final String NUM_GS = "OPM-GeneralSpotting";

        //OPM-通用表格识别
        public static final String NUM_GT = "OPM-GeneralTable";

        //OPM-驾驶证正面
        public static final String NUM_DLF = "OPM-DrivingLicenseFront";

        //OPM-驾驶证副面
        public static final String NUM_DLB = "OPM-DrivingLicenseBack";

        //OPM-护照识别
        public static final String NUM_PASSPORT = "OPM-Passport";

        //OPM-离职证明
        public static final String NUM_COR = "OPM-CertificateOfResignation";

        //OPM-通用卡证OCR
        public static final String NUM_BC = "OPM-BankCard";

        //OPM-学历证书识别
        public static final String NUM_COD = "OPM-CertificateOfDegree";

        //OPM-证书识别
        public static final String NUM_DIPLOMA = "OPM-Diploma";

        //OPM-火车票识别
        public static final String NUM_TT = "OPM-TrainTicket";

        //OPM-增值税发票识别
        public static final String NUM_INVOICE_FIV = "OPM-Invoice";

        //OPM-(新)支票识别
        public static final String NUM_BR_NLP = "OPM-BankReceipt";

        //OPM-(旧)支票识别
        public static final String NUM_BR = "OPM-BankReceipt";

        //OPM-营业执照识别
        public static final String NUM_BL = "OPM-BusinessLicense";

        //OPM-定额发票识别
        public static final String NUM_QI = "OPM-QuataInvoice";

        //OPM-身份证识别正面
        public static final String NUM_IDCF = "OPM-IDCardFront";

        //OPM-身份证识别副面
        public static final String NUM_IDCB = "OPM-IdCardBack";

        //OPM-送货单识别
        public static final String NUM_DELIVERY = "OPM-Delivery";

        //正面参数值
        public static final String PARAM_FRONT = "FRONT";

        //副面参数值
        public static final String PARAM_BACK = "BACK";
        //OPM-通用表格智能识别
        public static final String NUM_GT_PRESET = "OPM-GeneralTablePreset";

        //OPM-收款记录识别
        public static final String NUM_PAYMENTRECORD = "OPM-PaymentRecord";

        //表单标识
        public static final String FROM_ID_PERSET = "cvp_perset_template_test";

        //表单标识
        public static final String FROM_ID_VIEW = "cvp_perset_template_view";

        /**
         * Parameter key under which the preset template's primary key is carried between pages.
         */
        public static final String PERSET_PKID = "pkId";

        /**
         * Key of an operation parameter. OPERATE_TEST is a separate value and not a key.
         */
        public static final String OPERATE_KEY = "operate_key";

        /**
         * Operation value for a template test. It is kept apart from the button key
         * BTN_TEST_PERSET_TEMPLATE, which has different text.
         */
        public static final String OPERATE_TEST = "operate_test";

        //测试图片路径
        public static final String KEY_TEST_PATH = "testImagePath";

        //按钮标识
        public static final String TOOLBARAP = "toolbarap";

        //保存并刷新
        public static final String BNTREFRESH = "bntrefresh";

        //模板测试按钮标识
        public static final String BTN_TEST_PERSET_TEMPLATE = "testpersettemplate";

        //图纸标注按钮标识
        public static final String BTN_SAMPLE_DRAWING = "sampledrawing";

        //模型测试
        public static final String KEY_MODELTEST = "modelTest";

        //初始化演示数据
        public static final String KEY_CALLDEMO = "initData";
    }

    /**
     * ocr智能识别
     * 调用详单
     */
    public static class OcrInvokeInfo {

        /**
         * The private constructor keeps this holder static-only.
         */
        private OcrInvokeInfo() {
        }

        /**
         * Entity key of the API invocation detail records. The constants up to STATUS are field
         * names on that entity.
         */
        public static final String KEY_CVP_API = "cvp_api_invoke_info";

        //追踪ID
        public static final String TRACE_ID = "traceid";

        //调用时间
        public static final String CREATE_DATE = "createdate";

        //API ID
        public static final String CALL_OBJECT_ID = "callobjectid";

        //API名称
        public static final String CALL_OBJECT_NAME = "callobjectname";

        //模板ID
        public static final String TEMPLATE_ID = "templateid";

        //模板名称
        public static final String TEMPLATE_NAME = "templatename";

        //错误码
        public static final String ERROR_CODE = "errorcode";

        //调用时长
        public static final String CALL_TIME = "calltime";

        //调用用户ID
        public static final String USER_ID = "userid";

        //调用用户名称
        public static final String USER_NAME = "username";

        //计费明细 存储结果扣费明细
        public static final String result_info = "resultinfo";

        //状态
        public static final String STATUS = "status";

        /**
         * STATUS takes one of fifteen single-letter codes, A through O. Each letter maps to one
         * recognition kind, so adding a kind means taking the next unused letter.
         */
        public static final String STATUS_A = "A";  // 通用识别-标准版

        public static final String STATUS_B = "B";  // 通用识别-高精度版

        public static final String STATUS_C = "C";  // 通用识别-手写版

        public static final String STATUS_D = "D";  // 通用卡证OCR（支持多卡）

        public static final String STATUS_E = "E";  // 身份证识别

        public static final String STATUS_F = "F";  // 护照识别

        public static final String STATUS_G = "G";  // 增值税发票识别(5项关键字段)

        public static final String STATUS_H = "H";  // 支票识别

        public static final String STATUS_I = "I";  // 离职证明识别

        public static final String STATUS_J = "J";  // 证书识别

        public static final String STATUS_K = "K";  // 学位证识别

        public static final String STATUS_L = "L";  // 公安户口信息识别

        public static final String STATUS_M = "M";  // 职业资格证书识别

        public static final String STATUS_N = "N";  // 带表格扫描件的PDF格式转表格

        public static final String STATUS_O = "O";  // 领料单/出入单识别

    }

}
