/*
 * Runs a preset OCR template test. presetDistinguishTestNew builds an HTTP body from a base64
 * image: a multipart file for the VAT invoice endpoint, or a URL-encoded form with
 * endpoint-specific field names otherwise. It posts the body through persetDataChangeByBase64. The
 * JSON reply is parsed into OcrPersetAlgoResponseVO, and handleAlgoResultFunc branches on its
 * errorCode, passing successful data to a converter that algoInfoConvert chooses from the enum
 * class. getOneData renames result keys through that enum's getValue(String), while
 * persetDistinguish is a separate path that writes the mapped result or the error text into a
 * custom control on an IFormView.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import kd.ai.cvp.common.Enum.perset.IDCBEnum;
import kd.ai.cvp.common.Enum.perset.IDCFEnum;
import kd.ai.cvp.common.Enum.perset.PersetEnum;
import kd.ai.cvp.entity.KdResultVO;
import kd.ai.cvp.entity.OcrPersetAlgoResponseVO;
import kd.ai.cvp.entity.OcrRecResponseVO;
import kd.ai.cvp.entity.distinguish.AlgoData;
import kd.ai.cvp.entity.distinguish.OcrAlgoDistingshInfo;
import kd.ai.cvp.entity.distinguish.OcrResult;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * 预置模板测试功能
 */
public class PresetTemplateUtils {
	
	/**
	 * The class holds only static members, so no instances are made.
	 */
	private PresetTemplateUtils() {}
	
	private static Log log = LogFactory.getLog(PresetTemplateUtils.class);

    /**
     * Recognizes the base64 image through api and returns the raw reply data as jsonData and the
     * mapped fields as ocrData. Any nonzero errorCode is logged with the trace id and raised as
     * KDBizException.
     */
    public static OcrRecResponseVO presetDistinguishTestNew(String api, Class<? extends PersetEnum> clazz, String base64Str, Map<String, String> bizParam) throws Exception {
        OcrRecResponseVO ocrRecResponseVO = new OcrRecResponseVO();
        InputStream in = null;
        try {
            HttpEntity httpEntity;
            // The VAT invoice endpoint takes the decoded image as a multipart part named "file";
            // the stream opened for it is closed in the finally block.
            if ("/vatinvoice/recognition/five".equals(api)) {
                in = OcrControlUtils.getByteArrayInputStreamByBase64(base64Str);
                httpEntity = OcrHttpClientUtils.getHttpFileEntity(in, "file");
            } else {
                // Every other endpoint takes a URL-encoded form whose image field name depends on
                // api.
                List<NameValuePair> list = new ArrayList<>(2);
                if ("/presetocr/idcard/recognize".equals(api)) {
                    list.add(new BasicNameValuePair("imageData", base64Str));
                    // The ID card side comes from the enum class: IDCBEnum sends FRONT, IDCFEnum
                    // sends BACK, and any other class sends cardSide with a null value.
                    String cardSide = null;
                    if (IDCBEnum.class.equals(clazz)) {
                        cardSide = "FRONT";
                    } else if (IDCFEnum.class.equals(clazz)) {
                        cardSide = "BACK";
                    }
                    list.add(new BasicNameValuePair("cardSide", cardSide));
                } else if ("/template/bankTicket".equals(api)) {
                    // For bank tickets, the caller's extra parameters go into the form ahead of
                    // the image.
                    if (bizParam != null && !bizParam.isEmpty()) {
                        List<NameValuePair> bizList = CommonUtil.addBizParam(bizParam);
                        if (!bizList.isEmpty()) {
                            list.addAll(bizList);
                        }
                    }
                    log.info("list额外入参：{}", JSON.toJSONString(list));
                    list.add(new BasicNameValuePair("imageBase64", base64Str));
                } else if ("/presetocr/general/spotting".equals(api)) {
                    list.add(new BasicNameValuePair("imageBase64", base64Str));
                } else {
                    list.add(new BasicNameValuePair("imageData", base64Str));
                }
                httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
            }
            OcrAlgoDistingshInfo reps = persetDataChangeByBase64(httpEntity, api, clazz);
            int errorCode = reps.getErrorCode();
            if (0 == errorCode) {
                ocrRecResponseVO.setJsonData(reps.getData().getOriginalData());
                // The raw data moves to jsonData and is blanked in ocrData, so the reply is not
                // carried twice.
                reps.getData().setOriginalData("");
                ocrRecResponseVO.setOcrData(reps.getData());
            } else {
                log.error(String.format("OCR 预置模版测试功能，算法返回异常,traceId:%s ,信息：%s", RequestContext.get().getTraceId(), SerializationUtils.toJsonString(reps)));
                throw new KDBizException(ResManager.loadKDString("预置模板测试异常，算法接口异常。", "PresetTemplateUtils_03", "ai-cvp-common", new Object[0]));
            }
        } finally {
            StreamHandleUtils.closeResource(in);
        }
        return ocrRecResponseVO;
    }

    /**
     * Posts httpEntity to api and parses the same reply twice: once for its raw data and once
     * through algoInfoConvert for the mapped result. The raw data is attached only when errorCode
     * is 0 and mapped data exists.
     */
    public static OcrAlgoDistingshInfo persetDataChangeByBase64(HttpEntity httpEntity, String api, Class<? extends PersetEnum> clazz) throws Exception {
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        Object originData = preHandleJsonData(resultStr);
        OcrAlgoDistingshInfo algoInfo = algoInfoConvert(clazz, resultStr);
        if (algoInfo.getErrorCode() == 0 && algoInfo.getData() != null) {
            algoInfo.getData().setOriginalData(originData);
        }
        return algoInfo;
    }

    /**
     * Returns the reply's data on errorCode 0, and null otherwise.
     */
    private static Object preHandleJsonData(String resultStr) {
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);
        int errorCode = algoVO.getErrorCode();
        if (0 == errorCode) {
            return algoVO.getData();
        }
        return null;
    }
    
    /**
     * This fully qualified name is compared with clazz.getTypeName() to pick the general-table
     * converter.
     */
    private static final String ENUM_NAME_GENERALTABLEPRESETENUM = "kd.ai.cvp.common.Enum.perset.GeneralTablePresetEnum";

    /**
     * Chooses the converter from the enum class: the general-table enum keeps the data as a list
     * of rows, and every other class goes through key mapping. clazz must not be null, because its
     * type name is read first.
     */
    @SuppressWarnings("unchecked")
    public static OcrAlgoDistingshInfo algoInfoConvert(Class<? extends PersetEnum> clazz, String resultStr) {

        BiFunction<Object, Class<? extends PersetEnum>, OcrAlgoDistingshInfo> gtpFunc;
        switch (clazz.getTypeName()) {
            /*通用表格*/
            case ENUM_NAME_GENERALTABLEPRESETENUM:
                gtpFunc = PresetTemplateUtils::algoInfoConvertForGTPFunc;
                break;
            default:
                gtpFunc = PresetTemplateUtils::algoInfoConvertDefault;
        }
        return handleAlgoResultFunc(gtpFunc, resultStr, clazz);
    }

    /**
     * Wraps the reply data unchanged as the general-table result list; data that is not a List
     * fails the cast and surfaces as KDBizException.
     */
    private static OcrAlgoDistingshInfo algoInfoConvertForGTPFunc(Object algoVOObj, Class<? extends PersetEnum> clazz) {
        AlgoData algoData = null;
        @SuppressWarnings("unchecked")
        OcrPersetAlgoResponseVO algoVO = (OcrPersetAlgoResponseVO) algoVOObj;
        try {
            Object data = algoVO.getData();
            OcrResult ocrResult = new OcrResult();
            ocrResult.setOcrGeneralTableResultList((List<Object>) data);
            algoData = new AlgoData();
            algoData.setOcrResult(ocrResult);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("服务器异常，请稍后再试。", "PresetTemplateUtils_02", "ai-cvp",
                new Object[0]));
        }
        return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData,
            algoVO.getErrorCode());
    }

    /**
     * Maps the reply data through getOneData, which replaces algoVO's data with an AlgoData. For a
     * JSONObject, the nested "resource" object is used when present. For a JSONArray, each element
     * is mapped in turn, so only the last element's mapping remains; any failure becomes
     * KDBizException.
     */
    private static OcrAlgoDistingshInfo algoInfoConvertDefault(Object algoVOObj, Class<? extends PersetEnum> clazz) {
        AlgoData algoData = null;
        @SuppressWarnings("unchecked")
        OcrPersetAlgoResponseVO algoVO = (OcrPersetAlgoResponseVO) algoVOObj;
        try {
            Object data = algoVO.getData();
            if (data instanceof JSONObject) {
                JSONObject dataMap = (JSONObject) data;
                boolean flag = dataMap.containsKey("resource");
                if (flag) {
                    JSONObject resource = (JSONObject) dataMap.get("resource");
                    getOneData(algoVO, clazz, resource);
                } else {
                    getOneData(algoVO, clazz, dataMap);
                }
            } else if (data instanceof JSONArray) {
                JSONArray dataArray = (JSONArray) data;
                for (int i = 0; i < dataArray.size(); i++) {
                    JSONObject obj = (JSONObject) dataArray.get(i);
                    getOneData(algoVO, clazz, obj);
                }
            }
            // Data that was neither a JSONObject nor a JSONArray is cast unchanged, so a null data
            // gives a null algoData.
            algoData = (AlgoData) algoVO.getData();
        } catch (Exception e) {
            throw new KDBizException("服务器异常，请稍后再试。");
        }
        return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), algoData,
            algoVO.getErrorCode());
    }

    /**
     * Parses resultStr and branches on errorCode. Code 0 applies func. Code -1 re-reads the reply
     * as KdResultVO and returns its errcode with a "KDCloud info:" description and the current
     * trace id. Any other code returns the reply's own code and description, and both error
     * branches carry null data.
     */
    private static OcrAlgoDistingshInfo handleAlgoResultFunc(
        BiFunction<Object, Class<? extends PersetEnum>, OcrAlgoDistingshInfo> func, String resultStr,
        Class<? extends PersetEnum> clazz) {
        OcrPersetAlgoResponseVO algoVO = JSON.parseObject(resultStr, OcrPersetAlgoResponseVO.class);
        int errorCode = algoVO.getErrorCode();
        if (0 == errorCode) {
            log.info(String.format("OCR 云平台调用算法识别服务成功: serverName：%s,traceId:%s , errorCode:%s : message:%s",
                clazz != null ? clazz.getName() : "GTPEnum", algoVO.getRequestId(), algoVO.getErrorCode(),
                algoVO.getDescription()));
            return func.apply(algoVO, clazz);
        } else if (-1 == errorCode) {
            log.error(
                String.format("OCR 云平台调用算法识别服务异常-KDCloud：traceId:%s , %s : %s",
                    RequestContext.get().getTraceId(),
                    clazz.getName(), resultStr));
            KdResultVO kdResultVO = JSON.parseObject(resultStr, KdResultVO.class);
            return new OcrAlgoDistingshInfo(RequestContext.get().getTraceId(), "KDCloud info:" + kdResultVO.getDescription(), null,
                kdResultVO.getErrcode());
        } else {
            log.error(String.format("OCR 算法识别服务异常：traceId:%s, %s : %s",
                RequestContext.get().getTraceId(), clazz.getName(), resultStr));
            return new OcrAlgoDistingshInfo(algoVO.getRequestId(), algoVO.getDescription(), null,
                algoVO.getErrorCode());
        }
    }

    /**
     * Replaces responseVO's data with an AlgoData whose OcrResult maps display names to values,
     * then returns the same responseVO. A given clazz must be an enum with at least one constant
     * and a declared getValue(String), which is called on the first constant to translate each
     * key.
     */
    public static OcrPersetAlgoResponseVO getOneData(OcrPersetAlgoResponseVO responseVO,
        Class<? extends PersetEnum> clazz, JSONObject oneObj)
        throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {

        // A "recongnizeDetail" wrapper is unwrapped, so the fields inside it are mapped instead.
        if (oneObj.containsKey("recongnizeDetail")) {
            oneObj = (JSONObject) oneObj.get("recongnizeDetail");
        }
        // These two keys are removed from the JSONObject itself, so the caller's reply data
        // changes too.
        oneObj.remove("invoiceType");
        oneObj.remove("sealFlag");

        Set<String> keys = oneObj.keySet();
        Map<String, Object> ocrData = new HashMap<>(keys.size());
        if (clazz != null) {
            Method method = clazz.getDeclaredMethod("getValue", String.class);
            Object enumConstants = clazz.getEnumConstants()[0];
            for (String key : keys) {
                Object value = method.invoke(enumConstants, key);
                // Keys that getValue maps to null are left out. Example: with keys "a" and "b"
                // where only "a" maps to "X", the result is {X: value of a}.
                if (value != null) {
                    ocrData.put(String.valueOf(value), oneObj.get(key));
                }
            }
            // When no key is mapped, every constant's getValue() is entered with a null value, so
            // each template field still appears, empty.
            if (ocrData.size() <= 0) {
                for (PersetEnum e : clazz.getEnumConstants()) {
                    ocrData.put(e.getValue(), null);
                }
            }
        }
        // With a null clazz, the result map stays empty.
        OcrResult ocrResult = new OcrResult(ocrData);
        AlgoData algoData = new AlgoData(ocrResult);
        responseVO.setData(algoData);
        return responseVO;
    }

    /**
     * Recognizes the image through api and sends the outcome to the "customtexttable" control. On
     * errorCode 0 the mapped fields go under "modelTest"; otherwise the reply description goes
     * under "errorMessage".
     */
    public static void persetDistinguish(IFormView view, String rImageBase64, String api,
        Class<? extends PersetEnum> clazz) throws Exception {

        List<NameValuePair> list = new ArrayList<>(2);
        list.add(new BasicNameValuePair("imageData", rImageBase64));
        HttpEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);

        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost(api, httpEntity);
        // The reply is unicode-decoded before JSON parsing.
        String unicodeDecode = OcrControlUtils.unicodeDecode(resultStr);
        OcrPersetAlgoResponseVO reps = JSON.parseObject(unicodeDecode, OcrPersetAlgoResponseVO.class);
        int errorCode = reps.getErrorCode();
        if (0 == errorCode) {
            Object data = reps.getData();
            Map<String, Object> toWeb = new HashMap<>(2);
            // Only a JSONObject reply is mapped; any other data sends an empty map under
            // "modelTest".
            if (data instanceof JSONObject) {
                JSONObject dataMap = (JSONObject) data;
                Set<String> keys = dataMap.keySet();
                Map<String, Object> ocrData = new HashMap<>(keys.size());
                Method method = clazz.getDeclaredMethod("getValue", String.class);
                Object enumConstants = clazz.getEnumConstants()[0];
                for (String key : keys) {
                    // Unlike getOneData, keys that are not mapped are kept: String.valueOf turns a
                    // null mapping into the key "null".
                    Object value = method.invoke(enumConstants, key);
                    ocrData.put(String.valueOf(value), dataMap.get(key));
                }
                OcrResult ocrResult = new OcrResult(ocrData);
                toWeb.put("ocrData", new AlgoData(ocrResult));
            }
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "modelTest", toWeb);
        } else {
            String description = reps.getDescription();
            OcrControlUtils.setCustomcontrolData(view, "customtexttable", "errorMessage", description);
        }
    }
}
