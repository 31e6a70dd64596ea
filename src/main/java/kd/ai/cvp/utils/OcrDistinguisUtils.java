/*
 * Sends a stored attachment to an OCR recognition service and turns the reply into result objects
 * keyed by the caller's own field names. Both entry methods follow the same steps. They open the
 * file by its attachment path, pass a PDF or an image through OcrControlUtils stream helpers,
 * encode the result, post it, and hand the parsed reply to setAlgoResultData. That method uses
 * getTempaltePlanConfig to read the business object's plan settings for the template, then uses
 * getDataMap and ListToObj to rename recognised text and table cells. getAlgoResultData separately
 * reshapes a raw reply string, dropping blank table rows and putting each table's header row
 * first. The entry methods catch every exception and return it as an error VO instead of throwing.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.DistingushComFileTypeEnum;
import kd.ai.cvp.common.Enum.code.AlgoInfoConvertRecognizeEnum;
import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.AlgoResultDataVO;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class OcrDistinguisUtils {

    /**
     * Single static logger shared by all methods; the class holds no other state.
     */
    private static Log logger = LogFactory.getLog(OcrDistinguisUtils.class);

    /**
     * Returns the recognition result for a custom template. Any failure, including a non-zero
     * service error code, is caught and returned as an error VO built from the exception message.
     */
    public static AlgoResultDataVO distinguishOcrImage(String businessobject, String templateNumber,
                                                      String imagePath) {

        // Declared outside the try so the catch block can log the raw reply; it is still null if
        // the failure happened before the post.
        String result = null;
        AlgoResultDataVO resultData;
        // The four streams are declared outside the try so the finally block can close whichever
        // of them were opened.
        InputStream originInputStream = null;
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        InputStream zipImageInputStream = null;
        try {
            List<NameValuePair> list = new ArrayList<>(3);

            // An empty path is thrown here and lands in the catch below, so the caller gets an
            // error VO carrying this message.
            if (StringUtils.isEmpty(imagePath)) {
               throw new KDBizException("待识别文件不存在，请稍后重试");
            }
            // 拿到文件名判断
            String suffixStr = imagePath.substring(imagePath.lastIndexOf('.') + 1);

            String base64 = null;
            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
            // The suffix is everything after the last '.', so "dir/scan.PDF" gives "PDF" and
            // matches case-insensitively. A path without '.' yields the whole path, because
            // lastIndexOf returns -1. Image suffixes are checked by lowercasing the suffix and
            // looking it up in the comma-separated IMAGE list.
            if (suffixStr.equalsIgnoreCase(DistingushComFileTypeEnum.PDF.getVlaue())) {
                // Each stage of the PDF chain keeps its own variable so the finally block can
                // close every intermediate stream.
                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
                base64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
            } else if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                // 是图片，压缩图片
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
                base64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);
            }
            // The template is looked up by number, and its algoid is sent as the service's ocrId.
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            list.add(new BasicNameValuePair("imageBase64",base64));
            list.add(new BasicNameValuePair("ocrId", String.valueOf(template.get("algoid"))));
            HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            // Posts the base64 image and ocrId as a UTF-8 form body to the template recognition
            // endpoint.
            result = OcrHttpClientUtils.kdCloudHttpClientPost("/template/recognize", httpEntity);

            OcrAlgoDistingshInfo info = JSON.parseObject(result, OcrAlgoDistingshInfo.class);
            // A non-zero code is turned into an exception. A message mapped by
            // AlgoInfoConvertRecognizeEnum is preferred, with the service's own description as the
            // fallback. Either way the text reaches the caller through the catch block.
            if (info.getErrorCode() != 0) {
                String message = AlgoInfoConvertRecognizeEnum.getMessage(info.getErrorCode());
                if (StringUtils.isNotEmpty(message)) {
                   throw new KDBizException(message);
                }else {
                    throw new KDBizException(info.getDescription());
                }
            }
            // Only reached with error code 0, so setAlgoResultData takes its success branch.
            resultData = setAlgoResultData(businessobject, template, info);

        } catch (Exception e) {
            // Falls back to a fixed text when the exception carries no message, so the error VO
            // never holds null.
            resultData = AlgoResultDataVO.resultError(e.getMessage() != null? e.getMessage(): "OCR Algo Exception");
            // Logs the template number and the raw reply rather than the stack trace, which is not
            // logged here.
            logger.error(String.format("模版编号：%s - 自定义模板算法端识别异常,识别结果为: %s", templateNumber, result));
            return resultData;
        } finally {
            // 关闭流
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
        }
        return resultData;
    }

    /**
     * 通用发票图像识别流开始
     * @param businessobject    业务对象
     * @param templateNumber    模板编号
     * @param imagePath         文件路径
     * @param bizParam          额外业务入参
     * @param api               算法接口地址
     * @return AlgoResultDataVO 结果VO
     * @param persetEnum        用来动态转化各种预置模板返回结果
     */
    public static AlgoResultDataVO distinguishPersetImage(String businessobject, String templateNumber,
                                        String imagePath, Map<String, String> bizParam, String api, Class<? extends PersetEnum> persetEnum) {
        // Kept outside the inner branches because the bank-ticket PDF case replaces it with the
        // encoding of the original file.
        String fileBase64 = null;
        AlgoResultDataVO resultData;
        InputStream originInputStream = null;
        InputStream pdfFirstInputStream = null;
        InputStream imageInputStream = null;
        InputStream zipImageInputStream = null;
        try {
            if (StringUtils.isEmpty(imagePath)) {
                throw new KDBizException("待识别文件不存在，请稍后重试");
            }

            logger.info("imagePath:{}", imagePath);

            // 拿到文件名判断
            String suffixStr = imagePath.substring(imagePath.lastIndexOf('.') + 1);

            logger.info("suffixStr:{}", suffixStr);

            // Remembered so the bank-ticket branch can tell that the compressed stream holds a
            // converted PDF rather than the uploaded image.
            boolean isPdf = false;

            originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);

            // Same suffix rules as distinguishOcrImage.
            if (suffixStr.equalsIgnoreCase(DistingushComFileTypeEnum.PDF.getVlaue())) {
                isPdf = true;

                pdfFirstInputStream = OcrControlUtils.getPDFFirstInputStream(originInputStream);
                imageInputStream = OcrControlUtils.getImageInputStreamByPDFInputStream(pdfFirstInputStream);

                zipImageInputStream = OcrControlUtils.getZipImageInputStream(imageInputStream, false);
            } else if (Arrays.asList(DistingushComFileTypeEnum.IMAGE.getVlaue().split(",")).contains(suffixStr.toLowerCase())) {
                // 是图片，压缩图片
                zipImageInputStream = OcrControlUtils.getZipImageInputStream(originInputStream, true);
            }

            List<NameValuePair> list;
            HttpEntity httpEntity;
            // This endpoint gets the compressed stream as a file part named "file" built by
            // OcrHttpClientUtils.getHttpFileEntity. The other endpoints get a UTF-8 form body.
            if ("/vatinvoice/recognition/five".equals(api)) {
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(zipImageInputStream, "file");
            } else {
                list = new ArrayList<>(2);

                // The stream is null when the suffix is neither PDF nor a listed image type. That
                // case is rejected with error code 40000, and the catch below turns it into the
                // generic error VO.
                if (zipImageInputStream != null) {
                    // 根据file流 转 base64
                    fileBase64 = OcrControlUtils.getFileBase64ByIO(zipImageInputStream);

                    // For the ID card endpoint, the cardSide comes from the enum class: IDCBEnum
                    // sends "FRONT", IDCFEnum sends "BACK", and any other class sends a null
                    // value.
                    if ("/presetocr/idcard/recognize".equals(api)) {
                        list.add(new BasicNameValuePair("imageData", fileBase64));

                        String cardSide = null;
                        if (IDCBEnum.class.equals(persetEnum)) {
                            cardSide = "FRONT";
                        } else if (IDCFEnum.class.equals(persetEnum)) {
                            cardSide = "BACK";
                        }
                        list.add(new BasicNameValuePair("cardSide", cardSide));

                    } else if ("/template/bankTicket".equals(api) || "/presetocr/general/spotting".equals(api)) {
                        // Bank tickets also carry the extra business parameters from bizParam;
                        // general spotting sends only the image.
                        if ("/template/bankTicket".equals(api)) {
                            // 增加额外业务入参
                            List<NameValuePair> nameValuePairs = CommonUtil.addBizParam(bizParam);
                            if (nameValuePairs != null && !nameValuePairs.isEmpty()) {
                                list.addAll(nameValuePairs);
                            }
                            logger.info("list额外入参：{}", JSON.toJSONString(list));

                            // 针对银行回单的pdf转base64
                            if (isPdf){
                                // The first stream was handed to the PDF helpers. It is closed,
                                // and the file is reopened so the whole original PDF is
                                // base64-encoded instead of the compressed page image. Reassigning
                                // originInputStream lets the finally block close the reopened
                                // stream.
                                StreamHandleUtils.closeResource(originInputStream);
                                originInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(imagePath);
                                fileBase64 = OcrControlUtils.getFileBase64ByIO(originInputStream);
                            }
                        }
                        // Bank ticket and spotting use the key imageBase64, while the other form
                        // endpoints use imageData.
                        list.add(new BasicNameValuePair("imageBase64", fileBase64));
                    } else {
                        list.add(new BasicNameValuePair("imageData", fileBase64));
                    }
                } else {
                    throw new KDBizException(new ErrorCode("40000", ResManager.loadKDString("获取文件异常，请联系管理员处理。",
                            "OcrDistinguishUtils_110", "ai-cvp-common", new Object[0])), new Object[0]);
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }

            // PresetTemplateUtils sends the entity to the given endpoint and returns the reply as
            // OcrAlgoDistingshInfo, with persetEnum passed along for converting preset results.
            OcrAlgoDistingshInfo responseVO = PresetTemplateUtils.persetDataChangeByBase64(httpEntity, api, persetEnum);
            // The template is fetched only after the service call, so an unknown template number
            // fails after recognition has already run.
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            // 抽取OCR结果对象：根据ocrId封装返回
            resultData = setAlgoResultData(businessobject, template, responseVO);
         } catch (Exception e) {
            // The caller gets only a fixed localized message; the real cause is logged together
            // with its stack trace.
            resultData = AlgoResultDataVO.resultError(ResManager.loadKDString("OCR 识别异常，请联系管理员查看日志。",
                    "OcrDistinguisUtils_01", "ai-cvp-common", new Object[0]));
            logger.error("预置模板识别异常: " + e.getMessage(), e);
            return resultData;
        } finally {
            // 关闭流
            StreamHandleUtils.closeResource(originInputStream);
            StreamHandleUtils.closeResource(pdfFirstInputStream);
            StreamHandleUtils.closeResource(imageInputStream);
            StreamHandleUtils.closeResource(zipImageInputStream);
        }
        return resultData;
    }


    /**
     * OcrAlgoDistingshInfo -> AlgoResultDataVO
     *
     * @param businessobject 业务对象
     * @param template       模板对象
     * @param info           算法结果
     * @return AlgoResultDataVO
     */
    public static AlgoResultDataVO setAlgoResultData(String businessobject, DynamicObject template, OcrAlgoDistingshInfo info) {
        AlgoResultDataVO resultData;
        Map<String, Object> ocrInfo = new HashMap<>(16);
        // Fields are built only for error code 0. Any other code yields a VO that holds just the
        // service's code and description.
        if (info.getErrorCode() == 0) {

            // The plan configuration is a list of single-entry maps, each from a recognised key to
            // a business field key. It drives both the text and the table mapping.
            List<Map<String, String>> value = getTempaltePlanConfig(businessobject, template);

            AlgoData data = info.getData();
            // Data and ocrResult are read without null checks, so a success reply lacking them
            // fails with a NullPointerException.
            OcrResult ocrResult = data.getOcrResult();
            // 任务栏文本
            Map<String, Object> recognitionArea = ocrResult.getRecognitionArea();
            // 输出文本字段
            Map<String, Object> text = getDataMap(value, recognitionArea);
            ocrInfo.put("textOcr", text);

            Map<String, List<List<Object>>> tables = ocrResult.getTable();
            // The "tablesOcr" entry is added only when the reply has a table map; otherwise the VO
            // holds just "textOcr".
            if (tables != null) {
                Map<String, List<Map<String, Object>>> table = ListToObj(businessobject, data, template, value);
                ocrInfo.put("tablesOcr", table);
            }
            resultData = new AlgoResultDataVO(0, "OCR success", ocrInfo);
        } else {
            resultData = new AlgoResultDataVO(info.getErrorCode(), info.getDescription());
        }
        return resultData;
    }

    /**
     * 获取OCR计划模板配置字段
     *
     * @param businessobject 业务对象
     * @param template OCR模板对象
     * @return  配置字段
     */
    public static List<Map<String, String>> getTempaltePlanConfig(String businessobject, DynamicObject template) {
        // The plan's templateconfig is a JSON object keyed by the template's primary key as text,
        // for example {"123": {...}} for key 123.
        DynamicObject plan = OcrControlUtils.getObjByPlanBusinessObject(businessobject);
        String configStr = (String) plan.get("templateconfig");
        JSONObject configMap = JSON.parseObject(configStr);
        String templateId = String.valueOf(template.getPkValue());
        // If the plan has no entry for this template, planConfig is null and the next line throws
        // a NullPointerException.
        Map<String, Object> planConfig = (Map) configMap.get(templateId);
        // The entry is written back to text and parsed again to bind it to OcrPlanTemplateField.
        OcrPlanTemplateField ocrPlanConfigField = JSON.parseObject(planConfig.toString(), OcrPlanTemplateField.class);
        return ocrPlanConfigField.getValue();
    }


    /**
     * 获取 config字段数据
     *
     * @param value 配置字段
     * @param recognitionArea    文本识别结果
     * @return      字段集合
     */
    public static Map<String, Object> getDataMap(List<Map<String, String>> value, Map<String, Object> recognitionArea) {
        // Each config map contributes the first key of its key set. A map with no entries throws
        // ArrayIndexOutOfBoundsException.
        Map<String, Object> text = new HashMap<>(16);
        for (Map<String, String> obj : value) {
            String key =  obj.keySet().toArray(new String[0])[0];
            boolean flag = recognitionArea.containsKey(key);
            // Keys missing from the recognition area are skipped. For example, config
            // [{"invoiceNo":"billno"}] with area {"invoiceNo":"123"} gives {"billno":"123"}. When
            // two config entries share a target, the later one wins.
            if (flag) {
                text.put(obj.get(key), recognitionArea.get(key));
            }
        }
        // Config entries with an empty target all land under the key "", which is dropped here.
        text.remove("");
        return text;
    }

    /**
     * 本方法可以根据实际情况去写,获取自己识别指定的字段数据
     *
     * @param businessobjectStr  业务对象
     * @param data               算法结果
     * @param template           模板对象表
     * @param configs            自定义字段信息
     * @return                   字段集合
     */
    private static Map<String, List<Map<String, Object>>> ListToObj(String businessobjectStr, AlgoData data,
                                                                   DynamicObject template, List<Map<String, String>> configs) {

        // The template's table definitions come from its temptageinfo JSON. Each definition gives
        // a table name and its column names in order.
        String templateConfigStr = template.getString("temptageinfo");
        TemplateDistInfo templateDistInfo = JSON.parseObject(templateConfigStr, TemplateDistInfo.class);
        List<Table> templateTables = templateDistInfo.getDistinguishPos().getTable();


        // 返回的数据 {"table1": [{"aaa":"","bbb":""}], "table2": [{"aaa":"","bbb":""},{}]}
        Map<String, List<Map<String, Object>>> tables = new HashMap<>(3);
        // "{'table1':[[],[]]}"
        Map<String, List<List<Object>>> infoTables = data.getOcrResult().getTable();
        for (Table table : templateTables) {

            List<Map<String, Object>> list = new ArrayList<>(templateTables.size());
            // Rows are found by the template's table name. If the reply has no such table,
            // hangValues is null and the loop throws.
            List<List<Object>> hangValues = infoTables.get(table.getTableName());
            List<String> fields = table.getTableListName();

            // Cell j of a row is stored under "table.column_j". For table1 with columns [name,
            // qty], the row ["pen","2"] becomes {"table1.name":"pen","table1.qty":"2"}. A row
            // shorter than the column list throws IndexOutOfBoundsException; extra cells are
            // ignored.
            for (int i = 0; i < hangValues.size(); i++) {
                Map<String, Object> obj = new HashMap<>(templateTables.size());
                // 存放每个表格所有字段
                for (int j = 0; j < fields.size(); j++) {
                    // {"table1.name":""}
                    obj.put(table.getTableName() + "." + fields.get(j), hangValues.get(i).get(j));
                }

                // 存放用户自定义字段
                Map<String, Object> configObj = new HashMap<>(fields.size());
                // Config keys of the form "table1.name" pick qualified cells and rename them to
                // the configured field. Entries with an empty target are skipped.
                for (Map<String, String> configMap : configs) {
                    String key = configMap.keySet().toArray(new String[0])[0];
                    String fieldkey =  configMap.get(key);
                    boolean flag = obj.containsKey(key);
                    if (flag) {
                        if (StringUtils.isNotEmpty(fieldkey)) {
                            configObj.put(fieldkey, obj.get(key));
                        }
                    }
                }

                // objValues is a live view of configObj, so its size is read after any removal.
                Collection<Object> objValues = configObj.values();
                int nullCount = 0;
                for (Object v : objValues) {
                    if (StringUtils.isBlank(v)) {
                        nullCount ++;
                    }
                }
                // 去掉不需要的字段
                configObj.remove("");
                // A row is kept only if at least one mapped value is non-blank. Two mapped fields
                // that are both blank give 2 == 2, and the row is dropped; a row with no mapped
                // fields is dropped as well.
                if (!(nullCount == objValues.size() || configObj.isEmpty())) {
                    list.add(configObj);
                }
                nullCount = 0;
            }
            // Every template table gets an entry, even one whose rows were all dropped, which
            // gives an empty list.
            tables.put(table.getTableName(), list);
        }
        return tables;
    }


    /**
     *  第一次分析识别结果 分类 处理:
     *              填充表格数据（表头）
     *              是否是AlgoResultData
     * @param templateNumber    模板编号
     * @param requestType       2:获取的为原生数据
     * @param respStr           原生数据
     * @return  第二次处理的数据
     */
    public static AlgoResultData getAlgoResultData(String templateNumber, int requestType, String respStr) {
        // requestType 2 parses the reply as-is, 1 reshapes it, and any other value returns null.
        AlgoResultData resultData = null;
        if (2 == requestType) {
            // 将返回的数据都封装到 AlgoResultData
            resultData = JSON.parseObject(respStr, AlgoResultData.class);
        } else if (1 == requestType) {

            OcrAlgoDistingshInfo info = JSON.parseObject(respStr, OcrAlgoDistingshInfo.class);
            // On a service error, the trace id and raw reply are logged and a result carrying only
            // the request id, code and description is returned.
            if (info.getErrorCode() != 0) {
                logger.error(String.format("算法识别异常：traceId:%s ,算法返回信息：%s",
                        RequestContext.get().getTraceId(), respStr));
                return new AlgoResultData(info.getRequestId(), info.getErrorCode(), info.getDescription());
            }
            // The general table result list is cleared so only the template tables are returned.
            info.getData().getOcrResult().setOcrGeneralTableResultList(null);

            Map<String, List<List<Object>>> infoTables = info.getData().getOcrResult().getTable();
            // Template definitions are loaded only when the reply has tables, so replies without
            // tables skip the template lookup.
            if (infoTables != null) {
                DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
                String templateConfigStr = template.getString("temptageinfo");
                TemplateDistInfo templateDistInfo = JSON.parseObject(templateConfigStr, TemplateDistInfo.class);
                List<Table> templateTables = templateDistInfo.getDistinguishPos().getTable();

                for (Table table : templateTables) {
                    String tableName = table.getTableName();
                    List<String> headStrs = table.getTableListName();

                    List<Object> headList = new ArrayList<>(headStrs.size());
                    headList.addAll(headStrs);

                    // A table named in the template but absent from the reply gives null here, and
                    // the iterator call throws.
                    List<List<Object>> tableData = infoTables.get(tableName);

                    int nullCount = 0;
                    // The iterator is used so rows can be removed while scanning, which needs a
                    // modifiable list.
                    Iterator<List<Object>> it = tableData.listIterator();
                    while (it.hasNext()) {
                        List<Object> row = it.next();
                        for (Object cell : row) {
                            if (StringUtils.isBlank(cell)) {
                                nullCount++;
                            }
                        }
                        // 一行里面全是空，移除
                        if (nullCount == row.size()) {
                            it.remove();
                        }
                        // The counter is reset for each row so counts do not carry over.
                        nullCount = 0;
                    }
                    // The header of column names is inserted at index 0 only after filtering, so a
                    // header whose names are blank is never removed.
                    tableData.add(0, headList);
                }
            }
            // The returned result carries the reshaped ocrResult, which was changed in place.
            resultData = new AlgoResultData(info.getRequestId(), info.getErrorCode(), info.getDescription(),
                    info.getData().getOcrResult());
        }
        return resultData;
    }

}
