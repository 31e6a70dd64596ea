/*
 * Collects, in nested static classes, the fixed strings and numbers that the
 * information-extraction code shares: entity and form identifiers, field keys, front-end event
 * keys, task status values, relative service paths, upload limits and large-model prompt
 * templates. Nothing is computed at run time; every member is a compile-time constant, including
 * the concatenated prompts. Several literals appear under more than one name in different nested
 * classes, for example the four task status values, "businessConfig", "billno" and
 * "cvp_ie_mouldplan", so either copy reads or writes the same key. The prompt and classification
 * templates are format strings whose arguments must be supplied in order.
 */
package kd.ai.cvp.common;

/**
 * @description：信息提取相关常量
 */
public class IeCommon {

    /**
     * 信息提取相关——复杂文档提取
     */
    public static class ComplexDocExtract {

        /**
         * These four request parameter names are the same literals as BUSINESS_CONFIG,
         * SOURCE_TYPE, TENANT_CODE and TENANT_NAME in InfoExtract, so a request built with either
         * class's constants carries identical keys; renaming one copy alone would make the two
         * paths send different names.
         */
        public static final String BUSINESS_CONFIG = "businessConfig";
        public static final String SOURCE_TYPE = "sourceType";
        public static final String TENANT_CODE = "tenantCode";
        public static final String TENANT_NAME = "tenantName";

        // 是否提取表格
        public static final String EXTRACT_TABLE = "extractTable";
        // 参数名
        public static final String ALGO_FILE_iD = "fileId";

        // 合并接口参数--是否从Word中提取图片
        public static final String EXTRACT_IMAGE_INDOC = "extractImageInDoc";
        // 合并接口参数--是否获取word页码和位置
        public static final String EXTRACT_WORD_WITH_SITE_AND_PAGE = "docWithSiteAndPageNum";
        // 复杂文档历史表
        public static final String FORMID_CTIE_HISTORY = "cvp_ctie_history";

        // 位置信息定位支持的文件格式
        public static final String COMPLEX_EXTRACT_SUPPORT_FILE_TYPE = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";
        // 支持上传的总文件大小(byte)
        public static final long COMPLEX_EXTRACT_MAX_FILESIZE = 50 * 1024 * 1024L;
        // 支持上传的文件数量
        public static final int COMPLEX_EXTRACT_MAX_FILENUM = 500;

        // 增强接口的状态
        // 正在运行
        public static final String TASK_TYPE_RUNNING = "running";
        // 已完成
        public static final String TASK_TYPE_SUCCESS = "success";
        // 错误
        public static final String TASK_TYPE_ERROR = "error";
        // 已取消
        public static final String TASK_TYPE_CANCEL = "cancel";

        public static final String KEY_ASPOSE_ENCRYPT = "d@f*g:SGVsbG8===AOR3umRGun+8y3j2mPZejSvj4HD9Dv3J3zlBr5de/DdwbZty1qEqESRa2RwYXNzd29yZA==";

        /**
         * Relative path that starts with a slash and holds no host, so a caller has to join it to
         * a base address before sending; the same holds for every "/vrsp/..." path in this file.
         */
        public static final String API_URL_LLM_CREATE_TASK = "/vrsp/complexTie/createTask";

        /**
         * Shares the "/vrsp/complexTie/" prefix with the creation path above; if that prefix
         * changes, both constants need the same edit.
         */
        public static final String API_URL_LLM_QUERY_TASK = "/vrsp/complexTie/queryComplexExtractResult";
    }

    // 信息提取相关
    public static class InfoExtract {
        public static final String SYS_IE_PLAN_NUMBER = "ie_mp_A39B74A5";

        // 测试按钮
        public static final String OPERATE_TEST = "testinfoextract";

        // 信息提取计划
        public static final String KEY_ENTITY_IE_INFO = "cvp_ie_info";
        // 信息提取计划主键
        public static final String KEY_IE_INFO_PK = "ie_plan_id";
        // 信息提取计划的业务配置
        public static final String KEY_IE_BUS_CONFIG = "businessconfig";
        // 信息提取计划 复杂文档标识位
        public static final String KEY_IE_COMMON_EXTRACT_FLAG = "commonextract";

        /**
         * Field key on the plan entity, stored as a lowercase entity field name like
         * KEY_IE_COMMON_EXTRACT_FLAG, so the plan carries the two extraction flags as separate
         * fields.
         */
        public static final String KEY_IE_LLM_EXTRACT_FLAG = "usellmextract";

        // 信息提取计划标识
        public static final String KEY_IE_COMPLEX_TYPE = "ie_extract_type";

        // 信息提取计划的对应业务
        public static final String KEY_IE_BUSINESS_OBJECT = "businessobject";
        // 转入操作类型
        public static final String OPERATE_TYPE = "ie_operate_type";

        // 文件上传返回之后，判断文件是否支持信息提供
        public static final String KEY_AFTER_SELECT_FILE = "validExtractFile";

        /**
         * Uses camelCase like the neighbouring event keys (validExtractFile, startExtract,
         * polling) and not like the lowercase entity field keys. Keys are matched
         * case-sensitively, so the exact spelling must be kept.
         */
        public static final String KEY_SHOW_F7 = "showF7";

        // 开始提取时触发，后台校验页码
        public static final String KEY_START_EXTRACT = "startExtract";

        // 信息提取-轮询
        public static final String KEY_POLLING = "polling";

        // 信息提取-识别结果
        public static final String KEY_RECOGNIZE = "recognize";

        // 测试单保存信息提取结果
        public static final String KEY_SAVE_EXTRACT_INFO = "saveExtractInfo";

        // 正式单导入信息提取的结果
        public static final String KEY_IMPORT_EXTRACT_INFO = "importExtractInfo";

        // 提取任务的取消
        public static final String KEY_CANCEL_TASK = "cancelExtract";

        // 获取动态表单图片和其他参数  画框用
        public static final String KEY_GET_ATTACHMENT_LIST = "getAttachmentList";

        // 获取历史任务的分页方法
        public static final String KEY_GET_HISTORY_LIST = "ie_history_task";

        // 获取历史任务的结果汇总方法
        public static final String KEY_GET_HISTORY_ONE_DETAIL = "ie_show_task";

        // 删除历史任务的方法
        public static final String KEY_DEL_HISTORY_ONE = "ie_delhistory_task";

        // 处理前端面板上的编辑行的事件
        public static final String KEY_BREAK_OFF = "ieBreakOff";

        // 测试按钮
        public static final String BTN_TEST = "ie_test_task";

        // 文档查看按钮
        public static final String BTN_SHOW_VIEW = "ie_show_task";

        // 创建任务按钮
        public static final String BTN_CREATE_TASK = "ie_create_task";

        // 字段关联配置
        public static final String RELATE_CONFIG_KEY = "cvp_ie_relateconfig";

        // 信息提取模板
        public static final String IE_MOULD_PLAN = "cvp_ie_mouldplan";

        // 信息提取任务实体标识
        public static final String ENTITY_KEY_HISTORY_TASK = "cvp_ie_history";

        // 信息提取结果实体标识
        public static final String IE_COMMON_EXTRACT = "cvp_ie_extract_common";
        // 信息提取切图标识

        public static final String EXTRACT_IMAGES = "cvp_tda_task_image";
        //保存模型返回的json结果
        public static final String IE_LLM_HISTORY= "cvp_ie_llm_history";

        // 测试单状态值
        public static final String IE_CUSTOM_STATUS_INIT = "init";

        /**
         * Field keys of the extraction bill. Most are lowercase entity field names, while PAGE_ID,
         * BOSEXT_BILL_NAME and BOSEXT_BILL_NUMBER are camelCase. BILL_PLAN_BUSINESS_OBJ has the
         * same value as BUSINESS_OBJECT below and ExtractRelateConfig.IE_BUSINESSOBJ, and
         * BILL_PLAN matches InfoExtractHistory.KEY_MOULD.
         */
        public static final String BILL_ID = "billid";
        public static final String PAGE_ID = "pageId";
        public static final String BILL_NO = "billno";
        public static final String BUS_BILL_NO = "busbillno";
        public static final String BILL_NAME = "busbillname";
        /**
         * "billName" and "billNumber" differ from BILL_NAME ("busbillname") and BILL_NO ("billno")
         * in both spelling and case, so they name distinct keys and cannot be swapped for them.
         */
        public static final String BOSEXT_BILL_NAME = "billName";
        public static final String BOSEXT_BILL_NUMBER = "billNumber";
        public static final String BILL_CREATER_ID = "creator";
        public static final String BILL_VALID = "billvalid";
        public static final String BILL_CREATE_DATE = "billcreatedate";
        public static final String BILL_DOC = "billdoc";
        public static final String BILL_DOC_PATH = "billdocpath";
        /**
         * Holds the same literal as FIELD_EXTRACT_STATUS below, so code that writes through
         * BILL_STATUS and reads through FIELD_EXTRACT_STATUS addresses one field.
         */
        public static final String BILL_STATUS = "extractstatus";
        public static final String BILL_TASK_ID = "taskid";
        public static final String BILL_PLAN = "iemould";
        public static final String BILL_PLAN_BUSINESS_OBJ = "businessobj";
        public static final String BILL_PAGES = "extractpages";
        public static final String BILL_PROGRESS = "progressinfo";
        public static final String BILL_TOTALCOUNT = "totalpage";
        public static final String BILL_ISTEST = "istest";
        public static final String BILL_TIE_TYPE = "tietype";
        /**
         * Kept apart from BILL_TASK_ID ("taskid"), so a bill can hold two task identifiers side by
         * side.
         */
        public static final String BILL_TIE_LLM_TASKID = "llmtaskid";
        public static final String BILL_TIE_CALL_BACK_INFO = "callback";
        /**
         * Same literal as FIELD_CALLRESULT further down, so either name reaches the same stored
         * field.
         */
        public static final String BILL_TIE_CALL_BACK_RESULT = "callresult";

        // 模板名称
        public static final String KEY_IEMOULD_NAME = "name";
        // 信息提取模板自定义字段组
        public static final String KEY_CUSTOMTDA = "customtda";

        // 信息提取模板对应业务
        public static final String BUSINESS_OBJECT = "businessobj";

        // 信息抽取模板
        public static final String KEY_MOULD = "mulieplan";
        // 获取文件和资源的File参数名
        public static final String GET_FILEPAGE_PARAM_NAME = "file";
        // 文柏/ocr sdk：获取文件和资源传输的File参数名
        public static final String FILEPAGE_PARAM_NAME = "tieFile";
        // ocr文件id，是接口queryTieData的参数源
        public static final String TIE_FILE_ID = "fileId";
        // 文柏/ocr sdk：文柏测试参数
        public static final String BUSINESS_CONFIG = "businessConfig";
        // 文柏/ocr sdk：文柏测试的source参数
        public static final String SOURCE_TYPE = "sourceType";
        // 文柏/ocr sdk：授权拦截器：租户编码
        public static final String TENANT_CODE = "tenantCode";
        // 文柏/ocr sdk：授权拦截器：租户名称
        public static final String TENANT_NAME = "tenantName";
        // 文柏/ocr sdk：文柏测试的页码参数
        public static final String PAGE_LISTSTR = "targetPageNums";
        // 文柏/ocr sdk：文柏测试的类型参数
        public static final String TIE_EXTRACT_TYPE = "tieType";
        // 统一表格接口返回新的定位信息
        public static final String TIE_WORD_WITH_SITE_AND_PAGE = "docWithSiteAndPageNum";

        // 信息提取计划中的单据编号内容
        public static final String KEY_IE_BILL_NUMBER = "ie_bill_number";
        // 信息提取计划中的单据名称内容
        public static final String KEY_IE_BILL_NAME = "ie_bill_name";
        // 信息提取计划中的单据模板内容
        public static final String KEY_IE_BILL_MOULD = "ie_mould_id";

        // 单据有效状态：有效
        public static final String BILL_VALID_Y = "1";
        // 单据有效状态：完结
        public static final String BILL_VALID_N = "0";

        // 任务状态：进行中
        public static final String TASK_TYPE_RUNNING = "running";
        // 任务状态：已完成
        public static final String TASK_TYPE_SUCCESS = "success";
        // 任务状态：错误
        public static final String TASK_TYPE_ERROR = "error";
        // 任务状态：已取消
        public static final String TASK_TYPE_CANCEL = "cancel";

        // 任务状态：提取成功（已完结）
        public static final String TASK_TYPE_EXTRACT_SUC = "extract_suc";
        // 任务状态：大模型提取成功
        public static final String TASK_TYPE_LLM_SUC = "llm_suc";

        // 测试参数：taskid
        public static final String PARAM_TASKID = "taskId";

        // 文柏测试查询提取结果的参数--taskid
        public static final String QUERY_EXTRACT_RESULT_PARMA_TASKID = "taskIds";

        // 文柏测试查询下载图片的参数--fileIdList
        public static final String BATCH_DOWNLOAD_FILES_PARAM_FILEIDS = "fileIdList";

        // 业务配置类型：表格
        public static final String BUSINESS_CONFIG_TYPE_TABLE = "B";
        // 业务配置类型：合同
        public static final String BUSINESS_CONFIG_TYPE_CONTRACT = "A";

        // 大模型自定义提取，层级结构名称字段
        public static final String LLM_CUSTOM_TABNAME = "llmtabname";

        // 获取文件页码数的url
        public static final String API_QUERY_FILE_PAGE_NUM = "/vrsp/license/queryFilePageCount";
        // 获取文件页码数且返回文件id的url
        public static final String API_QUERY_FILE_PAGE_NUM_RET_PATH = "/vrsp/license/queryFilePageCountAndFileId";
        // 提取任务创建接口url
        public static final String API_CREATE_EXTRACT_TASK = "/vrsp/tie/createTask";
        // 提取任务轮询地址
        public static final String API_QUERY_EXTRACT_TASK = "/vrsp/tie/queryTieDataByTaskIds";
        // 切图下载--传文件id
        public static final String API_BATCH_DOWNLOAD_IMAGES = "/vrsp/file/batchDownload";
        // 切图下载--返回列表
        public static final String API_QUERY_ZIP_FILES = "/vrsp/file/queryDivideFileIds";
        // 切图下载--删除临时文件，参数fileIds
        public static final String API_DELETE_ZIP_AND_TEMP_FILES = "/vrsp/file/deleteTempFiles";

        // 测试数据响应的字段区域
        public static final String FIELD_EXTRACT_RESULT = "billieresult";
        /**
         * FIELD_FILE_NAME, FIELD_FILE_PATH, FIELD_EXTRACT_STATUS, FIELD_TASK_ID,
         * FIELD_EXTRACT_PAGES and FIELD_PROGRESS repeat BILL_DOC, BILL_DOC_PATH, BILL_STATUS,
         * BILL_TASK_ID, BILL_PAGES and BILL_PROGRESS literal for literal. Changing one side
         * without the other would split reads and writes across two field names.
         */
        public static final String FIELD_FILE_NAME = "billdoc";
        public static final String FIELD_FILE_PATH = "billdocpath";
        public static final String FIELD_EXTRACT_STATUS = "extractstatus";
        public static final String FIELD_TASK_ID = "taskid";
        /**
         * Unlike most keys in this block, "billenddate" has no BILL_ counterpart above, so this is
         * the only constant for that field.
         */
        public static final String FIELD_TASK_END_DATE = "billenddate";
        public static final String FIELD_IS_UPDATE = "isupdate";
        public static final String FIELD_UPDATE_DATA = "updatedata";
        public static final String FIELD_EXTRACT_PAGES = "extractpages";
        public static final String FIELD_PROGRESS = "progressinfo";
        public static final String FIELD_WITHCTIERESULT = "withctieresult";
        public static final String FIELD_CALLRESULT = "callresult";

        /**
         * Field keys for the cut-image records. Each image carries its source file type, id, path,
         * pixel size and page number under these names.
         */
        public static final String IMAGE_SOURCE_FILE_TYPE = "sourcefiletype";
        public static final String IMAGE_ID = "imageid";
        public static final String IMAGE_PATH = "imagepath";
        public static final String IMAGE_WIDTH = "imagewidth";
        public static final String IMAGE_HEIGHT = "imageheight";
        public static final String PAGE_NUM = "pagenum";

        // 信息历史任务主键
        public static final String HISTORY_FID = "id";

        // 传入服务器过滤的文件类型
        public static final String[] TIE_FILTER_TYPES = {"pdf", "png", "jpg", "jpeg", "bmp", "tiff",
                "doc", "docx", "PDF", "PNG", "JPG", "JPEG", "BMP", "TIFF", "DOC", "DOCX", "wps", "WPS"};
        // 信息提取：支持的文件格式
        public static final String TIE_FILE_TYPE_HEAD_VALID = "jpg,jpeg,png,bmp,pdf,doc,docx,wps,ofd";
        // 信息提取：支持的总文件大小(byte)
        public static final long TIE_MAX_FILESIZE = 50 * 1024 * 1024L;
        // 信息提取：支持的文件数量
        public static final int TIE_MAX_FILENUM = 500;

        // 信息提取结果，普通字段最多条数
        public static final int ROW_COMMON_MAX_COUNT = 70;
        // 信息提取结果，嵌套表字段最多条数
        public static final int ROW_TABLE_MAX_COUNT = 25;

        /*大模型相关*/
        //llm服务大模型
        public static final String AICC_DOUBAO_32K_SERVICE_NUMBER = "DOUBAO_PRO_32K";
        //llm服务大模型128k
        public static final String AICC_DOUBAO_128K_SERVICE_NUMBER = "DOUBAO_PRO_128K";
        //大模型32k
        public static final String DOUBAO_32K_MODEL_ENDPOINT = "<DOUBAO_32K_ENDPOINT_ID>";
        //大模型128k
        public static final String DOUBAO_128K_MODEL_ENDPOINT = "<DOUBAO_128K_ENDPOINT_ID>";

        /**
         * Both length limits are 30, but they are declared separately so each can change alone.
         * Code that relies on one of them would keep its old behaviour if only the other changed.
         */
        public static final int LLM_TEXT_SPACE_LEN = 30;
        public static final int LLM_TABLE_LINE_LEN = 30;

        /**
         * These two keys are exactly the top-level JSON keys that the example in TIE_LLM_PROMPT
         * tells the model to output. Parsing the reply with them therefore matches the requested
         * format, and any edit must be made to the prompt text as well.
         */
        public static final String KEY_LLM_COMMON = "非表格字段";
        public static final String KEY_LLM_TABLE = "表格字段";

        /**
         * Form identifier, with a prompt number beside it in the same lowercase underscore style
         * as the other identifiers in this file.
         */
        public static final String FORM_LLM_CONFIG = "cvp_llm_config";
        public static final String CLASSIFY_LLM_PROMPT_NUMBER = "classify_llm_prompt";
        /**
         * Format string with exactly three %s placeholders, filled in order by String.format:
         * first the description of what the document is about, then the field requirement text,
         * then the split document fragments. It contains no other % sign, so any literal percent
         * added later must be written as %%, or formatting will fail or misplace arguments. The
         * embedded example tells the model to group fields under the two category keys and to
         * write "not found" for values it cannot extract.
         */
        public static final String TIE_LLM_PROMPT =
                "你的任务是从给定的拆分好的文档片段中提取和总结信息。" +
                        "这个文档描述的内容是：%s。请帮我从片段中提取如下几个非表格字段和表格字段，表格字段以格式化表格的形式的json输出（按照下方输出示例中的示例输出），" +
                        "需注意表格字段的key和value也是按照一一对应的样式输出，非表格字段以标准json形式输出。字段的要求、类型、描述、和输出结果的要求如下：" +
                        "\n%s\n" +
                        "输出要求：" + "\n1.用标准的json输出" +
                        "\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}" +
                        "\n3.json里表格1字段中的key分别为上方{表格1-字段1名称}、{表格1-字段2名称}....{表格1-字段n名称}，表格2字段中的key分别为上方{表格2-字段1名称}、{表格2-字段2名称}....{表格2-字段n名称}，以此类推。" +
                        "\n4.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，" +
                        "如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。" +
                        "\n5.要提取的表格行比较多的情况下请全部输出，不要只输出部分行。" +
                        "\n6.输出结果示例（示例中“非表格字段”、“表格字段”、“表格1字段”等分类标识需连带一起输出）:" +
                        "\n{" +
                        "\n\"非表格字段\": {" +
                        "\n\"商品名称\": \"xxxxx\"," +
                        "\n\"甲方\": \"xx\"\n" +
                        "},\n" +
                        "\"表格字段\": {" +
                        "\n\"表格1字段\": [" +
                        "{\n\"姓名\": \"张三\",\n\"语文成绩\": 88,\n\"数学成绩\": 77\n}," +
                        "\n{\n\"姓名\": \"李四\",\n\"语文成绩\": 98,\n\"数学成绩\": 67\n}" +
                        "\n],\n\"表格2字段\": [" +
                        "{\n\"序号\": \"01\",\n\"商品名称\": \"咖啡\",\n\"价格\": 77\n}," +
                        "\n{\n\"序号\": \"02\",\n\"商品名称\": \"牛奶\",\n\"价格\": 67\n}" +
                        "\n]" +
                        "\n}" +
                        "\n}" +
                        "\n拆分好的文档片段：" + "\n%s";

        /**
         * Takes two %s arguments in order: the list of fields to extract again, then the document
         * fragments. Its example output shows only the non-table category key, so a reply shaped
         * like it holds no table block.
         */
        public static final String TIE_LLM_REEXTRACT_PROMPT =
                "我刚刚用提示词做了文本信息提取，但是有几个字段您没有提取出来或提取错误，请慎重思考，" +
                        "重新帮我按照规定格式按要求把以下几个字段提取出来，输出格式为标准json：" +
                        "\n%s\n" +
                        "输出要求：" +
                        "\n1.用标准的json输出" +
                        "\n2.json里的非表格字段中的key为：{字段1名称}、{字段2名称}、{字段n名称}" +
                        "\n3.每个key对应的value值请您根据上文提到的每个字段的“描述与提取要求”总结并按照每个字段“输出结果要求”中的要求输出，如果有的key按照要求没有提取出value值，则此key对应的value输出\"not found\"。" +
                        "\n输出结果示例:" +
                        "\n\n{" +
                        "\n\"非表格字段\": {" +
                        "\n\"商品名称\": \"xxxxx\"," +
                        "\n\"甲方\": \"xx\"\n" +
                        "},\n" +
                        "}" +
                        "\n拆分好的文档片段：" +
                        "\n%s";

        /**
         * Takes five arguments of the types %d, %d, %s, %d, %s. For example,
         * format(CLASSIFY_LLM_PARAM, 1, 2, "合同", 3, "含签章") yields "1、文件类型2：合同，类型编码：3，分类依据：含签章".
         * Passing a String where %d expects an integer throws IllegalFormatConversionException.
         */
        public static final String CLASSIFY_LLM_PARAM = "%d、文件类型%d：%s，类型编码：%d，分类依据：%s";
    }

    // 信息提取相关-模板
    public static class InfoExtractTemplate {
        // 记录信息提取模板的PageCache
        public static final String EXTRACT_TEMPLATE_KEY = "extractTemplateInfo";
        /**
         * Same literal as InfoExtract.KEY_IEMOULD_NAME, so the template name is read under one key
         * whichever class the caller uses.
         */
        public static final String OCR_FTEMPNAME = "name";
        /**
         * Same entity identifier as InfoExtract.IE_MOULD_PLAN; both constants point at the same
         * template entity.
         */
        public static final String IE_MOULD = "cvp_ie_mouldplan";
    }

    // 信息提取相关-字段关联配置
    public static class ExtractRelateConfig {
        // 多引选择业务字段的基础资料字段
        public static final String MUL_BASE_DATA = "fbasedataid";

        // 字段关联配置单据编号
        public static final String IE_RELATE_BILLNO = "billno";

        // 字段关联配置的id
        public static final String IE_RELATE_FID = "id";

        // 信息提取模板
        public static final String IE_MULIEPLAN = "mulieplan";

        // 对应业务字段
        public static final String IE_BUSINESSOBJ = "businessobj";

        // 基础资料字段内容
        public static final String BUSINESS_FIELDS = "businessFields";

        // 选择当前模板
        public static final String CURRENT_MOULD_KEY = "currentmould";

        // 字段关联配置的自定义json串
        public static final String IE_RELATE_CONFIG_STR = "relateconfig";

        // 关联模板编号--渲染页签信息
        public static final String IE_RELATE_TEMPLATE_NUM = "relateplannum";

        // 修改人
        public static final String IE_MODIFIER = "modifier";

        // 修改时间
        public static final String IE_MODIFYTIME = "modifytime";

        /**
         * Same form identifier as InfoExtract.RELATE_CONFIG_KEY, so the field-relation
         * configuration is reached under either name.
         */
        public static final String TABLE_RELATECONFIG_FORMID = "cvp_ie_relateconfig";

        /**
         * Written in camelCase, unlike the lowercase entity field keys earlier in this class, so
         * it and the next key should be matched exactly as spelled.
         */
        public static final String IE_RELATE_EXTRACT_KEY = "extractName";

        /**
         * Differs from IE_RELATE_EXTRACT_KEY only in its last word ("Number" against "Name"), so
         * the two are separate keys that a caller must not confuse.
         */
        public static final String IE_RELATE_EXTRACT_NUMBER = "extractNumber";

    }

    // 信息抽取相关-历史任务
    public static class InfoExtractHistory {
        //查看详情操作
        public static final String OPKEY_DETAIL = "getdetail";
        //刪除動作
        public static final String OPKEY_DELETE= "delhistory";

        // 历史任务的id
        public static final String KEY_HISTORY_ID = "id";
        // 模板
        public static final String KEY_MOULD = "iemould";
    }

    // 信息抽取的结果字段
    public static class ExtractCommon {
        // 客制化的页签
        public static final String TAB_KEY_CUSTOM = "tabpageap1";
        // 信息提取结果的页签
        public static final String TAB_KEY_IEPLAN = "tabpageap2";
    }

}
