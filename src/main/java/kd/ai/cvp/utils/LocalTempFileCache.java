/*
 * Keeps uploaded streams as files named "<id>.temp" in a "temp/" folder under a client path, and
 * returns the id so callers can read, append to or delete them later. Every public operation first
 * ensures the folder exists, then resolves the id through getFile, which rejects ids that would
 * point outside the folder. Loading the class starts a background timer that deletes files not
 * modified for ten minutes. updateTempFileId rebuilds a missing temp file from the attachment
 * service.
 */
package kd.ai.cvp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.bos.cache.tempfile.BaseTempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class LocalTempFileCache  {

    private final static Log logger = LogFactory.getLog(BaseTempFileCache.class);

    static {
        // Runs once when the class loads, so cleanup begins on first use of any static method.
        startClearTimer();
    }

    /**
     * Throwing here means no instance can be created, including through reflection; everything is
     * used statically.
     */
    private LocalTempFileCache() {
        throw new KDBizException("init error");
    }

    /**
     * A file becomes eligible for cleanup once its last modification is more than this old, so
     * each appended chunk restarts its ten-minute lifetime.
     */
    private static final int temp_file_timeout = 10*60*1000; //单位毫秒
    private static final int temp_file_schdule_period = 10*60*1000; //单位毫秒
    private static final String temp_file_suffix = "temp";
    /**
     * Relative to the working directory; because it is non-empty and ends with "/", getClientPath
     * returns it unchanged.
     */
    private static String cachePath = "./";

    /**
     * 文件存储到本地临时目录
     * 文件ID  文件存在时间10分钟
     */
    public static String saveToLocalTempPath(InputStream in) {
        // The generated id has no path characters, so it always passes the containment check in
        // getFile.
        String id = "tempfile-" + UUID.randomUUID().toString();
        return saveToLocalTempPath(in, id);
    }

    /**
     * 文件存储到本地临时目录
     * 文件ID  文件存在时间10分钟
     */
    public static String saveToLocalTempPathByAppendType(InputStream inputStream, String fileId){

        // The caller supplies the id and sends chunks one call at a time; they end up in the file
        // in call order because each write appends.
        try {
            validExistAndCreate();
            //直接在客户端存储,文件分段追加写入
            writeToFileByAppendType(getFile(fileId), inputStream);
            return fileId;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.uploadFailed, new Object[0]);
        }

    }

    /**
     * 文件存储到本地临时目录
     */
    public static String saveToLocalTempPath(InputStream in, String fileId) {

       // Any failure, including the null-stream check below, is rethrown wrapped as an upload
       // failure.
       try {
            validExistAndCreate();
            //直接在客户端存储
            if (in == null) {
                throw new KDBizException("待存储的文件不存在，请稍后再试。");
            }
            // Overwrite mode, so reusing an existing id replaces the earlier content rather than
            // extending it.
            doWriteToFile(getFile(fileId), in, false);
            return fileId;
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.uploadFailed, new Object[0]);
        }
    }

    /**
     * 获取文件的inputstream，文件不存在时返回null
     */
    public static InputStream getInputStream(String id) {

        try {
            validExistAndCreate();
            //从临时目录直接获取
            File file = getFile(id);
            if (!file.exists()) {
                return null;
            }
            // The caller owns this stream and must close it.
            return new FileInputStream(file);

        } catch (Exception e) {
            throw new KDBizException(BosErrorCode.downloadFailed, new Object[]{"id: " + id, e});
        }

    }

    /**
     * 移除缓存。
     * @param id 缓存ID。
     * @return 是否成功
     */
    public static boolean remove(String id) {

        try {
            validExistAndCreate();
            //临时文件存储目录直接删除
            File file = getFile(id);
            logger.info("delete file id:{}", id);
            // A missing file still returns true, so removing the same id twice is not an error.
            if (file.exists()) {
                Files.delete(file.toPath());
            }
            return true;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.deleteFailed, "delete id:" + id, e);
        }

    }

    /**
     * 批量移除
     * @param ids 文件关键key集合
     * @return 是否成功
     */
    public static boolean batchRemove(List<String> ids){
        if (ids != null && !ids.isEmpty()){
            // Stops at the first failure and returns false, so ids after the failing one are not
            // attempted; a null or empty list returns true.
            for (String id : ids){
                try {
                    remove(id);
                }catch (Exception e){
                    logger.error("移除临时文件异常,异常id:{}",id,e);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 本地临时文件追加写入
     * @param file  本地文件
     * @param inputStream 输入流
     */
    private static void writeToFileByAppendType(File file, InputStream inputStream){

        if(inputStream != null){
            doWriteToFile(file, inputStream, true );
            return;
        }
        throw new KDBizException("待存储的文件不存在，请稍后再试。");
    }

    /**
     * Copies in 8192-byte blocks until read returns -1; only the output stream is closed here, so
     * the input stays open for the caller to close.
     */
    private static void doWriteToFile(File file, InputStream input, boolean isAppend) {
        byte[] buffer = new byte[8192];

        try (FileOutputStream out = new FileOutputStream(file, isAppend)) {
            int index;
            while((index = input.read(buffer)) != -1) {
                out.write(buffer, 0, index);
            }

            out.flush();
        } catch (IOException e) {
            throw new KDBizException("文件处理异常，请联系管理员处理。");
        }

    }

    /**
     * 取客户端路径
     */
    private static String getClientPath() {

        // Fallback when the path is unset: the classpath root if it resolves, otherwise the
        // working directory.
        if (cachePath == null || cachePath.length() == 0) {
            URL resource = LocalTempFileCache.class.getClassLoader().getResource("");
            cachePath = resource != null ? resource.getPath() : System.getProperty("user.dir");
        }
        if(!StringUtils.isEmpty(cachePath)){
            cachePath = (cachePath.endsWith("/") || cachePath.endsWith("\\")) ? cachePath : cachePath.concat("/");
        }
        return cachePath;
    }

    private static void validExistAndCreate() {

        File parentFileInfo = getParentFileInfo();
        if (!parentFileInfo.exists()) {
            //创建时，只返回布尔值
            boolean mkdirs = parentFileInfo.mkdirs();
            if (!mkdirs) {
                throw new KDBizException("系统异常，请稍后再试。");
            }
        }
    }

    /**
     * 获取指定文件信息
     *
     * @param key 文件key
     */
    public static File getFile(String key) {
        // Produces paths like "./temp/<key>.temp".
        File parent = new File(getClientPath() + getTempParentPath());
        File file = new File(parent, getTempFileName(key));
        try {
            String basePath = parent.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Compares canonical paths so a key such as "../x" resolves to "./x.temp", which does
            // not start with the temp folder path plus a separator, and is rejected. Appending the
            // separator also stops a sibling such as "temp2/" from matching "temp".
            if (!filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                throw new KDBizException("文件标识不合法。");
            }
        } catch (IOException e) {
            throw new KDBizException("文件处理异常，请联系管理员处理。");
        }
        return file;
    }


    private static String getTempFileName(String key) {
        StringBuilder fileName = new StringBuilder();
        fileName.append(key);
        fileName.append(".").append(temp_file_suffix);
        return fileName.toString();
    }

    private static File getParentFileInfo() {

        return new File(getClientPath(), getTempParentPath());
    }

    private static String getTempParentPath() {
        return "temp/";
    }

    /**
     * 获得文件id,文件路径格式为:/xx/xx/xx/fileid.temp
     *
     * @param path path
     * @return fileid
     */
    private static String getFileId(String path) {

        if (StringUtils.isEmpty(path)) {
            return StringUtils.getEmpty();
        }
        // Takes the text between the last separator and the last dot, e.g.
        // "./temp/tempfile-abc.temp" gives "tempfile-abc"; getFile then appends ".temp" again.
        return path.substring(path.lastIndexOf(File.separatorChar) + 1, path.lastIndexOf('.'));
    }

    /**
     * 清理超时的关键key
     */
    private static void clearTimeoutKeys() {

        File parentFileInfo = getParentFileInfo();
        if (parentFileInfo.isDirectory()) {
            File[] fileDirs = parentFileInfo.listFiles();
            if (fileDirs != null && fileDirs.length > 0) {
                for (File file : fileDirs) {
                    // A file is deleted when its name ends in "temp" and its last modification
                    // plus 600000 ms is earlier than now, e.g. modified at t and checked at
                    // t+600001.
                    if (file.exists() && file.isFile() && file.getName().endsWith(temp_file_suffix)
                            && (file.lastModified() + temp_file_timeout) < System.currentTimeMillis()) {
                        String fileId = getFileId(file.getPath());
                        try {
                            logger.info("fileid:{},lastmodified:{}",fileId, file.lastModified());
                            // Deletes through getFile so the same containment check applies; a
                            // failure is logged and the loop continues with the next file.
                            Files.delete(getFile(fileId).toPath());
                        } catch (IOException io) {
                            logger.error("文件id:{}删除异常，io异常", fileId, io );
                        }
                    }
                }
            }
        }

    }

    private static void startClearTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Exceptions are caught so that one failed run does not cancel the timer and later
                // runs still happen.
                try {
                    logger.info("执行清除本地临时文件...");
                    //清除本地缓存文件
                    clearTimeoutKeys();
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }
        };
        Timer timer = new Timer("ai-cvp-localTempFile-cleaner");
        // First run after one second, then every ten minutes; a file can therefore survive for up
        // to about twenty minutes after its last write.
        timer.schedule(task, 1000L, temp_file_schdule_period);
    }

    /**
     * 判断当前缓存是否可用，不可用时从附件服务重新生成缓存文件
     * @param tempFileId         当前保存的缓存文件
     * @param cosmicUrl          附件文件地址
     * @param fileValidTypeEnum  校验类型
     * @param attachmentFileService  附件文件服务
     * @return  缓存文件
     */
    public static String updateTempFileId(String tempFileId, String cosmicUrl ,FileValidTypeEnum fileValidTypeEnum, FileService attachmentFileService){
        // If the temp file still exists, its id is returned unchanged and the attachment service
        // is not contacted.
        boolean localTempFlag = CvpFileServiceUtils.fileExist(StorageTypeEnum.TMP, tempFileId);
        logger.info("fileid:{}，存在性：{}", tempFileId, localTempFlag);
        if (!localTempFlag) {
            //校验附件原文件是否存在
            boolean exists = attachmentFileService.exists(cosmicUrl);
            if(!exists){
                // The message names the base document for FileValidTypeEnum.BASE and the
                // comparison document for any other value.
                throw new KDBizException(ResManager.loadKDString((fileValidTypeEnum == FileValidTypeEnum.BASE ? "原文档" : "比对文档") + "不存在，请上传后重试！",
                        "LocalTempFileCache_001", "ai-cvp-common", new Object[0]) );
            }
            // Replaces the stale id with the id of a freshly copied temp file, so callers must
            // store the returned value.
            tempFileId = CvpFileServiceUtils.attFile2TempFile(cosmicUrl);
        }

        logger.info("更新缓存结束");
        return  tempFileId;

    }

}
