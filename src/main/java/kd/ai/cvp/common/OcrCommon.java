/*
 * Groups shared constants and error builders into nested holder classes. It covers configuration
 * keys, numeric result codes, request field names for the recognition algorithms and field keys
 * for the API call history record. ResCode also turns three of its codes into ErrorCode objects
 * that carry localized text. Each nested holder has a private constructor and only static members,
 * so callers read values directly, as in OcrCommon.ResCode.PARAM_ERROR.
 */
package kd.ai.cvp.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

public class OcrCommon {

    /**
     * The private constructor keeps the outer holder from being instantiated; only its nested
     * classes carry values.
     */
    private OcrCommon() {}

    public static class MCParams {

        /**
         * An algo-prefixed host key sits beside the cvp-prefixed one below; both are plain
         * strings, and nothing here chooses between them.
         */
        public static final String KEY_OCR_SERVICE_IP_OLD = "algo.ocr.service.ip";
        public static final String KEY_OCR_SERVICE_IP = "cvp.ocr.service.host";
        public static final String KEY_OCR_SERVICE_PORT = "algo.ocr.service.port";

        /**
         * Unlike the dotted keys above, this value is a path that begins with /dict.
         */
        public static final String KEY_ASPOSE_WORDS_LIC_PATH = "/dict/Aspose.Words.Product.Family.lic";
        
        private MCParams() {}

    }

    /**
     * Result codes: 0 is success and most failures fall in the 40000s. Other ranges are used for
     * contract stamping (negative values), document differences (30000s), document comparison
     * (31001) and six-digit service codes.
     */
    public static class ResCode {

        private ResCode() {}

        /**
         * Joined with a three-digit suffix to form resource keys, for example OcrCommon_001 in
         * no_cvp_auth.
         */
        public static final String APPID_PREFIX = "OcrCommon_";

        public static final String APPID_COMMON_MODULE = "ai-cvp-common";

        /** 请求成功 */
        public static final int OK = 0;

        /** 请求失败 */
        public static final int ERROR = 40000;

        /**
         * A general business failure code, separate from the request failure code ERROR (40000).
         */
        public static final int BIZ_ERROR = 42000;

        /** 没有cvp权限 */
        public static final int NO_AUTHORITY = 40001;

        /** 参数异常 */
        public static final int PARAM_ERROR = 40002;

        /** 该模板已经存在分类器的发布信息 */
        public static final int PARAM_OCR_ISSUE_ERROR = 40003;

        /** 授权不足 */
        public static final int NO_COUNT_AUTHORITY = 40004;

        /** 未授权 */
        public static final int NO_CVP_AUTHORITY = 40012;

        /** 未配置分类模板 */
        public static final int NO_CLASSIFIER_TEMPLATE = 40005;

        /** 推送分类器失败*/
        public static final int CLASSIFIER_PUSH_ERROR = 40006;

        //合同盖章
        /** 删除task失败 */
        public static final int TDA_TASK_DEL_ERROR = -1;

        /** task存在 */
        public static final int TDA_TASK_ERROR = -2;

        /** 取消task失败 */
        public static final int TDA_CANCEL_TASK_ERROR = 40007;

        /** 用章方案不存在 */
        public static final int TDA_PLAN_NOT_EXIST = 40008;

        /** 业务单据不存在 */
        public static final int TDA_BIZ_BILL_NOT_EXIST = 40009;

        /** 文件不可用 */
        public static final int TDA_FILE_ERROR = 40010;

        /** 未授权 */
        public static final int TDA_NO_LICENSE = 40011;

        public static final int SYSTEM_IO_ERROR = 41008;

        public static final int TDA_ALGO_ERROR = 41009;

        // 单据差异
        public static final int DOC_DIF_NO_PLAN_ID_ERROR = 30014;
        /**
         * These document-difference codes are not declared in ascending order: 30007 to 30011 and
         * 30014 sit in one run, and 30110 to 30113 in another.
         */
        public static final int DOC_DIF_COMPLETE_CANCEL_ERROR = 30007;
        public static final int DOC_DIF_CANCELED_ERROR = 30008;
        public static final int DOC_DIF_FAILED_CANCEL_ERROR = 30009;
        public static final int DOC_DIF_IDENTICAL_FILE_ERROR = 30110;
        public static final int DOC_DIF_FILE_TYPE_NOT_SUPPORT_ERROR = 30111;
        public static final int RED_CLAUSE_CHANGE_UNSUPPORT_DOC_TYPE = 30010;

        public static final int DOC_DIF_OFD_PAGES_ERROR = 30112;

        public static final int DOC_DIF_HTTP_REQUEST_ERROR = 30113;

        public static final int RED_CLAUSE_ALGO_ERROR = 30011;

        // 文档比对

        public static final int DOC_TIE_FILE_NOT_EXIST = 31001;

        /**
         * The six-digit codes from 401001 upward group errors by service line: license,
         * comparison, quick document difference, model extraction and task requests.
         */
        public static final int CVP_LICENSE_ERROR = 401001;

        public static final int CTIE_BIZ_ERROR = 402001;
        public static final int QUICK_DOC_DIFF_BIZ_ERROR = 403001;
        public static final int LLM_CREATE_TASK_ERROR = 403001;
        public static final int AICC_TASK_REQ_ERROR = 405001;
        public static final int LLM_EXTRACT_BIZ_ERROR = 403002;
        public static final int COMPLEX_EXTRACT_RESULT_ERROR = 403003;
        /**
         * Unlike the codes around it, this one is a String rather than an int, so it cannot be
         * compared numerically with them.
         */
        public static final String AICC_CREATE_TASK_ERROR = "aicc.100003";
        public static final int LLM_EXTRACT_RETRY_TIMES_OUT = 403004;


        /**
         * Builds a new ErrorCode on each call. Its code is String.valueOf(NO_COUNT_AUTHORITY),
         * which is "40004". Its message comes from ResManager.loadKDString with the key
         * OcrCommon_001 in module ai-cvp-common.
         */
        public static ErrorCode no_cvp_auth() {
            return new ErrorCode(String.valueOf(OcrCommon.ResCode.NO_COUNT_AUTHORITY),
                    ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", APPID_PREFIX + "001", APPID_COMMON_MODULE));
        }

        /**
         * Follows the same pattern: the code is "40002" from PARAM_ERROR and the message key is
         * OcrCommon_002.
         */
        public static ErrorCode get_param_error() {
            return new ErrorCode(String.valueOf(OcrCommon.ResCode.PARAM_ERROR),
                    ResManager.loadKDString("必要参数为空,请检查后再试。", APPID_PREFIX + "002", APPID_COMMON_MODULE));
        }

        /**
         * The code is "403004" from LLM_EXTRACT_RETRY_TIMES_OUT and the message key is
         * OcrCommon_003; a new builder needs an unused suffix so that keys stay distinct.
         */
        public static ErrorCode repeal_times_out(){
            return new ErrorCode(String.valueOf(OcrCommon.ResCode.LLM_EXTRACT_RETRY_TIMES_OUT),
                    ResManager.loadKDString("大模型提取失败，超过重试最大次数，请联系管理员处理。", APPID_PREFIX + "003", APPID_COMMON_MODULE));
        }
    }

    public static class AlgoParam {

        public static final String OCRID = "ocrId";

        public static final String URL = "imageUrl";

        public static final String FILE = "imageFile";

        public static final String BASE64 = "imageData";

        public static final String OCR_BASE64 = "imageBase64";

        public static final String OCR_GENERAL = "ocrGeneral";

        /**
         * Has the same value, imageData, as BASE64, so both constants name the same request field.
         */
        public static final String OCR_BC_BASE64 = "imageData";


        public static final String PARAM_BANK = "bank";

        public static final String OCR_CARD_SIDE = "cardSide";


        public static final String PARAM_FRONT = "FRONT";

        public static final String PARAM_BACK = "BACK";

        public static final String INVOICE_FIV = "file";

        /**
         * 银行回单识别 表单文件上传字段
          */
        public static final String BANK_TICKET = "bankTicket";

        /**
         * Numeric request types: 1 is custom and 2 is preset.
         */
        public static final int REQUEST_TYPE_CUSTOM = 1;

        public static final int REQUEST_TYPE_PRESET = 2;

        private AlgoParam() {}

    }

    /**
     * KEY_CVP_API names the call history record, and the remaining constants are field keys within
     * it.
     */
    public static class ApiInvokeInfo {

        public static final String KEY_CVP_API = "cvp_api_invoke_info";

        // 调用历史字段
        public static final String TRACE_ID = "traceid";
        public static final String CREATE_DATE = "createdate";
        public static final String CALL_OBJECT_ID = "callobjectid";
        public static final String CALL_OBJECT_NAME = "callobjectname";
        public static final String TEMPLATE_ID = "templateid";
        public static final String TEMPLATE_NAME = "templatename";
        public static final String ERROR_CODE = "errorcode";
        public static final String CALL_TIME = "calltime";
        public static final String USER_ID = "userid";
        public static final String USER_NAME = "username";


        private ApiInvokeInfo() {}

    }

}
