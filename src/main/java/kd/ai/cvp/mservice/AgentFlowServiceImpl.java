/*
 * Answers an agent-flow trigger with JSON strings wrapped in AlgoResultData. getBizObjList scans
 * every relation record for the template type and keeps those whose config JSON has an entry for
 * the template, returning each record's primary key as mapId. getTemplateAndMappingFields takes
 * that mapId back, reloads the template and the relation record, and builds mirrored field maps
 * for the template side and the business-object side. Private helpers pick the field keys by type,
 * parse the stored mapping and check id formats. Bad input yields a parameter-error JSON rather
 * than an exception.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.Enum.flow.TemplateTypeCodeEnum;
import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.OcrPlanTemplateField;
import kd.ai.cvp.entity.agentflow.BizObjFieldVO;
import kd.ai.cvp.entity.agentflow.FieldVO;
import kd.ai.cvp.entity.agentflow.Output;
import kd.ai.cvp.entity.agentflow.TemplateFieldVO;
import kd.ai.cvp.entity.agentflow.Enum.DataUpdateTypeEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 视觉识别微服务 AgentFlowService 实现：智能体流程触发器取模板关联的业务对象、模板与业务对象的字段映射。
 * 模板与业务对象的映射在模板类型的关联单据中：识别模板 -> 识别方案 cvp_plan（businessobject, templateconfig），
 * 提取方案 -> 提取字段关联配置 cvp_ie_relateconfig（businessobj, relateconfig）；映射 JSON 为 {模板主键: {value: [{模板字段: 业务字段}]}}。
 */
public class AgentFlowServiceImpl {

    private static final Log logger = LogFactory.getLog(AgentFlowServiceImpl.class);

    /**
     * 模板关联的业务对象列表
     *
     * @param templateId   模板主键
     * @param templateType 模板类型编码 preset / custom / ie
     * @param param        扩展参数
     * @return AlgoResultData，data 为 [{bizFormId, bizFormName, mapId}]
     */
    public String getBizObjList(String templateId, String templateType, Map<String, String> param) {
        // A null or blank id, or a null type from typeOf, returns the parameter-error JSON instead
        // of throwing.
        TemplateTypeCodeEnum type = typeOf(templateType);
        if (type == null || templateId == null || templateId.trim().isEmpty()) {
            return paramError();
        }
        List<Map<String, Object>> list = new ArrayList<>();
        // Loads the relation form with no filter, reading only id, the business-object reference
        // and the config text; matching against the template is done in memory for each record.
        for (DynamicObject relate : BusinessDataServiceHelper.load(type.getRelateFormid(), "id," + bizKey(type) + "," + configKey(type), null)) {
            DynamicObject bizObj = relate.getDynamicObject(bizKey(type));
            // Records without a business object, or whose config has no key equal to the trimmed
            // templateId, are skipped.
            if (bizObj != null && mapping(relate, type, templateId.trim()) != null) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("bizFormId", bizObj.getString("number"));
                item.put("bizFormName", bizObj.getString("name"));
                // mapId is the relation record's primary key as text; getTemplateAndMappingFields
                // expects it back and parses it as a long.
                item.put("mapId", String.valueOf(relate.getPkValue()));
                list.add(item);
            }
        }
        logger.info("模板{}关联的业务对象数：{}", templateId, list.size());
        return JSON.toJSONString(AlgoResultData.success(list));
    }

    /**
     * 模板字段及其与业务对象字段的映射
     *
     * @param mapId 关联单据主键（getBizObjList 返回的 mapId）
     * @return AlgoResultData，data 为 Output
     */
    public String getTemplateAndMappingFields(String templateId, String templateType, String bizFormId, String mapId) {
        TemplateTypeCodeEnum type = typeOf(templateType);
        // Both ids must be 1 to 18 digits, so Long.parseLong below cannot overflow or fail;
        // bizFormId is checked only for null or empty and is not trimmed.
        if (type == null || !isLong(templateId) || !isLong(mapId) || bizFormId == null || bizFormId.isEmpty()) {
            return paramError();
        }
        DynamicObject template = BusinessDataServiceHelper.loadSingle(Long.parseLong(templateId.trim()), type.getFormid());
        DynamicObject relate = BusinessDataServiceHelper.loadSingle(Long.parseLong(mapId.trim()), type.getRelateFormid());
        // The business object and the mapping are read only when the relation record exists,
        // leaving both null otherwise so the check below reports it.
        DynamicObject bizObj = relate == null ? null : relate.getDynamicObject(bizKey(type));
        List<Map<String, String>> mapping = relate == null ? null : mapping(relate, type, templateId.trim());
        // A missing template, a missing relation record, a business object whose number differs
        // from bizFormId, or no entry for this template all give the same mapping-not-found error;
        // the bizFormId check keeps a mapId that belongs to another business object from being
        // used.
        if (template == null || bizObj == null || !bizFormId.equals(bizObj.getString("number")) || mapping == null) {
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.PARAM_ERROR,
                    ResManager.loadKDString("模板与业务对象的映射关系不存在。", "AgentFlowServiceImpl_0", "ai-cvp-common")));
        }
        TemplateFieldVO templateVO = new TemplateFieldVO();
        templateVO.setTemplateId(templateId.trim());
        templateVO.setTemplateNumber(template.getString("number"));
        templateVO.setData(new LinkedHashMap<>());
        BizObjFieldVO bizVO = new BizObjFieldVO();
        bizVO.setBizFormId(bizFormId);
        // The data update type is always INSERT here.
        bizVO.setDataUpdateType(DataUpdateTypeEnum.INSERT.getType());
        bizVO.setData(new LinkedHashMap<>());
        for (Map<String, String> pair : mapping) {
            for (Map.Entry<String, String> entry : pair.entrySet()) {
                // Pairs with a null or empty business field are dropped. Each kept pair is written
                // twice, once per side, each pointing at the other. For example, {amount:
                // totalamount} gives the template entry amount with mappingField totalamount and
                // the business entry totalamount with mappingField amount. A repeated key
                // overwrites the earlier value but keeps its first position in the LinkedHashMap.
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    templateVO.getData().put(entry.getKey(), field(entry.getKey(), entry.getValue()));
                    bizVO.getData().put(entry.getValue(), field(entry.getValue(), entry.getKey()));
                }
            }
        }
        Output output = new Output();
        // The template result is keyed by the template's number, not its id; the business result
        // is keyed by bizFormId.
        output.getTemplateOutput().put(templateVO.getTemplateNumber(), templateVO);
        output.getBizOutput().put(bizFormId, bizVO);
        return JSON.toJSONString(AlgoResultData.success(output));
    }

    private static TemplateTypeCodeEnum typeOf(String templateType) {
        return templateType == null || templateType.trim().isEmpty() ? null : TemplateTypeCodeEnum.getEnumByCode(templateType.trim());
    }

    /**
     * OCR templates use the scheme's businessobject and templateconfig fields; every other type
     * uses businessobj and relateconfig, and configKey follows the same split.
     */
    private static String bizKey(TemplateTypeCodeEnum type) {
        return type == TemplateTypeCodeEnum.OCR_TEMPLATE ? "businessobject" : "businessobj";
    }

    private static String configKey(TemplateTypeCodeEnum type) {
        return type == TemplateTypeCodeEnum.OCR_TEMPLATE ? "templateconfig" : "relateconfig";
    }

    /** 关联单据中该模板的映射 [{模板字段: 业务字段}]，没有时为 null */
    private static List<Map<String, String>> mapping(DynamicObject relate, TemplateTypeCodeEnum type, String templateId) {
        // Returns null when the config text is null or blank, or when it has no key for
        // templateId. A found entry is turned back into text with toString and parsed as
        // OcrPlanTemplateField to take its value list. Malformed JSON makes JSON.parseObject
        // throw, and this method does not catch it.
        String config = relate.getString(configKey(type));
        JSONObject configMap = config == null || config.trim().isEmpty() ? null : JSON.parseObject(config);
        Object templateConfig = configMap == null ? null : configMap.get(templateId);
        return templateConfig == null ? null : JSON.parseObject(templateConfig.toString(), OcrPlanTemplateField.class).getValue();
    }

    private static FieldVO field(String number, String mappingField) {
        FieldVO field = new FieldVO();
        field.put("number", number);
        field.put("mappingField", mappingField);
        return field;
    }

    /**
     * Accepts 1 to 18 ASCII digits after trimming; a sign, a blank value or 19 digits is rejected,
     * which keeps every accepted value within long range.
     */
    private static boolean isLong(String s) {
        return s != null && s.trim().matches("\\d{1,18}");
    }

    /**
     * Builds the shared parameter-error response, using the message from OcrCommon.ResCode.
     */
    private static String paramError() {
        return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.PARAM_ERROR, OcrCommon.ResCode.get_param_error().getMessage()));
    }
}
