/*
 * Gates a visual recognition service behind product licenses and meters its use for tenants on the
 * usage-based license. checkHasRDLicense decides whether a tenant is unmetered (product version
 * "1.0", or PROCVPD/PROCVPR depending on tenant type); otherwise PROCVPRN must be held and usage
 * is checked. Usage is read from a remote counting service over HTTP and compared with the license
 * total, and a per-tenant reservation is kept in the "ai-cvp" app cache under
 * tenantCode_productID_tenantName, plus one entry per request holding that request's amount.
 * Callers run checkLicense before recognition and one of the ensureCallNumToAlgo variants
 * afterwards with the same request key, so the real usage is posted and the reservation is
 * subtracted again.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.cvp.common.Enum.LicenseCountServiceNameEnum;
import kd.ai.cvp.common.Enum.LicenseTypeEnum;
import kd.ai.cvp.common.Enum.SourceTypeEnum;
import kd.ai.cvp.entity.AlgoResultData;
import kd.ai.cvp.entity.license.LicenseApiInfoVO;
import kd.ai.cvp.entity.license.LicenseCallDosageModel;
import kd.ai.cvp.entity.license.LicenseStatisticsVO;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * @description: 许可工具类
 **/
public class LicenseUtils {

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private LicenseUtils() {
    }

    private static Log logger = LogFactory.getLog(LicenseUtils.class);

    /**
     * Map key that prepareParam writes and checkDosageLicense reads back for the license total.
     */
    private static final String TOTALNUMBER = "totalNumber";

    /**
     * Map key that prepareParam writes and checkDosageLicense reads back for the usage already
     * recorded by the counting service.
     */
    private static final String USEDNUM = "usedNum";

    /**
     * Serves both as the app cache region for reservations and as the resource app for localized
     * error messages.
     */
    private static final String APPNAME = "ai-cvp";

    /**
     * Error code that only goes into the log line written when no license is found.
     */
    private static final int NO_AUTHORITY = 40001;

    /**
     * 校验许可及流量版用量
     * @param view 单据视图
     * @return
     */
    public static boolean checkLicenseAndDosage(IFormView view) {
        // Starts as true so tenants with an unmetered license pass without any usage query.
        boolean hasDosageLicense = true;
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            // PROCVPRN is the metered license: holding it leads to a usage check, while holding
            // none of the licenses blocks the user.
            boolean cvprnLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            if (cvprnLicense) {
                logger.info("许可流量版校验用量。。");
                hasDosageLicense = checkLicenseDosage(view);
            } else {
                String message = ResManager.loadKDString("未获得视觉识别服务许可，请先购买。", "LicenseUtils_0", "ai-cvp-common", new Object[0]);
                // 拼接返回的信息
                String format = String.format("traceid:%s,errorCode:%s,errorMsg:%s",
                        RequestContext.get().getTraceId(), NO_AUTHORITY, message);
                // 打印日志
                logger.error("视觉识别服务许可，操作请求信息: " + format);
                // Reports the missing license through a tip on the form view and returns false
                // instead of throwing, so the caller decides how to stop.
                view.showTipNotification(message);
                hasDosageLicense = false;
            }
        }
        return hasDosageLicense;
    }

    /**
     * 校验纯PRN专用许可
     * @return 是否具备许可
     */
    public static boolean checkPureLicense() {

        // Unlike checkLicenseAndDosage, this accepts PROCVPRN without looking at usage, so it only
        // proves that some license is present.
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            hasRDLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        }

        return hasRDLicense;
    }

    /**
     * 校验是否同时具备PROCVPR和PROCVPD许可,或者具备纯识别许可
     * @return
     */
    public static boolean checkLicenseWithDROrRN(){
        // This check needs both PROCVPR and PROCVPD regardless of tenant type, which differs from
        // checkHasRDLicense where tenant type picks one of the two.
        boolean cvprLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        boolean cvpdLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        boolean cvprnLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
        return "1.0".equalsIgnoreCase(productVersion) ||
                (cvpdLicense && cvprLicense) || cvprnLicense;
    }

    /**
     * 按租户环境类型校验是否具备PROCVPR或PROCVPD许可
     * @return
     */
    public static boolean checkHasRDLicense() {
        boolean cvprLicense = LicenseServiceHelper.checkPerformGroup("PROCVPR").getHasLicense();
        boolean cvpdLicense = LicenseServiceHelper.checkPerformGroup("PROCVPD").getHasLicense();
        String productVersion = LicenseServiceHelper.getProductVersion();
        String pubTenantType = LicenseServiceHelper.getPubTenantType();
        // Boolean.parseBoolean yields true only for "true" in any case; null or any other text
        // gives false, so such tenants are judged on PROCVPR.
        boolean envStatus = Boolean.parseBoolean(pubTenantType);
        logger.info(String.format("许可状态：cvpr:%s,cvpd:%s,productVersion:%s", cvprLicense,
                cvpdLicense,productVersion));
        // Example: version "2.0", tenant type "true", PROCVPD absent and PROCVPR present gives
        // false, because only PROCVPD counts when the tenant type is true.
        return "1.0".equalsIgnoreCase(productVersion) ||
                (envStatus && cvpdLicense) ||
                (!envStatus && cvprLicense);
    }

    /**
     * 校验流量版许可
     * @param view 单据视图
     * @return 是否具有许可
     */
    private static boolean checkLicenseDosage(IFormView view) {
        // 获取许可总量
        int totalNumber = LicenseServiceHelper.getTotalNumber(506L);
        // The total is the number of calls the license allows, compared below with usage for the
        // current subscription period.
        logger.info(String.format("许可总量：%s", totalNumber));

        // getCurrentPeriodDate returns an empty map when the license range lacks a date, which
        // leaves both dates null and ends in the exception at the bottom of this method.
        Map<String, Date> currentMap = getCurrentPeriodDate();
        Date beginDate = null;
        Date expireDate = null;
        if (currentMap != null && currentMap.size() > 0) {
            beginDate = currentMap.get("beginDate");
            expireDate = currentMap.get("expireDate");
            logger.info(String.format("当前许可时间：起：%s，止：%s", beginDate, expireDate));
        }

        if (beginDate != null && expireDate != null) {
            Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
            // Fields stay empty strings when product info is missing, and the usage query is still
            // sent with them.
            String productID = "";
            String prodInstCode = "";
            String productNo = "";
            if (productInfo != null && productInfo.size() > 0) {
                productID = productInfo.get("productID");
                prodInstCode = productInfo.get("prodInstCode");
                productNo = productInfo.get("productNo");
            }

            // Temporary licenses and formal licenses are counted separately by the service, so the
            // type goes into the query.
            String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
            boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
            if (!temporaryLicense) {
                licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
            }

            RequestContext requestContext = RequestContext.get();
            String tenantId = "";
            String tenantCode = "";
            // Falls back to a newly created context when none is bound to the thread, so the
            // tenant fields can still be read.
            if (requestContext == null) {
                requestContext = RequestContext.create();
            }
            tenantId = requestContext.getTenantId();
            tenantCode = requestContext.getTenantCode();

            LicenseStatisticsVO licenseCallVO = new LicenseStatisticsVO();
            licenseCallVO.setTenantId(tenantId);
            licenseCallVO.setTenantCode(tenantCode);
            licenseCallVO.setLicenseProductNo(productNo);
            licenseCallVO.setLicenseProdInstCode(prodInstCode);
            licenseCallVO.setLicenseType(licenseType);
            // Period bounds are sent as epoch milliseconds.
            licenseCallVO.setBeginTime(beginDate.getTime());
            licenseCallVO.setEndTime(expireDate.getTime());
            long usedNum = -1;
            try {
                // Any failure of the remote call is logged with the configured host and turned
                // into a business exception pointing at the MC setting.
                usedNum = queryCurrentLicenseUsage(licenseCallVO);
            } catch (Exception e) {
                logger.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
                throw new KDBizException("算法服务响应失败，请检查MC配置项cvp.ocr.service.host是否正确");
            }

            // Example with total 1000: used 1000 blocks and returns false; used 901 passes with a
            // low-balance tip, since 901 > 900.0; used 900 passes silently.
            if (usedNum >= totalNumber) {
                view.showTipNotification("视觉识别服务用量已用完，请立即加购流量。");
                return false;
            } else if (usedNum > totalNumber * 0.9) {
                view.showTipNotification(ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足（<10%），请及时加购流量。", "LicenseUtils_11", "ai-cvp-common", new Object[0]));
                return true;
            }
            return true;
        }
        // Reached only when the current period has no begin or expire date.
        throw new KDBizException("许可查询异常，请联系管理员处理。");
    }

    /**
     * 获取当前订阅期开始时间，终止时间
     * @return
     */
    private static Map<String, Date> getCurrentPeriodDate() {
        // A null range throws; a range missing either date yields an empty map; when both dates
        // are present, DateUtils.getCurrentSubScriptionDate supplies the map that callers read by
        // beginDate and expireDate.
        Map<String, Date> groupTimeRange = LicenseServiceHelper.getGroupTimeRange(506L);
        Date beginDate = null;
        Date expireDate = null;
        if (groupTimeRange != null) {
            beginDate = groupTimeRange.get("beginDate");
            expireDate = groupTimeRange.get("expireDate");
            logger.info(String.format("许可起止日期：起：%s,止：%s", beginDate, expireDate));
            if (beginDate != null && expireDate != null) {
                return DateUtils.getCurrentSubScriptionDate(beginDate, expireDate);
            }
            return new HashMap<>(1);
        }
        throw new KDBizException("许可查询异常，请联系管理员处理。");
    }

    /**
     * 获取mc配置的算法调度地址
     * @return 算法调度地址
     */
    static String getMcConfigIp() {
        // The newer property wins; the older one is used only when the newer is null or empty.
        // Here the value only appears in log messages.
        String host = System.getProperty("cvp.ocr.service.host");
        String hostOld = System.getProperty("algo.ocr.service.ip");
        return StringUtils.isEmpty(host) ? hostOld : host;
    }

    /**
     * 校验用量
     * @param callNum 调用次数
     * @return 是否有权限继续
     */
    private static boolean checkDosageLicense(int callNum,String countKey) throws KDBizException {

        // productID starts as null so that a missing product info map is rejected by the empty
        // check below.
        String productID = null;
        String productNo = "";
        String prodInstCode = "";
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();
        if (productInfo != null) {
            productID = productInfo.get("productID");
            prodInstCode = productInfo.get("prodInstCode");
            productNo = productInfo.get("productNo");
        }

        // 校验productId是否为空
        if (StringUtils.isEmpty(productID)) {
            logger.error("productID 为空，无法进行相应许可的操作。");
            // Without a product id no lock key or reservation key can be built, so the request is
            // refused with code 40000.
            throw new KDBizException(
                    new ErrorCode(String.valueOf(40000), ResManager.loadKDString("许可异常，请联系管理员处理", "LicenseUtils_01", APPNAME, new Object[0])));
        }

        String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
        boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
        if (!temporaryLicense) {
            licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
        }

        RequestContext rc = RequestContext.get();
        String tenantCode = rc.getTenantCode();
        String tenantId = rc.getTenantId();
        // 获取锁
        String lockObjStr = "cvp_".concat(tenantCode).concat("_").concat(productID);
        DLock lock = DLock.create(lockObjStr, String.format("租户id:%s,产品许可id:%s许可用量锁", tenantCode, productID));
        lock.fastMode();
        // 是否获取到锁
        boolean lockFlag = false;
        // -1 marks a value that could not be read from the parameter map and is rejected just
        // below.
        int totalNumber = -1;
        int usedNum = -1;
        try {
            // Usage is queried before locking; prepareParam itself throws when usage has reached
            // the total.
            Map<String, Object> paramMap = prepareParam(productID, prodInstCode, productNo, tenantId, tenantCode, licenseType);
            if (paramMap.size() > 0 && paramMap.get(TOTALNUMBER) != null && paramMap.get(USEDNUM) != null) {
                totalNumber = Integer.parseInt(paramMap.get(TOTALNUMBER).toString());
                usedNum = Integer.parseInt(paramMap.get(USEDNUM).toString());
            }

            if (totalNumber < 0 || usedNum < 0) {
                logger.error(String.format("总量或使用量错误，totalNumber:%d,usedNum:%d", totalNumber, usedNum));
                throw new KDBizException(
                        new ErrorCode(String.valueOf(40000), ResManager.loadKDString("请求失败，请联系管理员处理。", "LicenseUtils_02", APPNAME, new Object[0])));
            }

            try {
                // Waits at most 2000 ms for the lock. Timing out is only logged here and leads to
                // the failure thrown after the finally block.
                lockFlag = lock.tryLock(2000L);
                if (!lockFlag) {
                    logger.info("锁获取超时，释放锁," + "锁key:" + lockObjStr);
                }
            } catch (Exception e) {
                logger.error(String.format("获取锁超时,锁key:%s", lockObjStr), e);
                throw new KDBizException(
                        new ErrorCode(String.valueOf(40000),
                                ResManager.loadKDString("请求失败，环境异常，请稍后再试。若多次出现本提示，请联系管理员处理。",
                                        "LicenseUtils_06", APPNAME, new Object[0])));
            }
            logger.info("获取锁状态：：" + lockFlag);
            // Only the locked branch reserves and returns true; every other path ends in an
            // exception, so the method never returns false.
            if (lockFlag) {
                // 获取到锁,正常处理预校验&计数操作
                return preuseHandle(countKey, productID, usedNum, totalNumber, callNum);
            } else {
                logger.error("未获取到锁，锁key::" + lockObjStr);
            }
        } finally {
            // The finally block runs on every exit, including the successful return, so the lock
            // is released and closed before the caller goes on.
            logger.info("释放锁。。。锁key：：" + lockObjStr);
            lock.unlock();
            lock.close();
        }
        // Reached when the lock could not be obtained in time.
        throw new KDBizException(
                new ErrorCode(String.valueOf(40000), ResManager.loadKDString("许可校验失败，请联系管理员处理。", "LicenseUtils_03", APPNAME, new Object[0])));
    }

    /**
     * 准备参数
     * @param productID 产品id
     * @param prodInstCode 产品版本实例code
     * @param productNo 产品编码
     * @param tenantId 租户id
     * @param tenantCode 租户code
     * @param licenseType 许可类型：正式、试用
     */
    private static Map<String, Object> prepareParam(String productID, String prodInstCode, String productNo, String tenantId, String tenantCode,
                                                    String licenseType) {
        // Returns the total and the current usage under TOTALNUMBER and USEDNUM for
        // checkDosageLicense, or throws.
        Map<String, Object> paramMap = new HashMap<>(10);
        // 获取许可总量
        int totalNumber = LicenseServiceHelper.getTotalNumber(506L);
        paramMap.put(TOTALNUMBER, totalNumber);

        Map<String, Date> currentMap = getCurrentPeriodDate();
        Date beginDate = null;
        Date expireDate = null;
        if (currentMap != null && currentMap.size() > 0) {
            beginDate = currentMap.get("beginDate");
            expireDate = currentMap.get("expireDate");
        }

        if (beginDate != null && expireDate != null) {
            LicenseStatisticsVO licenseCallVO = new LicenseStatisticsVO();
            licenseCallVO.setTenantId(tenantId);
            licenseCallVO.setTenantCode(tenantCode);
            licenseCallVO.setLicenseProductNo(productNo);
            licenseCallVO.setLicenseProdInstCode(prodInstCode);
            licenseCallVO.setLicenseType(licenseType);
            licenseCallVO.setBeginTime(beginDate.getTime());
            licenseCallVO.setEndTime(expireDate.getTime());
            long usedNum = -1;
            try {
                usedNum = queryCurrentLicenseUsage(licenseCallVO);
            } catch (KDBizException be) {
                logger.error("业务异常", be);
                throw be;
            } catch (Exception e) {
                logger.error(String.format("请求算法调度异常,mc配置的算法调度服务地址为：%s", getMcConfigIp()), e);
                throw new KDBizException(
                        new ErrorCode(String.valueOf(40002), ResManager.loadKDString("算法服务响应失败，请检查MC配置项是否正确",
                                "LicenseUtils_04", APPNAME, new Object[0])));
            }

            // Exhausted usage fails here with code 40004, so a returned map always has usedNum
            // below totalNumber.
            if (usedNum >= totalNumber) {
                throw new KDBizException(
                        new ErrorCode(String.valueOf(40004), ResManager.loadKDString("请求失败，视觉识别服务当年订阅期内用量已用完，请立即加购流量。",
                                "LicenseUtils_05", APPNAME, new Object[0])));
            }
            // usedNum is stored as a long; checkDosageLicense reads it back through toString and
            // parseInt.
            paramMap.put(USEDNUM, usedNum);
            return paramMap;
        }
        // Code 40000 when the current subscription period cannot be resolved.
        throw new KDBizException(
                new ErrorCode(String.valueOf(40000), ResManager.loadKDString("获取当前许可期异常，请联系管理员查看",
                        "LicenseUtils_03", APPNAME, new Object[0])));
    }

    /**
     * 做预核销错误处理
     * @param countKey 计数key
     * @param productID 产品许可id
     * @param usedNum 使用量
     * @param totalNumber 总量
     * @param callNum 调用量
     * @return 是否有权限继续进行识别
     */
    private static boolean preuseHandle(String countKey, String productID,  long usedNum, int totalNumber, int callNum) {
        // Negative usage or total, or a call count under 1, is refused with code 40000 rather than
        // reserved.
        if (usedNum >= 0 && totalNumber >= 0 && callNum >= 1) {
            IAppCache appCache = AppCache.get(APPNAME);

            RequestContext rc = RequestContext.get();
            String tenantCode = rc.getTenantCode();
            String name = rc.getTenantInfo().getName();

            // Key format tenantCode_productID_tenantName; clearPresetNumInCache and
            // refreshPresetNumInCache build the same key and must stay in step with it.
            String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(name);
            logger.info("缓存key：：" + cacheKey);
            // The cached value is the sum of reservations from requests that were checked but not
            // yet settled; a missing entry counts as 0.
            String preuseCountStr = appCache.get(cacheKey, String.class);
            long preuseCount = 0;
            if (!StringUtils.isEmpty(preuseCountStr)) {
                preuseCount = Long.parseLong(preuseCountStr);
            }
            // The comparison uses recorded usage plus earlier reservations; this request's callNum
            // is added only after it. Example: total 1000, used 950, reserved 50 gives 1000 >=
            // 1000 and throws; used 900, reserved 0, callNum 200 passes and reserves 200.
            if (preuseCount + usedNum >= totalNumber) {
                throw new KDBizException(
                        new ErrorCode(String.valueOf(40004), ResManager.loadKDString("视觉识别服务当年订阅期内剩余用量不足,无法完成本次识别，请及时加购流量。",
                                "LicenseUtils_08", APPNAME, new Object[0])));
            }
            // The tenant total grows by callNum, and countKey stores this request's share so that
            // settling can later subtract exactly this amount.
            appCache.put(cacheKey, String.valueOf(preuseCount + callNum));
            appCache.put(countKey, String.valueOf(callNum));
            return true;
        } else {
            throw new KDBizException(
                    new ErrorCode(String.valueOf(40000), ResManager.loadKDString("请求失败，请联系管理员处理", "LicenseUtils_07", APPNAME, new Object[0])));
        }
    }

    /**
     * 查询当前订阅期内的许可用量
     * @param licenseCallVO 查询参数
     * @return
     * @throws Exception
     */
    private static long queryCurrentLicenseUsage(LicenseStatisticsVO licenseCallVO) throws Exception {
        // A null query object is refused before any HTTP call.
        if (licenseCallVO == null) {
            throw new KDBizException("请求调用量异常，请联系管理员处理。");
        }
        String callStr = JSON.toJSONString(licenseCallVO);
        logger.info(String.format("请求计数服务入参：%s", callStr));
        StringEntity entity = new StringEntity(callStr, ContentType.APPLICATION_JSON);
        // Declares UTF-8 encoding on the JSON body sent to the counting service.
        entity.setContentEncoding("UTF-8");
        long startReqTime = System.currentTimeMillis();
        // Posts to the counting service's query path through OcrHttpClientUtils; the elapsed time
        // is logged next to the raw result.
        String resultStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/queryCallNumByType", entity);
        long endReqTime = System.currentTimeMillis();
        logger.info(String.format("请求算法调度用时:%s,结果为：%s", endReqTime - startReqTime, resultStr));
        AlgoResultData resultData = JSON.parseObject(resultStr, AlgoResultData.class);
        LicenseCallDosageModel callDosageModel = null;
        if (resultData != null) {
            // Only errorCode 0 with non-null data counts as success; data is parsed again as JSON
            // and its total count is the used amount.
            if (resultData.getErrorCode() == 0 && resultData.getData() != null) {
                callDosageModel = JSON.parseObject(resultData.getData().toString(), LicenseCallDosageModel.class);
                return callDosageModel.getTotalCount();
            }
            // A non-zero code, or missing data, raises the service's own description, or a generic
            // message when that is empty.
            throw new KDBizException(
                    StringUtils.isEmpty(resultData.getDescription()) ? "请求失败，请联系管理员查看" : resultData.getDescription());
        }
        throw new KDBizException("请求失败，请联系管理员查看");
    }

    /**
     * 检测服务权限
     *
     * @param pageNum 页数
     * @param serviceName 服务名称
     * @return 是否通过校验流量校验
     * @throws KDBizException 业务异常
     */
    public static boolean checkLicense(int pageNum, String serviceName, String countKey) {
        logger.info("开始校验许可。。。");
        // pageNum below 1 is refused before any license work, since it would reserve nothing or a
        // negative amount.
        if (pageNum < 1) {
            throw new KDBizException(
                    new ErrorCode(String.valueOf(40000), "文件页数异常，请确认后重试。"));
        }
        // 流量校验标识
        boolean status = true;
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            boolean cvprnLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            if (cvprnLicense) {
                // 调用次数默认1
                int countTimes = 1;
                // 根据服务名称获取许可消耗倍率
                if (!StringUtils.isEmpty(serviceName)) {
                    // The service name selects a consumption multiplier; with an empty name each
                    // page counts once.
                    countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
                }
                logger.info("许可消耗倍率：{}", countTimes);
                // Example: multiplier 2 and 3 pages reserve 6 calls under countKey, which must be
                // the key later used to settle this request.
                status = checkDosageLicense(countTimes * pageNum, countKey);
                logger.info("许可校验结果：" + status + " （注：true为许可校验通过且流量校验通过）。");
            } else {
                // Neither an unmetered license nor PROCVPRN is present, so the caller gets false
                // without an exception.
                status = false;
            }
        }
        logger.info("许可校验结束。。。");
        return status;
    }

    /**
     * 新增请求纯识别用量记录
     */
    private static boolean genHttpToAlgo(LicenseApiInfoVO licenseApiInfoVO) throws Exception {

        // Posts one usage record to the counting service's callApi path; on errorCode 0 the data
        // field is returned as a Boolean, otherwise the description is logged and false is
        // returned.
        String callEntityStr = JSON.toJSONString(licenseApiInfoVO);
        logger.info("新增记录对象：{}", callEntityStr);
        StringEntity algoHttpEntity = new StringEntity(callEntityStr, ContentType.APPLICATION_JSON);
        String resultLicenseStr = OcrHttpClientUtils.kdCloudHttpClientPost("/vrsp/license/callApi", algoHttpEntity);
        AlgoResultData resultSaveData = JSON.parseObject(resultLicenseStr, AlgoResultData.class);
        if (0 == resultSaveData.getErrorCode()) {
            return (Boolean) resultSaveData.getData();
        } else {
            logger.error(String.format("请求插入预调用数据失败，失败描述为：%s", resultSaveData.getDescription()));
            return false;
        }
    }

    /**
     * 清除缓存中的流量核销计数值
     * @param tenantCode 租户code
     * @param tenantName 租户名称
     * @param productID 产品id
     * @param traceId 本次请求的唯一标识(单次请求作为goalNo)
     * @param taskId 异步请求的uuid
     */
    private static void clearPresetNumInCache(String tenantCode, String tenantName,
                                              String productID, String traceId, String taskId) {
        // Releases one request's reservation from the tenant total in the app cache.
        IAppCache appCache = AppCache.get(APPNAME);
        //租户_产品id_租户名称
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
        logger.info("核销key:"+cacheKey);
        String preUseCountStr = appCache.get(cacheKey, String.class);
        // For asynchronous requests only the taskId is known, and the cache maps it to the traceId
        // holding the reserved amount.
        if (StringUtils.isEmpty(traceId) && StringUtils.isNotEmpty(taskId)) {
            traceId = appCache.get(taskId, String.class);
        }
        String currentCallNumStr = appCache.get(traceId, String.class);
        // Subtracts only when both the total and this request's amount exist. Example: total 10,
        // request 4 leaves 6. The request entries are then removed, so a repeated call finds
        // nothing and does not subtract twice.
        if (!StringUtils.isEmpty(preUseCountStr) && !StringUtils.isEmpty(currentCallNumStr)) {
            appCache.put(cacheKey, String.valueOf(Long.parseLong(preUseCountStr) - Long.parseLong(currentCallNumStr)));
            appCache.remove(traceId);
            if (StringUtils.isNotEmpty(taskId)) {
                appCache.remove(taskId);
            }
        }
    }

    /**
     * 强制刷新核销计数值
     * @param tenantCode 租户code
     * @param tenantName 租户名称
     * @param productID 产品id
     * @param taskId 任务id
     */
    public static void refreshPresetNumInCache(String tenantCode, String tenantName,
                                               String productID, String taskId) {
        // Reads the tenant reservation total and, when taskId maps to a traceId, that request's
        // amount, and writes each back under its own key with the value unchanged.
        IAppCache appCache = AppCache.get(APPNAME);
        //租户_产品id_租户名称
        String cacheKey = tenantCode.concat("_").concat(productID).concat("_").concat(tenantName);
        String preUseCountStr = appCache.get(cacheKey, String.class);
        appCache.put(cacheKey, preUseCountStr);
        String traceId = appCache.get(taskId, String.class);
        logger.info(String.format("核销key:%s,taskId:%s,traceId:%s", cacheKey, taskId, traceId));
        if (StringUtils.isNotEmpty(traceId)) {
            String currentCallNumStr = appCache.get(traceId, String.class);
            appCache.put(traceId, currentCallNumStr);
            logger.info(String.format("缓存预调用总量：%s,当前预调用量：%s", preUseCountStr, currentCallNumStr));
        }
    }

    /**
     * 计数服务进行插入预调用数据
     * @param reqSuc 请求是否成功
     * @param traceId 需要唯一标识
     * @param taskId 追踪id
     * @param callNum 调用次数（计费次数）
     * @param sourceTypeEnum 调用类型
     */
    private static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, String taskId, int callNum,
                                               SourceTypeEnum sourceTypeEnum) {
        //许可具体类型（正式或者试用）
        String licenseType = LicenseTypeEnum.TEMP_LICENSE.getType();
        // The record carries whether the license is temporary or formal, chosen the same way as in
        // the checks.
        boolean temporaryLicense = LicenseServiceHelper.isTemporaryLicense();
        if (!temporaryLicense) {
            licenseType = LicenseTypeEnum.FORMAL_LICENSE.getType();
        }

        RequestContext rc =  RequestContext.get();
        String tenantId = rc.getTenantId();
        String tenantCode = rc.getTenantCode();
        String tenantName = rc.getTenantInfo().getName();
        // Product fields stay empty strings when product info is missing or empty.
        Map<String, String> productInfo = LicenseServiceHelper.getProductInfo();

        String productID = "";
        String prodInstCode = "";
        String productNo = "";

        if (productInfo != null && !productInfo.isEmpty()) {
            productID = productInfo.get("productID");
            prodInstCode = productInfo.get("prodInstCode");
            productNo = productInfo.get("productNo");
        }

        //构建计数信息
        LicenseApiInfoVO licenseApiInfoVO = new LicenseApiInfoVO(tenantId, tenantCode, tenantName, productID,
                productNo, prodInstCode, licenseType, sourceTypeEnum.getSourceType(), callNum);
        // Stays false unless reqSuc is true and the counting service accepts the record.
        boolean flag = false;
        try {
            // When the recognition failed, no usage is recorded and only the reservation is
            // released.
            if (reqSuc){
                flag = genHttpToAlgo(licenseApiInfoVO);
                logger.info(String.format("计数服务新增成功...租户code:%s,产品id：%s,调用次数：%d,traceId:%s,taskId:%s",
                        tenantCode, productID, callNum, traceId, taskId));
            }
            // The reservation is cleared on success and again in the catch block, so a failed post
            // does not leave the tenant's balance reserved.
            clearPresetNumInCache(tenantCode, tenantName, productID, traceId, taskId);
        } catch (Exception e) {
            logger.error(String.format("核销部分失败，traceId:%s,taskId:%s,调用量：%d，产品ID：%s,租户code:%s,调用类型：%s",
                    traceId, taskId, callNum, productID, tenantCode, sourceTypeEnum.getSourceType()));
            //清除预调用流量计数
            clearPresetNumInCache(tenantCode, tenantName, productID, traceId, taskId);
        }
        return flag;
    }

    /**
     * 计数服务进行插入预调用数据
     * @param reqSuc 请求是否成功
     * @param traceId 需要唯一标识
     * @param callNum 调用次数
     * @param sourceTypeEnum 调用类型
     */
    private static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, int callNum,  SourceTypeEnum sourceTypeEnum) {
        // Synchronous path: traceId alone identifies the reservation, so taskId is passed as null.
        logger.info(String.format("计数服务- 自定义模版调用次数：%d,traceId:%s", callNum, traceId));
        return ensureCallNumToAlgo(reqSuc, traceId, null, callNum, sourceTypeEnum);
    }

    /**
     * 异步获取appCache中preUseNum总量，并插入计量服务
     * @param reqSuc 请求是否成功
     * @param taskId 需要唯一标识
     * @param sourceTypeEnum 调用类型
     */
    public static boolean ensureCallNumToAlgoAsync(boolean reqSuc, String taskId, SourceTypeEnum sourceTypeEnum) {
        // Returns true for unmetered tenants; for PROCVPRN tenants it posts the amount reserved
        // under the taskId's traceId, and the lookup throws when that amount is missing.
        boolean result = true;
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            boolean cvprnLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            if (cvprnLicense) {
                result = ensureCallNumToAlgo(reqSuc, null, taskId,
                        getAppCachePresetUseNum(taskId), sourceTypeEnum);
            }
        }
        return result;
    }

    /**
     * 根据taskid和页数获取准确使用量，确保计数服务
     * @param taskId 异步请求流水号
     * @param pageCount 调用页数
     * @param serviceName 服务名称
     * @param sourceTypeEnum 调用类型
     */
    public static boolean ensurePracticalCallNumByTaskIdAndPageNum(String taskId, int pageCount, String serviceName,
                                                      SourceTypeEnum sourceTypeEnum) {
        // Records the actual page count times the service multiplier instead of the reserved
        // amount, always as a successful request. Example: multiplier 2 and 5 pages record 10,
        // while the amount released from the cache is still the one reserved earlier.
        boolean result = true;
        boolean hasRDLicense = checkHasRDLicense();
        if (!hasRDLicense) {
            boolean cvprnLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
            if (cvprnLicense) {
                // 调用次数默认1
                int countTimes = 1;
                // 根据服务名称获取许可消耗倍率
                if (!StringUtils.isEmpty(serviceName)) {
                    countTimes = LicenseCountServiceNameEnum.getLicenseCountTimesByName(serviceName);
                    logger.info("实际许可即将消耗量：{}", countTimes * pageCount);
                }
                result = ensureCallNumToAlgo(true, null, taskId,
                        countTimes * pageCount, sourceTypeEnum);
            }
        }
        return result;
    }

    /**
     * 计数服务进行插入预调用数据
     * @param reqSuc 请求是否成功
     * @param traceId 需要唯一标识
     * @param sourceTypeEnum 调用类型
     */
    public static boolean ensureCallNumToAlgo(boolean reqSuc, String traceId, SourceTypeEnum sourceTypeEnum) {
        // -1 shows up only in the error log when the failure happens before the cached amount is
        // read.
        int callNum = -1;
        boolean resultFlag = true;
        try {
            boolean hasRDLicense = checkHasRDLicense();
            if (!hasRDLicense) {
                boolean cvprnLicense  = LicenseServiceHelper.checkPerformGroup("PROCVPRN").getHasLicense();
                if (cvprnLicense) {
                    callNum = getAppCachePresetUseNumByTraceId(traceId);
                    resultFlag = ensureCallNumToAlgo(reqSuc, traceId, callNum, sourceTypeEnum);
                }
            }
        } catch (Exception e) {
            logger.error(String.format("异常核销失败，traceId:%s,callNum:%d,sourceType:%s",
                    traceId, callNum, SourceTypeEnum.FILEDIFFERENCE), e);
        }
        return resultFlag;
    }

    /**
     * 异步从appcache中获取预调用值
     * @param taskId 任务id
     * @return 调用量
     */
    private static int getAppCachePresetUseNum(String taskId) {
        // Two lookups: taskId to traceId, then traceId to the reserved amount. An empty amount
        // raises a business exception.
        IAppCache appCache = AppCache.get(APPNAME);
        String traceId = appCache.get(taskId, String.class);
        String callNumStr = appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (!org.apache.commons.lang3.StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        }
        logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
        throw new KDBizException("查询预调用数据异常");
    }

    /**
     * 同步从appcache中获取预调用值
     * @param traceId 任务id
     * @return 调用量
     */
    private static int getAppCachePresetUseNumByTraceId(String traceId) {
        // Single lookup keyed by traceId; an empty value raises code 40000.
        IAppCache appCache = AppCache.get(APPNAME);
        String callNumStr = appCache.get(traceId, String.class);
        logger.info(String.format("appCache:%s,traceId:%s,callNumStr:%s", appCache, traceId, callNumStr));
        if (!StringUtils.isEmpty(callNumStr)) {
            return Integer.parseInt(callNumStr);
        }
        logger.error(String.format("查询预调用量异常，traceid：%s", traceId));
        throw new KDBizException(
                new ErrorCode(String.valueOf(40000), ResManager.loadKDString("查询预调用数据异常", "LicenseUtils_09", "", new Object[0])));
    }

    /**
     * 校验接口调用权限
     *
     * @return isValid 是否有权限
     */
    public static boolean validApiPermission() {
        logger.info("接口权限验证开始");
        // Asks the permission service whether the current user holds the given permission item on
        // the cvp_apphome entity of the app registered under "cvp".
        long currUserId = RequestContext.get().getCurrUserId();
        String key_appId = "cvp";
        String appId = AppMetadataCache.getAppInfo(key_appId).getAppId();
        String entityNum = "cvp_apphome";
        String itemNum = "4WJRLTE6NY56";
        boolean hasRight = PermissionServiceHelper.checkPermission(currUserId, appId, entityNum, itemNum);
        logger.info("权限验证结束，结果：{}", hasRight);
        return hasRight;
    }

}
