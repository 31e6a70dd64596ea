/*
 * Compares two docx documents quickly: each URL is resolved and parsed into paragraph layouts by
 * OcrServiceImpl.docxLayouts, both layout lists are packed into a QuickDocDiffLayout, and the JSON
 * of that object is posted as one form field through OcrServiceImpl.postAlgoForm. The algorithm
 * result is returned as-is on success.
 */
package kd.ai.cvp.mservice;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.Map;

import kd.ai.cvp.common.OcrCommon;
import kd.ai.cvp.common.OcrConstant;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.tda.QuickDocDiffLayout;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 视觉识别微服务 OcrQuickDocDiffService 实现：两份 docx 文档的快速比对
 */
public class OcrQuickDocDiffServiceImpl {

    private static final Log logger = LogFactory.getLog(OcrQuickDocDiffServiceImpl.class);

    /**
     * 快速单据比对
     *
     * @param param baseUrl 原文档、compareUrl 比对文档（附件或临时文件地址）
     * @return AlgoResultData，data 为算法比对结果
     */
    public String quickDocDiff(Map<String, String> param) {
        // A null map is treated like missing keys, and blank URLs fail the same way, giving a
        // PARAM_ERROR result.
        String baseUrl = param == null ? null : param.get("baseUrl");
        String compareUrl = param == null ? null : param.get("compareUrl");
        if (baseUrl == null || baseUrl.trim().isEmpty() || compareUrl == null || compareUrl.trim().isEmpty()) {
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.PARAM_ERROR, OcrCommon.ResCode.get_param_error().getMessage()));
        }
        QuickDocDiffLayout layout = new QuickDocDiffLayout();
        try {
            // Base is parsed before compare, so a non-docx base file reports its error without the
            // compare file being read.
            layout.setBaseLayouts(OcrServiceImpl.docxLayouts(baseUrl));
            layout.setCompareLayouts(OcrServiceImpl.docxLayouts(compareUrl));
        } catch (KDBizException | IOException e) {
            logger.error("快速单据比对文档解析失败：{}", e.getMessage(), e);
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.QUICK_DOC_DIFF_BIZ_ERROR, e.getMessage()));
        }
        // postAlgoForm turns request exceptions into an error result, so nothing needs catching
        // here.
        AlgoResultData result = OcrServiceImpl.postAlgoForm(OcrConstant.ALGO_QUICK_DOC_DIFF_API, OcrConstant.ALGO_QUICK_DOC_DIFF, JSON.toJSONString(layout));
        // Any algorithm failure is reported under QUICK_DOC_DIFF_BIZ_ERROR, keeping only the
        // algorithm's description.
        if (result.getErrorCode() != OcrConstant.OCR_ALGO_OK) {
            return JSON.toJSONString(AlgoResultData.error(OcrCommon.ResCode.QUICK_DOC_DIFF_BIZ_ERROR, result.getDescription()));
        }
        return JSON.toJSONString(result);
    }
}
