/*
 * Lists a template's mapped fields for a business object as JSON. It loads the template by number
 * and reads the table definitions from its annotation JSON. It then walks the scheme config that
 * OcrDistinguisUtils returns for the business object and emits one entry per mapped field, tagging
 * table columns with their table name. Any exception, including a missing template, becomes a
 * parameter-error JSON.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.template.Table;
import kd.ai.cvp.entity.template.TemplateDistInfo;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.ai.cvp.utils.OcrDistinguisUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 视觉识别微服务 OcrTemplateFiledsService 实现：模板字段及识别方案中映射的业务字段
 */
public class OcrTemplateFiledsServiceImpl {

    private static final Log logger = LogFactory.getLog(OcrTemplateFiledsServiceImpl.class);

    /**
     * 模板字段：[{templateField: 模板字段（表格字段为 表格名.列名）, bizField: 业务字段, tableName: 表格名}]，未映射的字段不返回
     */
    public String getFiledInfoByNumber(String businessobject, String templateNumber) {
        try {
            // Throws KDBizException when no template has this number; the catch below turns that
            // into the error response.
            DynamicObject template = OcrControlUtils.getBindingObjCacheByNumber("cvp_template", templateNumber);
            TemplateDistInfo distInfo = JSON.parseObject(template.getString("temptageinfo"), TemplateDistInfo.class);
            // Missing annotation levels fall back to an empty table list, so fields that are not
            // in a table are still returned.
            List<Table> tables = distInfo == null || distInfo.getDistinguishPos() == null
                    || distInfo.getDistinguishPos().getTable() == null ? new ArrayList<>() : distInfo.getDistinguishPos().getTable();
            List<Map<String, String>> fields = new ArrayList<>(16);
            for (Map<String, String> config : OcrDistinguisUtils.getTempaltePlanConfig(businessobject, template)) {
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    // Template fields with an empty business field are not mapped and are skipped.
                    if (StringUtils.isEmpty(entry.getValue())) {
                        continue;
                    }
                    Map<String, String> field = new LinkedHashMap<>(4);
                    field.put("templateField", entry.getKey());
                    field.put("bizField", entry.getValue());
                    // A key is tagged when it starts with a table name plus a dot and the rest is
                    // in that table's column list. For example, key items.price with table items,
                    // whose list contains price, gets tableName items. If several tables match,
                    // the last one written wins.
                    for (Table table : tables) {
                        if (table.getTableListName() != null && entry.getKey().startsWith(table.getTableName() + ".")
                                && table.getTableListName().contains(entry.getKey().substring(table.getTableName().length() + 1))) {
                            field.put("tableName", table.getTableName());
                        }
                    }
                    fields.add(field);
                }
            }
            return JSON.toJSONString(AlgoResultData.success(fields));
        } catch (Exception e) {
            logger.error("获取模板字段异常：" + templateNumber, e);
            // The exception message is returned when there is one; otherwise a localized hint asks
            // the user to check the scheme config.
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.PARAM_ERROR, e.getMessage() != null ? e.getMessage()
                    : ResManager.loadKDString("获取模板字段异常，请检查识别方案配置。", "OcrTemplateFiledsServiceImpl_01", "ai-cvp-mservice")));
        }
    }
}
