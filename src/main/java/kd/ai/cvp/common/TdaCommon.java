/*
 * Holds the constants of the document comparison task service. These are the REST paths of the
 * task API and the request and result keys. They also cover the page, event and button keys and
 * the entity keys with their field names for plans, comparison results and task images. Alongside
 * these sit the file-type lists and the size and count limits used in upload checks. Callers read
 * the values as static fields. None of the classes hold state or logic. Several nested classes
 * reuse the same text, for example "toolbarap" and "field", so the holder class, not the value,
 * tells which page or entity a key belongs to.
 */
package kd.ai.cvp.common;

/**
 * TDA任务服务常量
 */
public class TdaCommon {

    /**
     * 文档比对服务
     */
    public static class Tda {

        /**
         * Literal source-type value. It is kept separate from SOURCE_TYPE below, which is the key
         * name and not the value.
         */
        public static final String APP_SURCE_TYPE = "nextCloud";

        // 新建任务接口
        public static final String API_CREATE_TASK = "/vrsp/doc/createTask";

        /**
         * 参数KEY
         */
        public static final String ORIGINAL_FILE = "originalFile";
        /**
         * COMPARE_FILE and KEY_COMPARE_File hold the same text, "compareFile", so either constant
         * yields the same key.
         */
        public static final String COMPARE_FILE = "compareFile";
        /**
         * Business configuration and ignore-item keys sit beside the file keys among the request
         * parameter names.
         */
        public static final String BUSINESS_CONFIG = "businessConfig";
        public static final String SOURCE_TYPE = "sourceType";
        public static final String IGNORE_ITEM = "ignoreItem";
        /**
         * The two _ID keys name file ids. ORIGINAL_FILE and COMPARE_FILE name the files
         * themselves.
         */
        public static final String ORIGINAL_FILE_ID = "originalFileId";
        public static final String COMPARE_FILE_ID = "compareFileId";
        /**
         * Begin and end keys that together bound a time range, so they are expected to be given as
         * a pair.
         */
        public static final String BEGIN_TIME = "beginTime";
        public static final String END_TIME = "endTime";

        // 新建接口-创建任务-创建时间KEY
        public static final String CREATE_TIME_NEW_API = "resultTime";

        // 根据任务id批量查询任务概要信息
        public static final String API_BATCH_QUERY_TASK = "/vrsp/doc/queryBatchTaskInfos";

        // 根据任务ID查询TDA详情
        public static final String API_QUERY_TASK = "/vrsp/doc/queryCompareDataByTaskId";

        // 取消任务
        public static final String API_CANCEL_TASK = "/vrsp/doc/cancelTask";

        // 删除任务
        public static final String API_DELELE_TASKID = "/vrsp/doc/deleteByTaskId";

        // 设置调用次数
        public static final String API_CALL_NUM = "/vrsp/license/callApi";

        // 查询调用剩余次数
        public static final String API_QUERY_CALL_NUM = "/vrsp/license/queryCallNumByType";
        /**
         * Name of the query parameter for the remaining-call-count lookup in API_QUERY_CALL_NUM.
         */
        public static final String API_QUERY_CALL_NUM_PARAM = "productId";

        // 下载单个文件
        public static final String API_DOWNLOAD_ONE_FILE = "/vrsp/file/download";
        /**
         * Name of the parameter that carries the id of the file to fetch through
         * API_DOWNLOAD_ONE_FILE.
         */
        public static final String API_DOWNLOAD_ONE_FILE_KEY = "fileId";

        // 文档比对计划
        public static final String ENTITY_KEY_HISTORY_TASK = "cvp_tda_task_history";
        /**
         * Entity key of the comparison plan info. The keys after it name the values passed between
         * pages: plan and bill ids, business object, page id, bill number and name.
         */
        public static final String KEY_ENTITY_TDA_INFO = "cvp_tda_info";
        public static final String KEY_TDA_INFO_PK = "tda_plan_id";
        public static final String KEY_TDA_BILL_PK = "tda_bill_id";
        public static final String KEY_TDA_BUSINESS_OBJECT = "businessobject";
        public static final String KEY_PAGE_ID = "pageId";
        public static final String KEY_TDA_BILL_NUMBER = "tda_bill_number";
        public static final String KEY_TDA_BILL_NAME = "tda_bill_name";
        /**
         * The keys from here to KEY_CANCEL_TASK name page actions and checks, from file validation
         * through start, polling, history reads and cancel. A handler only fires when its text
         * matches exactly.
         */
        public static final String KEY_AFTER_SELECT_BASE_FILE = "validBaseFile";
        public static final String KEY_AFTER_SELECT_COMPARE_FILE = "validCompareFile";
        public static final String KEY_REPEAT_VALID = "validRepeatFile";
        public static final String KEY_COMPARE_TEMP_FILE_ID = "compareTempFileId";
        public static final String KEY_BASE_TEMP_FILE_ID = "baseTempFileId";
        public static final String KEY_VALID_RESULT = "validResult";
        public static final String KEY_BASE_File = "baseFile";
        public static final String KEY_COMPARE_File = "compareFile";
        public static final String KEY_START_COMPARISON = "startComparison";
        public static final String KEY_POLLING = "polling";
        public static final String KEY_CLOSE_TDA = "closeTda";
        public static final String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";
        public static final String KEY_GET_HISTORY_LIST = "getHistoricalDataList";
        public static final String KEY_BREAK_OFF = "tdaBreakOff";
        public static final String KEY_GET_HISTORY_ONE_DETAIL = "getHistoricalDetailById";
        public static final String KEY_DEL_HISTORY_ONE = "deleteHistoricalDetailById";
        public static final String KEY_CANCEL_TASK = "cancelComparison";

        //任务状态
        public static final String TASK_TYPE_RUNNING = "running";
        /**
         * Together with TASK_TYPE_RUNNING, these form the four task states. Running is the only
         * one that is not final.
         */
        public static final String TASK_TYPE_SUCCESS = "success";
        public static final String TASK_TYPE_ERROR = "error";
        public static final String TASK_TYPE_CANCEL = "cancel";

        /**
         * Same toolbar key text as TdaPlan.PLAN_TOOLBARAP and the preset template toolbar key.
         */
        public static final String BTN = "toolbarap";
        // 测试比对按钮
        public static final String BTN_TEST = "tda_test_task";

        // 创建比对任务、页面使用
        public static final String BTN_CREATE_TASK = "tda_create_task";
        // 对比结果按钮
        public static final String BTN_TASK_HISTORY_VIEW = "taskhistoryview";
        // 对比单据按钮
        public static final String BTN_TDA_PLLAN_TASK_HISTORY_VIEW = "tdaplantaskhistoryview";
        //删除按钮标识
        public static final String BTN_TASK_HISTORY_DEL = "deltaskhistory";
        //标识 自定义
        public static final String KEY_CUSTOMTDA = "customtda";

        // 标识当前操作页面 是否是历史版任务比对
        public static final String OPERATE_TYPE = "tda_operate_type";
        /**
         * These are the two possible values of OPERATE_TYPE: "tda" for a new comparison and
         * "tdahistory" for a historical-version comparison.
         */
        public static final String OPERATE_TYPE_TDA = "tda";
        /**
         * Any other value of OPERATE_TYPE matches neither of these constants.
         */
        public static final String OPERATE_TYPE_HISTORYS = "tdahistory";

        //比对计划编号  前置
        public static final String TDA_PLAN_NUMBER_PER = "DOCDIFF-";

        //比对完后 任务id
        public static final String TDA_TASK_ID = "taskId";
        //历史版本中 计划id
        public static final String TDA_PLAN_ID = "planId";

        // 创建任务接口 结果内是否包含文件地址
        public static final String TDA_TASK_INCLUDE_FILE = "resultIncludeFileContent";

        //比对计划状态
        public static final String TDA_CUSTOM_STATUS_INIT = "init";
        /**
         * A plan status is one of the two strings "init" and "non_init". The value is a word, not
         * a flag.
         */
        public static final String TDA_CUSTOM_STATUS_NON_INIT = "non_init";

        //历史接口调用   文件类型校验  使用的文件类型
        public static final String[] TDA_FILTER_TYPES = new String[] {"pdf", "png", "jpg", "jpeg", "bmp", "tiff",
            "PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF", "doc", "DOC", "docx", "DOCX", "ofd", "OFD", "wps", "WPS"};

        //文件头  文件类型校验
        public static final String TDA_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";

        // 基准文件及对比文件加起来总和最大不能超过 200M  单位：B
        public static final long TDA_MAX_FILESIZE = 200L * 1024 * 1024;

        // 临时文件加在一起最多500个
        public static final int TDA_MAX_FILENUM = 500;
    }

    /**
     * 文档比对计划
     */
    public static class TdaPlan {
        // 测试比对按钮
        public static final String BTN_TEST = "btntest";
        /**
         * Operation key for the test run. It differs from the button key BTN_TEST, "btntest", so
         * the two must not be swapped.
         */
        public static final String OPERATE_TEST = "tdatest";
        // 删除按钮
        public static final String BTN_DEL_LIST = "btndel";
        /**
         * Cancel and save button keys of the plan page. The toolbar key has the same text as in
         * Tda.BTN.
         */
        public static final String BTN_CANCEL = "cancelbtn";
        public static final String BTN_SAVEBTN = "savebtn";
        public static final String PLAN_TOOLBARAP = "toolbarap";

        /**
         * Entity key of the comparison plan. BUSINESS_FIELD and FIELD both hold "field" and point
         * to the same field.
         */
        public static final String ENTITY_KEY = "cvp_tda_plan";
        public static final String NUMBER = "number";
        public static final String NAME = "name";
        public static final String BUSINESS_OBJECT = "businessobject";
        public static final String BUSINESS_FIELD = "field";
        public static final String DESCRIPTION = "description";
        public static final String FIELD = "field";
        /**
         * Field name of the system flag on a plan.
         */
        public static final String ISSYS = "issys";
        public static final String CREATE_DATE = "createdate";
        public static final String CREATOR_ID = "creatorid";
        public static final String MODIFIER_ID = "modifierid";
        public static final String MODIFY_DATE = "modifydate";
    }

    /**
     * TDA任务计划执行详情
     * 任务比对结果列表 - cvp_tda_comparison_task
     */
    public static class TdaPlanTask {

        /**
         * Entity key of the comparison task results. The constants below are its field names, with
         * the BILL_ prefix for columns of the task plan.
         */
        public static final String BILL_KEY_ENTITY = "cvp_tda_comparison_task";

        // 查看任务
        public static final String BTN_SHOW_VIEW = "tda_show_task";

        // 主键ID
        public static final String BILL_SELF_ID = "id";

        // 分录ID
        public static final String BILL_ENTRY_ID = "entryid";

        // 任务计划表 - 主键ID
        public static final String BILL_ID = "billid";

        // 编号
        public static final String BILL_NO = "billno";

        // 任务计划表 - 对比名称
        public static final String BILL_NAME = "billname";

        // 任务计划表 - 基准文件主键
        public static final String BILL_ORIGINAL_DOC = "billoriginaldoc";

        // 任务计划表 - 对比文件主键
        public static final String BILL_COMPARE_DOC = "billcomparedoc";

        // 对比开始时间
        public static final String BILL_CREATE_DATE = "billcreatedate";

        // 对比结束时间
        public static final String BILL_END_DATE = "billenddate";

        // 任务计划表 - 状态(类型)
        public static final String BILL_STATUS = "billstatus";

        // 进度条详情(执行中类型的话，展示)
        public static final String BILL_PROGRESSINFO = "progressinfo";

        // 差异数量
        public static final String BILL_DIF_NUMBER = "billdifnumber";

        // 任务计划表 - 创建人
        public static final String BILL_CREATER_ID = "billcreaterid";

        // 任务计划表 - 基准文档 - 转pdf地址
        public static final String BILL_ORIGINAL_DOC_PATH = "billoriginaldocpath";

        // 任务计划表 - 基准文档 - 转图片地址
        public static final String BILL_ORIGINAL_IMAGES_PATH = "billoriginalimagespath";

        // 任务计划表 - 对比文档 - 转pdf地址
        public static final String BILL_COMPARE_DOC_PATH = "billcomparedocpath";

        // 任务计划表 - 对比文档 - 转图片地址
        public static final String BILL_COMPARE_IMAGES_PATH = "billcompareimagespath";

        // 比对结果
        public static final String BILL_TDA_RESULT = "billtdaresult";

        //对比任务ID
        public static final String BILL_TASK_ID = "taskid";

        // 动态回填业务对象、名称
        public static final String BILL_PLAN_BUSINESS_OBJ = "businessobj";
        /**
         * Plan name filled in along with the business object above, which ties each result row to
         * its plan.
         */
        public static final String BILL_PLAN_NAME = "planname";

        // 差异率
        public static final String BILL_VARIATION_RATE = "variationrate";

        //总页数 两个源文件总页数
        public static final String BILL_TOTAL_PAGE = "totalpage";

        // 任务是否过期 1 -  未过期    0 - 表示过期
        public static final String BILL_VALID = "billvalid";
        /**
         * The validity values are the strings "1" and "0", not integers, so callers compare them
         * as text.
         */
        public static final String BILL_VALID_Y = "1";
        /**
         * Any other stored value matches neither BILL_VALID_Y nor BILL_VALID_N.
         */
        public static final String BILL_VALID_N = "0";
    }

    /**
     * TDA任务图片信息
     * 表名 cvp_tda_task_image
     */
    public static class TdaTaskImage {

        /**
         * Entity key of the task image records. Each record links to a task and an entry through
         * TASK_ID and ENTRY_ID.
         */
        public static final String BILL_KEY = "cvp_tda_task_image";

        // 关联分录ID
        public static final String ENTRY_ID = "entryid";

        // 关联任务表ID
        public static final String TASK_ID = "taskid";

        // 图片路径
        public static final String IMAGE_PATH = "imagepath";

        // 图片ID 编号
        public static final String IMAGE_ID = "imageid";

        // 图片宽度
        public static final String IMAGE_WIDTH = "imagewidth";

        // 图片高度
        public static final String IMAGE_HEIGHT = "imageheight";

        // 页码
        public static final String PAGE_NUM = "pagenum";

        // 创建时间
        public static final String CREATE_DATE = "createdate";

        /**
         * Field name for the type of the source file the image came from.
         */
        public static final String SOURCE_FILE_TYPE = "sourcefiletype";
    }

}
