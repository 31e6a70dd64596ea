/*
 * Holds the shared constants of the classifier code, grouped into nested static classes: entity
 * and form keys, algorithm parameter names, the classification API path, page parameter keys and
 * file limits, and the field names and status codes of the classifier, push template,
 * classification task and classify-and-recognize task records. None of it has state or behavior,
 * and every field is public static final, so changing a string here changes the key that every
 * caller reads or writes.
 */
package kd.ai.cvp.common;

public class ClsCommon {
    public static class BillEntry  {
        public static final String CLS_OP="cvp_classifier";//单据标识
        public static final String CLS_INFO="cvp_cls_info";//分类器
        public static final String CLS_INFO_PUSH="cvp_cls_push_template";//分类器推送模板
        public static final String CLS_ORIGINAL_INFO="cvp_cls_original_info";//原始样本
        public static final String CLS_TASK="cvp_classifier_task";//分类任务
        public static final String CLS_REC_TASK="cvp_classifier_rec_task";//分类并识别任务
        public static final String FORM_CLS_FILE="cvp_cls_file";//分类上传识别
        public static final String FORM_CLS_HISTORY="cvp_cls_history";//分类历史记录
    }
    public static class AlgoParam {
        /**
         * The constant names files and infos differ from the parameter names acrFiles and
         * acrInfos, so callers must use the constant, not its name.
         */
        public static final String files ="acrFiles";
        public static final String infos ="acrInfos";
    }
    public static class API{
        public static final String CLASSIFIER = "/template/classify";
    }
    public static class ViewParam {
        public static final String bar_test ="bar_test";
        public static final String bar_complete ="bar_complete";
        public static final String BILL_ID = "bill_classifier_id";
        public static final String OPERATE_KEY = "operate_key";
        public static final String OPERATE_TEST = "operate_test";
        public static final String OPERATE_FORMAL = "operate_formal";
        public static final String OPERATE_IS_TEST = "isTest";
        public static final String OPERATE_GETHISTORY = "operate_getOneHistory";
        public static final String CLS_HISTORY_PK = "historyId";

        public static final String KEY_CLS = "类型编码";
        public static final String KEY_NOT_FOUND = "not found";

        /**
         * Every accepted extension, in lowercase; the first six are the image types below, and pdf
         * and ofd are also given singly as FILE_PDF_TYPE and FILE_OFD_TYPE.
         */
        public static final String[] FILE_ALL_TYPE = new String[]{"jpg", "jpeg","png","bmp","tiff","webp","ofd","pdf"};

        public static final String[] FILE_IMAGE_TYPE = new String[]{"jpg", "jpeg","png","bmp","tiff","webp"};

        public static final String FILE_PDF_TYPE = "pdf";
        public static final String FILE_OFD_TYPE = "ofd";

        /**
         * pdf/ofd 转换成图片，超出最大页面以后多余的不转换。
         */
        public static final int covert_test_page_max = 10;
        /**
         * The formal-run page limit, five times the test limit of 10.
         */
        public static final int covert_formal_page_max = 50;
        /**
         * 最大分类识别的文件数量上限
         */
        public static final int MAX_CLASSIFICATION_TEST = 10;
        /**
         * 最大分类识别的文件数量上限
         */
        public static final int MAX_CLASSIFICATION_BILL = 10;
        /**
         * 10485760 bytes is 10 × 1024 × 1024, which is the 10M in the note.
         */
        public static final Integer CLS_FILE_MAX_SIZE = 10485760;//10M
        /**
         * A page count cap of 20, held as a separate value from the conversion limits of 10 and 50
         * above.
         */
        public static final Integer CLS_FILE_MAX_PAGENUM = 20;

    }

    public static class ClsInfo {
        /**
         * Comma-separated field list whose five names match the ClsTask entry keys entry_filename,
         * entry_filetype, entry_filepath, entry_filesize and entry_clstype, leaving out
         * storagetype.
         */
        public static final String selectFileds = "filename,filetype,filepath,filesize,clstype";
        public static final String bill_billno = "number";
        public static final String bill_name = "name";
        public static final String bill_perset = "billisperset";
        /**
         * Yes and no for the preset flag are stored as the letter codes A and B, not as booleans.
         */
        public static final String bill_perset_y = "A";
        public static final String bill_perset_n = "B";
        public static final String bill_status = "status";
        /**
         * Status is stored as one of four single letters, A through D.
         */
        public static final String bill_status_A = "A";
        public static final String bill_status_B = "B";
        public static final String bill_status_C = "C";
        public static final String bill_status_D = "D";
        public static final String bill_template_id = "templateid";
        public static final String bill_template_ocr_id = "ocrid";
        public static final String template_desc = "template_desc";
        public static final String included_template = "included_template";
        /**
         * The spelling keyoword is shared with ClsPushTemplateInfo.keyoword, so both must change
         * together.
         */
        public static final String keyoword = "keyoword";
        public static final String entryentity = "template_infos";
        public static final String CLASSIFIER_METHOD = "classifier_method";
    }
    public static class ClsPushTemplateInfo {
        /**
         * The three single field constants below, joined by commas in the same order.
         */
        public static final String selectFileds = "classifyid,included_template,keyoword";
        public static final String classifyid ="classifyid";
        public static final String included_template ="included_template";
        public static final String keyoword ="keyoword";
    }
    public static class ClsTask {
        /**
         * Lists every field defined below except process, mixing the header fields billid,
         * classifierid and billstatus with the entry fields, FEntryID first.
         */
        public static final String selectFileds = "billid,classifierid,billstatus,FEntryID,filename,filetype,filepath,filesize,storagetype,clstype";
        public static final String business_billid ="billid";
        public static final String classifier_id ="classifierid";
        public static final String billstatus ="billstatus";
        public static final String task_process ="process";
        /**
         * Task status runs through new, running, success and error; the per-file clstype values
         * below use await in place of new.
         */
        public static final String billstatus_new ="new";
        public static final String billstatus_running ="running";
        public static final String billstatus_success ="success";
        public static final String billstatus_error ="error";

        public static final String entry_fentryid ="FEntryID";
        public static final String entry_filename ="filename";
        public static final String entry_filetype ="filetype";
        public static final String entry_filepath ="filepath";
        public static final String entry_filesize ="filesize";
        public static final String entry_storagetype ="storagetype";

        public static final String entry_clstype ="clstype";
        public static final String entry_clstype_await ="await";
        public static final String entry_clstype_running ="running";
        public static final String entry_clstype_success ="success";
        public static final String entry_clstype_error ="error";
    }

    public static class ClsRecTask {
        public static final String billno ="billno";
        public static final String fileid ="fileid";
        public static final String originalfileid ="originalfileid";
        public static final String filepath ="filepath";
        public static final String filenum ="filenum";
        public static final String clsresulttype ="clsresulttype";
        public static final String storagetype ="storagetype";
        public static final String task_process ="process";

        public static final String tid ="tid";
        public static final String templatenum ="templatenum";
        public static final String ocrid ="ocrid";
        public static final String confidence ="confidence";
        public static final String recdata ="recdata";

        public static final String billstatus ="billstatus";
        public static final String billstatus_new ="new";
        /**
         * Adds non to the set of status values, a code that ClsTask.billstatus does not have.
         */
        public static final String billstatus_non ="non";
        public static final String billstatus_running ="running";
        public static final String billstatus_success ="success";
        public static final String billstatus_error ="error";
    }

    public static class Custome {
        public static final String custom_key = "customtda";
        public static final String custom_init = "init";
        /**
         * Both view keys spell classsfier with three s characters; callers must match this exact
         * text.
         */
        public static final String custom_view_test = "classsfier_view_test";
        public static final String custom_view_formal = "classsfier_view_formal";
        /**
         * These hold the same strings as ViewParam.OPERATE_TEST and ViewParam.OPERATE_FORMAL, so
         * either pair of constants matches the same key.
         */
        public static final String custom_operate_test = "operate_test";
        public static final String custom_operate_formal = "operate_formal";

    }


}
