/*
 * Collects literal keys and limits used by the recognition platform's forms and services. These
 * include control and button keys for the template wizard, and entity and field names for
 * templates, plans, information extraction and guide settings. Also here are protocol paths for
 * the algorithm service, result markers, data URI prefixes and size limits. The class holds no
 * state, so changing a value changes the key that every caller sends or reads.
 */
package kd.ai.cvp.common;

/**
 * Holds only public static final members, so it is used without an instance.
 */
public class OcrConstant {

    public static final String OCR_CVP_APP_NUMBER = "cvp";
    public static final String KEY_DB = "aidb";

    /**
     * 识别服务平台
     */
    public static final String OCR_BTLBILL_SAVE = "btnsave";
    /**
     * Button keys for the wizard steps: save, cancel, previous, next, test image and complete.
     */
    public static final String OCR_BTLBILL_CANCEL = "btncancel";
    public static final String OCR_BTLBILL_PREV = "btnprev";
    public static final String OCR_BTLBILL_NEXT = "btnnext";
    public static final String OCR_BTLBILL_TESTIMAGE = "testimage";
    public static final String OCR_BTLBILL_COMPLETE = "btncomplete";

    /**
     * Some pairs here look alike but have different values, such as new versus tb_new, so they
     * cannot be swapped.
     */
    public static final String OCR_NEW = "new";
    public static final String OCR_ENTITY_NEW = "tb_new";
    public static final String OCR_ENTITY_DEL = "tb_del";
    public static final String OCR_MODIFY = "modify";
    public static final String OCR_COPY = "copy";
    public static final String OCR_DISABLE = "tbldisable";
    public static final String OCR_ENABLE = "btnenable";
    public static final String OCR_LIST_BTDELETE = "tbldel";
    /**
     * Has the same value, "delete", as PLAN_CUSTOM_DELETE, so a comparison against either one
     * matches both.
     */
    public static final String OCR_LIST_DELETE = "delete";
    public static final String OCR_LIST_TEST = "tbltest";
    public static final String OCR_BTN_IMAGE = "btnimage";
    public static final String OCR_BTN_IMAGE_AGAIN = "btnimageagain";
    public static final String OCR_BTN_IMAGE_TEST_AGAIN = "btnimagetestagain";
    public static final String OCR_TEST_INFO = "testlabelap";
    public static final String OCR_LIST_CITATION = "templatecitation";

    /**
     * An entity name, separate from the list button key templatecitation declared just above.
     */
    public static final String OCR_TEMPLATE_CITATION = "cvp_template_citation";

    public static final String OCR_TEMPLATE_EXPORT = "exportdata";
    public static final String OCR_TEMPLATE_IMPORT = "importdata";


    /**
     * 模板信息页面
     */
    public static final String OCR_TEMPLATE = "cvp_template";
    /**
     * Field keys on the template entity.
     */
    public static final String OCR_FTEMPNAME = "name";
    public static final String OCR_FTEMPNUMBER = "number";
    /**
     * A number prefix that ends in a hyphen, so a suffix can follow directly.
     */
    public static final String OCR_TEMPLATE_NUMBER_PER = "OCRTEMPLATE-";
    public static final String OCR_OCRREASON = "description";
    public static final String OCR_FTEMPIMG = "templateimg";
    public static final String OCR_BINDINGDATA = "bindingdata";
    /**
     * The binding flags are the strings "1" and "0", not booleans or ints, so they must be
     * compared with equals.
     */
    public static final String OCR_BINDINGDATA_Y = "1";
    public static final String OCR_BINDINGDATA_N = "0";
    public static final String OCR_BINDINGID = "bindingid";
    public static final String OCR_FUPDNAME = "modifierid";
    public static final String OCR_FCREATENAME="creatorid";
    public static final String OCR_FCREATETM = "createdate";
    public static final String OCR_FUPDTM = "modifydate";
    public static final String OCR_FSTATUS = "status";
    /**
     * The isvalid field takes three string states: "0", "1" and "2".
     */
    public static final String OCR_ISVALID = "isvalid";
    public static final String OCR_ISVALID_ZERO = "0";
    public static final String OCR_ISVALID_ONE = "1";
    public static final String OCR_ISVALID_TWO = "2";
    public static final String OCR_ALGOID = "algoid";
    public static final String OCR_TEMPTAGE_INFO = "temptageinfo";
    public static final String OCR_FOCRTEMPMAP = "templatemap";

    /**
     * Status values are the single letters A through D, stored as strings.
     */
    public static final String OCR_FSTATUS_A = "A";
    public static final String OCR_FSTATUS_B = "B";
    public static final String OCR_FSTATUS_C = "C";
    public static final String OCR_FSTATUS_D = "D";

    public static final String OCR_IS_COPY = "iscopy";
    /**
     * Written in camelCase, unlike the lower-case field keys above; it must be used exactly as
     * spelled.
     */
    public static final String OCR_BILL_ID = "billId";

    /**
     * 参照配置页面
     */
    public static final String OCR_REFERENCEIMG = "referenceimg";
    public static final String OCR_TEST_IMGPATH = "testimgpath";
    public static final String OCR_RENFENCE_INFO = "temprenfenceinfo";

    /**
     * 识别配置页面
     */
    public static final String OCR_IDENTEXT_INFO = "identextinfo";
    public static final String OCR_IDENTABLE_INFO = "identableinfo";



    /**
     * 4194304 equals 4 * 1024 * 1024. That is half of FILE_MAX_SIZE (8 * 1024 * 1024 = 8388608)
     * and below UPLOAD_PIC_MAX_SIZE (31457280 = 30 * 1024 * 1024).
     */
    public static final int OCR_IMAGE_SIZE = 4194304;

    /**
     * http请求参数前缀
     */
    /** 为png格式、其图像的base64编码的掩码 */
    public static final String OCR_IMAGE_PER = "data:image/png;base64,";
    /** 为pdf格式、其图像的base64编码的掩码 */
    public static final String OCR_PDF_PER = "data:application/pdf;base64,";

    /** 预留  判断base64是否包含掩码*/
    public static final String OCR_JPEG_PER = "data:image/jpeg;base64,";

    /**
     * This is the shared tail of the three data URI prefixes above, so it can be found whatever
     * the media type. For example, in data:image/png;base64, it starts at index 14.
     */
    public static final String OCR_FILE_PER = ";base64,";

    public static final String OCR_BLTTABLE_OCRTEMPCOPY = "ocrtempcopy";

    /**
     * ap控件
     */
    public static final String OCR_IMAGEAP = "imageap";

    /**
     * A control key for the test image, separate from imageap used on the main page.
     */
    public static final String OCR_TEST_IMAGEAP = "testimageap";

    public static final String OCR_TEST_IMAGEAP_ERROR = "errorMessage";

    /**
     * 通过参照识别算法结果的自定义控件
     */
    public static final String OCR_CUSTOMCONTROL_ONE = "customrenfence";

    /**
     * 通过识别配置算法结果的自定义控件
     */
    public static final String OCR_CUSTOMCONTROL_TWO = "customdistinguish";

    /**
     * 最终合并的自定义算法结果控件
     */
    public static final String OCR_CUSTOMCONTROL_THREE = "customcomlete";

    /**
     * 通过识别文本算法结果的自定义控件
     */
    public static final String OCR_CUSTOMCONTROL_FOUR = "customtexttable";

    /**
     * 引导的自定义控件
     */
    public static final String OCR_GUIDE = "guidecontent";

    /**
     * Step keys for the guide control, from template info through test to completion.
     */
    public static final String OCR_GUIDE_ONE = "templateinfo";

    public static final String OCR_GUIDE_TWO = "renfencefiled";

    public static final String OCR_GUIDE_THREE = "distinguishfiled";

    public static final String OCR_GUIDE_FOUR = "templatetest";

    public static final String OCR_GUIDE_FIV = "templatecomplete";

    /**
     * Event names for the custom controls. Save, close, next, field update and rotate are told
     * apart only by these exact camelCase strings.
     */
    public static final String OCR_OPERATION_COMSUMER_SAVE_ONE = "saveReferenceData";

    public static final String OCR_OPERATION_COMSUMER_SAVE_TWO = "saveDistinguishData";

    public static final String OCR_OPERATION_COMSUMER_CLOSE_ONE = "closeReferenceData";

    public static final String OCR_OPERATION_COMSUMER_CLOSE_TWO = "closeDistinguishData";

    public static final String OCR_NEXT_REFERENCE = "bnextReference";

    public static final String OCR_NEXT_DISTINGUISH = "bnextDistinguish";

    public static final String OCR_OPERATION_COMSUMER_UPD_ONE = "updateFieldByBase64";

    public static final String OCR_OPERATION_COMSUMER_ROTATE = "rotate";
    /**
     * web端返回结果的标识
     */
    public static final String OCR_WEB_RESULTDATA = "resultData";

    /**
     * web端返回结果的标识
     */
    public static final String OCR_RESULT_CODE = "code";

    /**
     * web端返回结果的标识
     */
    public static final String OCR_RESULT_MESSAGE  = "message";

    public static final String UPLOAD_IMAGE_STATUS = "error";


    public static final String ALGO_OPERATE_TYPE = "algoOperateType";

    /**
     * web端返回结果的标识
     */
    public static final String OCR_RESULT_OK = "100";

    /**
     * The string markers use "100" for OK and "0" for error, while OCR_ALGO_OK below is the int 0.
     * So a string "0" means an error, but an int 0 algorithm result means success.
     */
    public static final String OCR_RESULT_ERROR = "0";

    /**
     * -1 is kept apart from the algorithm's own return codes, which include 0 and 20010 below.
     */
    public static final int KD_CLOUD_ERROR = -1;

    public static final int OCR_ALGO_OK = 0;

    public static final int OCR_ALGO_RENFENCE = 20010;
    /**
     * 参照协议类型
     */
    public static final String RENFRENCE_API = "/template/textRecognize";

    /**
     * 识别协议类型
     */
    public static final String DIST_API = "/template/recognize";

    /**
     * 测试识别协议类型
     */
    public static final String TEST_API = "/template/test";
    /**
     * 模板创建
     */
    public static final String CREAT_TEMPLATE_API = "/template/create";
    /**
     * 模版同步
     */
    public static final String SYN_TEMPLATE_API = "/template/synchronize";

    /**
     * 模版查询
     */
    public static final String QUERY_TEMPLATE_API = "/template/query";

    /**
     * 后置校正类型
     */
    public static final String QUERY_POST_CORRECT_TYPE = "/template/postCorrectType";

    /**
     * 调用子实体抽取算法
     */
    public static final String EXTRACT_VARIABLE_SITE = "/ieservice/nlp_service/keywords_extract";

    /**
     * 调用红线清单变更算法
     */
    public static final String EXTRACT_RED_CLAUSE_ALTER = "/ieservice/nlp_service/red_line_differ";

    /**
     * 调用快速单据比对算法
     */
    public static final String ALGO_QUICK_DOC_DIFF_API = "/ieservice/generalDocDiff";

    /**
     * 算法构造参数 base64
     */
    public static final String ALGO_PARAM_IBASE64 = "imageBase64";

    /**
     * 算法构造参数 ocrid
     */
    public static final String OCR_ID = "ocrId";

    /**
     * 算法构造参数 docContent
     */
    public static final String ALGO_QUICK_DOC_DIFF = "docContent";

    /**
     * 识别解决方案信息  cvp_plan
     */
    public static final String PLAN_NAME = "cvp_plan";
    /**
     * 识别解决方案信息  fbasedataid
     */
    public static final String PLAN_BASE = "fbasedataid";
    /**
     * 识别解决方案信息  number
     */
    public static final String PLAN_NUMBER = "number";
    /**
     * 识别解决方案信息  前辍
     */
    public static final String PLAN_CODE_PER = "OCRPLAN-";

    /**
     * 识别解决方案信息  choosetemplate
     */
    public static final String PLAN_TEMPLATE_NAME = "choosetemplate";
    /**
     * 识别解决方案信息  businessobject
     */
    public static final String PLAN_BUSINESS_OBJECT = "businessobject";
    /**
     * 识别解决方案信息  templateconfig
     */
    public static final String PLAN_CONFIG = "templateconfig";

    /**
     * A plan field for the classifier configuration, held beside the templateconfig field
     * PLAN_CONFIG.
     */
    public static final String PLAN_CLASSIFIER_CONFIG = "classifierconfig";

    /**
     * 识别解决方案信息  currenttemplatenum
     */
    public static final String PLAN_CURRENT_TEMPLATE = "currenttemplatenum";
    /**
     * 识别解决方案信息  templatenumber
     */
    public static final String PLAN_SIZE = "templatenumber";

    /**
     * 识别解决方案信息  description
     */
    public static final String PLAN_DESCRIPTION = "description";
    /**
     * modifierid
     */
    public static final String PLAN_MODIFIER_ID = "modifierid";
    /**
     * modifydate
     */
    public static final String PLAN_MODIFY_DATE = "modifydate";
    /**
     * choosetemplatebase
     */
    public static final String PLAN_TEMPLATE_BASE = "choosetemplatebase";
    /**
     * customprogramme
     */
    public static final String PLAN_CUSTOM_PROGRAMME = "customprogramme";
    /**
     * 保存
     */
    public static final String PLAN_BT_SAVE = "saveplan";
    /**
     * 刷新
     */
    public static final String PLAN_BT_REFRESH = "refreshplan";
    /**
     * 工具栏
     */
    public static final String PLAN_TOOLBARAP = "toolbarap";

    /**
     * 退出
     */
    public static final String PLAN_QUIT = "quit";

    /**
     * businessFields
     */
    public static final String BUSINESS_FIELDS = "businessFields";

    /**
     * saveProgramme 保存方案
     */
    public static final String PLAN_CUSTOM_SAVE = "saveProgramme";
    /**
     * programme
     */
    public static final String PLAN_CUSTOM_SET = "programme";
    /**
     * updateProgramme
     */
    public static final String PLAN_CUSTOM_UPDATE = "updateProgramme";
    /**
     * add 方案字段
     */
    public static final String PLAN_CUSTOM_ADD = "add";
    /**
     * delete 方案字段
     */
    public static final String PLAN_CUSTOM_DELETE = "delete";

    /**
     * cvp_plan_config
     */
    public static final String CVP_PLAN_CONFIG = "cvp_plan_config";

    /**
     * plannumber
     */
    public static final String CVP_CONFIG_PLANNUMBER = "plannumber";
    /**
     * templatenumber
     */
    public static final String CVP_CONFIG_TEMPLATE_NUMBER = "templatenumber";
    /**
     * templateconfig
     */
    public static final String CVP_CONFIG_TEMPLATE_MAP = "templateconfig";

    /**
     * F7标识
     */
    public static final String OCR_OPERATE_F7 = "ocrOperatef7";

    /**
     * 预设
     */
    public static final String OCR_PRESET = "preset";

    /**
     * 自定义
     */
    public static final String OCR_CUSTOM = "custom";

    /**
     * Keys for the classifier switch and value, and for the header, footer and contents sections.
     */
    public static final String KEY_OCR_USECLASSIFIER = "useclassifier";

    public static final String KEY_OCR_CLASSIFIER = "classifier";

    public static final String KEY_FOOTER = "footer";

    public static final String KEY_HEADER = "header";

    public static final String KEY_CONTENTS = "contents";


    /**
     * The key of the main toolbar.
     */
    public static final String OCR_BT = "tbmain";


    /**
     * 识别配置
     */
    public static final String CVP_DISTINGUISH = "cvp_distinguish";
    /**
     * The field that links a recognition configuration to its template.
     */
    public static final String OCR_DISTINGUISH_TEMPLATE = "ocrtemplate";

    //信息抽取 子实体关联模板单据
    public static final String IE_BUSINESSOBJ="businessobj";
    //信息抽取 子实体关联模板多业务配置方案
    public static final String IE_MULIEPLAN="mulieplan";
    //信息抽取子实体关联模板当前模板名称
    public static final String IE_CURRENTIENAME="currentmould";
    //信息抽取 关联模板单据实体
    public static final String IE_RELATE_CONFIG = "cvp_ie_relateconfig";
    //信息抽取 模板单据实体
    public static final String IE_MOULD = "cvp_ie_mould";
    //信息抽取关联模板单据 获取单据单号
    public static final String IE_RELATE_BILLNO ="billno";

    //多业务配置 基础字段 识别方案/业务对象
    public static final String MUL_BASE_DATA ="fbasedataid";

    /**
     * 模板规范化配置数据实体
     */
    public static final String CVP_TEMPLATE_CONFIG = "cvp_template_config";
    /**
     * 模板规范化配置引导新手参照识别界面
     */
    public static final String HELPER_RENFENCE = "step2HelperStatus";
    /**
     * 模板规范化配置引导新手识别配置界面
     */
    public static final String HELPER_DISTINGUISH = "step3HelperStatus";
    /**
     * 模板规范化配置用户ID
     */
    public static final String KEY_USERID = "userid";
    /**
     * 模板规范化配置帮助 变更时间
     */
    public static final String HELP_MODIFY_DATE = "modifydate";
    /**
     * 引导新手参照识别界面按钮id
     */
    public static final String SAVE_HELPER_TWO = "saveStep2HelperStatus";
    /**
     * 引导新手识别配置界面按钮id
     */
    public static final String SAVE_HELPER_THREE = "saveStep3HelperStatus";
    /**
     * 引导新手识别界面显示
     */
    public static final String HELPER_DISPLAY = "1";
    /**
     * 引导新手识别界面隐藏
     */
    public static final String HELPER_HIDE = "0";

    /**
     * 不允许识别的文件类型（RIFF）
     */
    public static final String EXCEPT_FILE_TYPESTR = "52494646";


    /**
     * 预设批量导入开始
     */
    public static final String META_OCR_IMPORT_START = "cvp_batch_bos_importstart";

    /**
     * 上传图片最大30M
     */
    public static final long UPLOAD_PIC_MAX_SIZE = 31457280;

    /**
     * Excel的编码列
     */
    public static final int NUMBER_COL_SITE = 2;

    /**
     * 文件图片大小限制8MB
     */
    public static final int FILE_MAX_SIZE = 1024*1024*8;

}
