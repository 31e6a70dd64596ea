/*
 * Reads, checks and writes files in three platform storage kinds: the temp file cache, the
 * attachment service and the image service, chosen by StorageTypeEnum. Each public entry point
 * switches on the storage type and routes to the matching service, and any other non-null type is
 * rejected with KDBizException. saveFile dispatches to private savers, each of which returns a
 * path or URL. The attFile2Temp helpers chain getFileIn and saveFile to copy an attachment into
 * temp storage under a random name. Saved locations are built from the current RequestContext's
 * tenant, account or session.
 */
package kd.ai.cvp.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.UUID;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SessionManager;
import kd.bos.util.FileNameUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.io.IOUtils;

public abstract class CvpFileServiceUtils {
    private static Log logger = LogFactory.getLog(CvpFileServiceUtils.class);
    /**
     * Expiry handed to the temp cache on every save, 24*60*60 = 86400.
     */
    private static final int timeout = 24*60*60;

    /**
     * Compression is delegated to OcrControlUtils.getZipImageInputStream with the flag true. An
     * IOException from that step propagates to the caller.
     */
    public static InputStream getImageFileZipIn(StorageTypeEnum storageType, String path) throws IOException {
        InputStream in = getFileIn(storageType, path);
        // 针对图片资源，将大图做压缩处理。 这里仅仅是对文件的加工，不影响上来的实际文件
        return OcrControlUtils.getZipImageInputStream(in, true);
    }

    /**
     * Both arguments are checked before any service is touched: a null type, or a path that is
     * null, empty or whitespace, throws KDBizException. The caller owns the returned stream and
     * must close it.
     */
    public static InputStream getFileIn(StorageTypeEnum storageType, String path) {
        logger.info("开始获取文件流，path:{}", path);
        if (Objects.isNull(storageType)) {
            throw new KDBizException("存储方式为空");
        }
        if (StringUtils.isBlank(path)) {
            throw new KDBizException("文件路径为空");
        }
        InputStream in;
        switch (storageType) {
            case TMP:
                in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(path);
                break;
            case ATTACHMENT:
                in = FileServiceFactory.getAttachmentFileService().getInputStream(path);
                break;
            case IMAGE:
                in = FileServiceFactory.getImageFileService().getInputStream(path);
                break;
            default:
                throw new KDBizException("被识别文件非苍穹文件服务存储，无法获取到文件资源");
        }
        return in;
    }

    /**
     * Unlike getFileIn, a blank path is not an error here and simply yields false, while a null
     * storage type still throws.
     */
    public static boolean fileExist(StorageTypeEnum storageType, String path) {
        if (Objects.isNull(storageType)) {
            throw new KDBizException("存储方式为空");
        }
        if (StringUtils.isBlank(path)) {
            return false;
        }
        boolean existFlag = false;
        switch (storageType) {
            case TMP:
                TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                existFlag = tempFileCache.exists(path);
                break;
            case ATTACHMENT:
                FileService attachmentService = FileServiceFactory.getAttachmentFileService();
                existFlag = attachmentService.exists(path);
                break;
            case IMAGE:
                FileService imageService = FileServiceFactory.getImageFileService();
                existFlag = imageService.exists(path);
                break;
            default:
                throw new KDBizException("被识别文件非苍穹文件服务存储，无法获取到文件资源");
        }
        return existFlag;
    }

    /**
     * 文件存储到苍穹
     *
     * @param storageType 存储类型
     * @param fileName    临时文件名
     * @param fileBytes   文件流
     * @return 文件路径
     */
    public static String saveFile(StorageTypeEnum storageType, String fileName, byte[] fileBytes) {
        long startTime = System.currentTimeMillis();
        logger.info("saveFile begin");
        String path;
        // A null storageType fails at this switch with a NullPointerException rather than the
        // KDBizException of the default branch.
        switch (storageType) {
            case TMP:
                path = saveTmpFile(fileName, fileBytes);
                break;
            case ATTACHMENT:
                path = saveAttachmentFile(fileName, fileBytes);
                break;
            case IMAGE:
                path = saveImageFile(fileName, fileBytes);
                break;
            default:
                throw new KDBizException("被识别文件非苍穹文件服务存储，无法获取到文件资源");
        }
        logger.info("耗时：{}", System.currentTimeMillis() - startTime);
        return path;
    }

    private static String saveTmpFile(String fileName, byte[] fileByte) {
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // saveAsUrl stores the bytes and returns a URL rather than a storage path.
        String fullUrl = tfc.saveAsUrl(fileName, fileByte, timeout);

        // 地址未带票据时补上当前会话的CSRF票据
        if (StringUtils.isNotBlank(fullUrl) && !fullUrl.contains("kd_cs_ticket")) {
            String sessionId = RequestContext.get().getGlobalSessionId();
            String csrfTokenValue = SessionManager.getCSRFTokenValue(sessionId);
            StringBuilder builder = new StringBuilder(fullUrl);
            builder.append('&').append("kd_cs_ticket=").append(csrfTokenValue);
            fullUrl = builder.toString();
        }
        return CommonUtil.getAccountUrl(fullUrl);
    }

    private static String saveAttachmentFile(String fileName, byte[] fileByte) {
        // A new long id from DB.genLongId is built into the path alongside the tenant, account and
        // file name.
        long attpk = DB.genLongId("cvp_classifier");
        String path = FileNameUtils.getAttachmentFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),"cvp", "cvp_classifier", attpk, fileName);

        FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();// 获取附件存储服务
        FileItem item = new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
        // The value returned by upload, not the locally built path, is what the caller receives.
        return attachmentFileService.upload(item);
    }

    /**
     * 存入图片附件库，一般处理图片使用此方法
     * @param fileName 文件名 带文件后缀
     */
    private static String saveImageFile(String fileName, byte[] fileByte) {
        // Unlike attachments, no generated id goes into this path. It is built only from the
        // tenant, the account, the fixed "cvp_cls_info" and the file name.
        String path = FileNameUtils.getBillImageFileName(RequestContext.get().getTenantId(), RequestContext.get().getAccountId(),"cvp_cls_info", fileName);

        FileService imageFileServic = FileServiceFactory.getImageFileService();// 获取图片存储服务
        FileItem item = new FileItem(fileName, path, new ByteArrayInputStream(fileByte));
        return imageFileServic.upload(item);
    }

    /**
     * 将附件文件转存到临时存储，文件名随机生成
     *
     * @param path 附件文件路径
     * @return 临时存储的附件文件路径
     */
    public static String attFile2Temp(String path) {
        // try-with-resources closes the attachment stream whether or not the copy succeeds. The
        // whole file is read into memory before it is saved.
        try (InputStream fin = getFileIn(StorageTypeEnum.ATTACHMENT, path);){
            byte[] fileBytes = IOUtils.toByteArray(fin);
            // The temp name always ends in .png, whatever the source format: 32 hex characters
            // from a UUID with its dashes removed, plus ".png".
            String fileName = String.format("%s.png", UUID.randomUUID().toString().replaceAll("-", ""));
            return saveFile(StorageTypeEnum.TMP, fileName, fileBytes);
        } catch (IOException e) {
            throw new KDBizException(String.format("测试服务-转临时存储异常：%s", e.getMessage()));
        }
    }

    public static String attFile2TempFile(String path) {
        // An empty path is rejected with code 31001 before any lookup. A whitespace-only path
        // passes this check and is rejected later by getFileIn.
        if (StringUtils.isEmpty(path)) {
            throw new KDBizException(new ErrorCode("31001", ResManager.loadKDString("文件不存在，请联系管理员处理。", "CvpFileServiceUtils_001", "ai-cvp-common", new Object[]{})), new Object[]{});
        }
        // Keeps the source extension. For "scan/a.pdf", lastIndexOf finds the dot and filetype is
        // "pdf". With no dot, lastIndexOf returns -1, so the whole path becomes the extension.
        String filetype = path.substring(path.lastIndexOf('.') + 1); // 文件格式
        try (InputStream fin = getFileIn(StorageTypeEnum.ATTACHMENT, path);){
            byte[] fileBytes = IOUtils.toByteArray(fin);
            String fileName = String.format("%s.%s", UUID.randomUUID().toString().replaceAll("-", ""), filetype);
            String tempFileUrl = saveFile(StorageTypeEnum.TMP, fileName, fileBytes);
            return CommonUtil.getAccountUrl(tempFileUrl);
        } catch (IOException e) {
            // IO failures are reported under code 40000 with the underlying message.
            throw new KDBizException(new ErrorCode("40000", String.format("测试服务-转临时存储异常：%s", e.getMessage())), new Object[]{});
        }
    }
}
