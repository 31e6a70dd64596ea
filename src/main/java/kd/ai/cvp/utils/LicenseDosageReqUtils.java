/*
 * Fetches a tenant's license call counts from a remote counting service and pushes them onto a
 * form page. queryLicenseRemainCount collects product, license-type and tenant details and a time
 * window from getCurrentSubscriptionDate. It puts these into a LicenseStatisticsVO and passes it
 * to queryCurrentLicenseUsage, which posts it as JSON and unwraps the reply's data field. The
 * counts fill four labels of the view unless issumCard is true, and are returned in a map whose
 * five entries start at zero.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.LicenseTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.ai.cvp.entity.license.LicenseStatisticsVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.tenant.TenantInfo;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * 许可进行调用
 */
public class LicenseDosageReqUtils {

    /**
     * Throwing here stops instantiation even through reflection, so the class is used only through
     * its static methods.
     */
    private LicenseDosageReqUtils() {

        throw new KDBizException("初始化异常。工具类不应初始化类的对象。");
    }

    private static Log logger = LogFactory.getLog(LicenseDosageReqUtils.class);

    /**
     * Keys of the map returned by queryLicenseRemainCount; callers read the counts by these exact
     * names.
     */
    private static String KEY_PRESETCALL = "presetNum";
    private static String KEY_SELFDESIGN = "selfDesign";
    private static String KEY_FILEDIFFERENCE = "fileDifference";
    private static String KEY_FILEEXTRACT = "fileExtract";
    private static String KEY_TOTAL = "total";
    /**
     * Keys used only to pass the time window from getCurrentSubscriptionDate to
     * queryLicenseRemainCount; they are always stored as a pair.
     */
    private static final String KEY_CURRENTBEGINTIME = "currentBeginTime";
    private static final String KEY_CURRENTEXPIRETIME = "currentExpireTime";

    /**
     * Control keys of the labels that display the counts; a form lacking one of them just skips
     * that label.
     */
    private static String LABEL_PRESETTEMPLATE_NUM = "labelap";
    private static String LABEL_SELFDESIGN_NUM = "labelap2";
    private static String LABEL_FILEDIFFERENCE_NUM = "labelap21";
    private static String LABEL_FILEEXTRACT_NUM = "labelap23";

    /**
     * 查询许可调用量
     *
     * @param licenseCallVO
     * @return
     */
    public static LicenseCallDosageModel queryCurrentLicenseUsage(LicenseStatisticsVO licenseCallVO) throws Exception {
        if (licenseCallVO == null) {
            throw new KDBizException("请求调用量异常，请联系管理员处理。");
        }
        // The request body is the fastjson serialization of the VO, so the VO's getters decide
        // which fields the service receives.
        String callStr = JSON.toJSONString(licenseCallVO);
        logger.info(String.format("请求计数服务入参：%s", callStr));
        StringEntity jsonEntity = new StringEntity(callStr, ContentType.APPLICATION_JSON);
        jsonEntity.setContentEncoding("UTF-8");

        // These timestamps serve only the log line below, which records the round-trip time in
        // milliseconds.
        long startReqTime = System.currentTimeMillis();
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", jsonEntity);
        long endReqTime = System.currentTimeMillis();
        logger.info(String.format("请求算法调度用时%s,结果：%s", endReqTime - startReqTime, resultStr));
        // The reply must wrap its payload in a data field, which is turned back into JSON text
        // with toString and parsed a second time. A null reply or missing data raises a business
        // exception instead of returning null.
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        if (resultData == null || resultData.getData() == null) {
            throw new KDBizException("请求调用量异常，请联系管理员处理。");
        }
        return JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
    }

    /**
     * 查询许可下的算能剩余调用量
     *
     * @param view
     * @param issumCard 是否sumCard
     * @return
     */
    public static Map<String, Long> queryLicenseRemainCount(IFormView view, Boolean issumCard) {
        // Pre-filling zeros means the caller gets all five keys even when the query fails or
        // returns nothing.
        Map<String, Long> map = new HashMap<>();
        map.put(KEY_PRESETCALL, 0L);
        map.put(KEY_SELFDESIGN, 0L);
        map.put(KEY_FILEDIFFERENCE, 0L);
        map.put(KEY_FILEEXTRACT, 0L);
        map.put(KEY_TOTAL, 0L);
        // 判断有无CVPRN许可 PROCVPRN
        Boolean cvprn_License = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        // If product info is unavailable, the product fields stay empty strings and are still
        // sent.
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        String productID = "";
        String productNo = "";
        String prodInstCode = "";
        if (productInfo != null) {
            productID = productInfo.get("productID");
            prodInstCode = productInfo.get("prodInstCode");
            productNo = productInfo.get("productNo");
        }
        // Starts as the temporary type and switches to formal only when the platform reports a
        // non-temporary license.
        String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
        boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
        if (!temporaryLicense) {
            licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
        }
        RequestContext rc = RequestContext.getOrCreate();
        String tenantId = "";
        String tenantCode = "";
        String tenantName = "";
        tenantId = rc.getTenantId();
        tenantCode = rc.getTenantCode();
        TenantInfo tenantInfo = rc.getTenantInfo();
        if (tenantInfo != null) {
            tenantName = tenantInfo.getName();
        }
        // If no window is found, begin and end stay 0 and are sent as 0.
        Long beginTime = 0L;
        Long endTime = 0L;
        Map<String, Long> dateRangeMap = getCurrentSubscriptionDate(cvprn_License);
        // A non-empty map always holds both keys, because getCurrentSubscriptionDate adds them
        // together or not at all.
        if (dateRangeMap.size() > 0) {
            beginTime = dateRangeMap.get(KEY_CURRENTBEGINTIME);
            endTime = dateRangeMap.get(KEY_CURRENTEXPIRETIME);
        }
        LicenseStatisticsVO licenseCallVO = new LicenseStatisticsVO();
        licenseCallVO.setTenantId(tenantId);
        licenseCallVO.setTenantCode(tenantCode);
        licenseCallVO.setLicenseProductNo(productNo);
        licenseCallVO.setLicenseProdInstCode(prodInstCode);
        licenseCallVO.setLicenseType(licenseType);
        licenseCallVO.setBeginTime(beginTime);
        licenseCallVO.setEndTime(endTime);
        LicenseCallDosageModel callDosageModel = null;
        // Any failure is logged and shown as an error notification without being rethrown. The
        // labels are then left untouched and the all-zero map is returned.
        try {
            callDosageModel = queryCurrentLicenseUsage(licenseCallVO);
        } catch (Exception e) {
            logger.error("查询调用量异常", e);
            view.showErrorNotification(ResManager.loadKDString("查询调用量异常，请联系管理员处理", "OcrCallDosagePlugin_01", "ai-cvp-plugin"));

        }
        if (callDosageModel != null) {
            Long fileDifferenceCallCount = callDosageModel.getFileDifferenceCallCount();
            Long presetTemplateCallCount = callDosageModel.getPresetTemplateCallCount();
            Long selfDesignTemplateCallCount = callDosageModel.getSelfDesignTemplateCallCount();
            Long fileExtractCallCount = callDosageModel.getFileExtractCallCount();
            // 添加 复杂文档的统计量
            Long complexFileCallCount = callDosageModel.getComplexFileCallCount();
            logger.info("预置模板：{}，自定义模板：{}，差异比对：{}，信息提取：{}，复杂文档：{}", presetTemplateCallCount, selfDesignTemplateCallCount, fileDifferenceCallCount, fileExtractCallCount, complexFileCallCount);
            // 并且复杂文档的使用量全部是算作预置模板
            presetTemplateCallCount += complexFileCallCount;

            // Labels are written only when issumCard is false; in the summary-card case the counts
            // are only returned.
            if (!issumCard) {
                //获取当前页面的控件
                Label presetNumLabel = view.getControl(LABEL_PRESETTEMPLATE_NUM);
                Label selfDesignLabel = view.getControl(LABEL_SELFDESIGN_NUM);
                Label fileDifferenceLabel = view.getControl(LABEL_FILEDIFFERENCE_NUM);
                Label fileExtractLabel = view.getControl(LABEL_FILEEXTRACT_NUM);
                // Each label is set only if the current form actually has that control.
                if (presetNumLabel != null) {
                    presetNumLabel.setText(String.valueOf(presetTemplateCallCount));
                }
                if (selfDesignLabel != null) {
                    selfDesignLabel.setText(String.valueOf(selfDesignTemplateCallCount));
                }

                if (fileDifferenceLabel != null) {
                    fileDifferenceLabel.setText(String.valueOf(fileDifferenceCallCount));
                }
                if (fileExtractLabel != null) {
                    fileExtractLabel.setText(String.valueOf(fileExtractCallCount));
                }
            }
            map.put(KEY_PRESETCALL, presetTemplateCallCount);
            map.put(KEY_SELFDESIGN, selfDesignTemplateCallCount);
            map.put(KEY_FILEDIFFERENCE, fileDifferenceCallCount);
            map.put(KEY_FILEEXTRACT, fileExtractCallCount);
            // The total is taken from the service's own total field rather than summed here, so it
            // need not equal the sum of the four entries.
            map.put(KEY_TOTAL, callDosageModel.getTotalCount());
        }
        return map;
    }

    /**
     * 获取当前订阅日期范围
     *
     * @param isCVPRN 是否有CVPRN许可 PROCVPRN。true：按当前订阅年度计算 false：使用整个许可时间范围
     * @return
     */
    private static Map<String, Long> getCurrentSubscriptionDate(Boolean isCVPRN) {
        // An empty result tells the caller that no usable window exists, so both times fall back
        // to 0.
        Map<String, Long> resultMap = new HashMap<>();

        // Reads the begin and expire dates recorded for license group 506.
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(506L);
        Date beginDate = null;
        Date expireDate = null;
        if (groupTimeRange != null) {
            beginDate = groupTimeRange.get("beginDate");
            expireDate = groupTimeRange.get("expireDate");
        }
        // If either bound is missing, no window is produced at all.
        if (beginDate == null || expireDate == null) {
            return resultMap;
        }
        if (isCVPRN) {
            //计算获取当前订阅日期范围
            Map<String, Date> currentSubScriptionDate = DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
            if (currentSubScriptionDate == null || currentSubScriptionDate.size() <= 0) {
                return resultMap;
            }
            Date currentBeginDate = currentSubScriptionDate.get("beginDate");
            Date currentExpireDate = currentSubScriptionDate.get("expireDate");
            // Both bounds must be present; otherwise the map stays empty rather than holding half
            // a range.
            if (currentBeginDate != null && currentExpireDate != null) {

                resultMap.put(KEY_CURRENTBEGINTIME, currentBeginDate.getTime());
                resultMap.put(KEY_CURRENTEXPIRETIME, currentExpireDate.getTime());
            }
        } else {
            // Without the CVPRN license, the whole license span is used, stored as epoch
            // milliseconds.
            resultMap.put(KEY_CURRENTBEGINTIME, beginDate.getTime());
            resultMap.put(KEY_CURRENTEXPIRETIME, expireDate.getTime());
        }
        return resultMap;
    }
}
