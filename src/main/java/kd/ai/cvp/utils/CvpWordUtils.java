/*
 * Wraps the Aspose.Words library to count the pages of word-processing documents and to convert
 * them to PDF. A static initializer runs once, when the class is first used. It reads a bundled
 * license resource, decodes it through CvpEncryptUtils and registers it with Aspose; any failure
 * there aborts class initialization. Each public operation opens a Document and performs one
 * operation. The converters call cleanup in a finally block, and library errors become localized
 * KDBizExceptions.
 */
package kd.ai.cvp.utils;

import com.aspose.words.Document;
import com.aspose.words.FontSettings;
import com.aspose.words.License;
import com.aspose.words.SaveFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @Description: Apose-words工具类
 */
class CvpWordUtils {

    private static Log logger = LogFactory.getLog(CvpWordUtils.class);

    static {
        // 读取加密存储的License并解密后加载
        ByteArrayInputStream is = null;
        // If this block throws, the JVM wraps the exception in ExceptionInInitializerError, and
        // later uses of the class fail with NoClassDefFoundError. Lines are joined without
        // separators, so line breaks in the resource never reach the decoder.
        try (
                InputStream resourceAsStream = CvpWordUtils.class.getResourceAsStream("/dict/Aspose.Words.Product.Family.lic");
                InputStreamReader inputStreamReader = new InputStreamReader(resourceAsStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        ) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
            String licStr = builder.toString();
            String decodeStr = CvpEncryptUtils.decodeDefault(licStr);

            // An empty decode result counts as a failure. The exception thrown here is caught just
            // below, logged and rethrown with the same message.
            if (StringUtils.isNotEmpty(decodeStr)) {
                is = new ByteArrayInputStream(decodeStr.getBytes(StandardCharsets.UTF_8));
                License license = new License();
                license.setLicense(is);
            } else {
                throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。", "CvpWordUtils_001", "ai-cvp-common", new Object[0]));
            }
        } catch (Exception e) {
            logger.error("aspose 许可加载异常", e);
            throw new KDBizException(ResManager.loadKDString("doc、docx、wps文档处理出错，请联系管理员处理。", "CvpWordUtils_001", "ai-cvp-common", new Object[0]));
        } finally {
            StreamHandleUtils.closeResource(is);
        }
    }

    /**
     * 获取word文档页码数
     */
    static int getWordPageCount(InputStream inputStream) {
        // Page count depends on layout, so fonts are configured before getPageCount triggers it.
        // Fonts are searched recursively under /usr/share/fonts/, missing fonts fall back to
        // Arial, and font-config substitution is enabled. The input stream is left open for the
        // caller.
        try {
            logger.info("开始doc获取文件页数。。。");

            Document doc = new Document(inputStream);
            // 注册回调
            AsposeFontWarningCallback callback = new AsposeFontWarningCallback();
            doc.setWarningCallback(callback);
            FontSettings fontSettings = new FontSettings();
            fontSettings.setFontsFolder("/usr/share/fonts/", true);

            fontSettings.getSubstitutionSettings().getDefaultFontSubstitution().setDefaultFontName("Arial");
            fontSettings.getSubstitutionSettings().getFontConfigSubstitution().setEnabled(true); // 启用字体配置替换
            doc.setFontSettings(fontSettings);
            return doc.getPageCount();
        } catch (Exception e) {
            logger.error("获取word页码数异常", e);
            throw new KDBizException(ResManager.loadKDString("doc 获取页数异常，请联系管理员处理。", "CvpWordUtils_003", "ai-cvp-common", new Object[0]));
        }
    }

    /**
     * Renders the whole PDF into memory and returns it. This overload closes the input stream in
     * finally, so callers must not reuse that stream.
     */
    static ByteArrayOutputStream convert2Outstream(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Document wpd = null;
        try {
            wpd = new Document(inputStream);
            wpd.save(outputStream, SaveFormat.PDF);
            return outputStream;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("doc 转换pdf异常，请联系管理员处理。", "CvpWordUtils_002", "ai-cvp-common", new Object[0]));
        } finally {
            if (wpd != null) {
                try {
                    // A failed cleanup is only logged, so a successful conversion is still
                    // returned.
                    wpd.cleanup();
                } catch (Exception e1) {
                    logger.error("文档清理异常", e1);
                    wpd = null;
                }
            }
            if (inputStream != null) {
                StreamHandleUtils.closeResource(inputStream);
            }
        }
    }

    /**
     * Same conversion as the stream overload, but the document is read from a file path, so there
     * is no stream to close.
     */
    static ByteArrayOutputStream convert2Outstream(String docPath) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        Document wpd = null;
        try {
            wpd = new Document(docPath);
            wpd.save(outputStream, SaveFormat.PDF);
            return outputStream;
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("doc 转换pdf异常，请联系管理员处理。", "CvpWordUtils_002", "ai-cvp-common", new Object[0]));
        } finally {
            if (wpd != null) {
                try {
                    wpd.cleanup();
                } catch (Exception e1) {
                    logger.error("未知doc文档转换异常，请联系管理员处理。", e1);
                    wpd = null;
                }
            }
        }
    }

    /**
     * Writes the PDF straight to pdfPath instead of to memory. The format is given explicitly as
     * SaveFormat.PDF rather than inferred from the file extension.
     */
    static void convert(String docPath, String pdfPath) {
        Document wpd = null;
        try {
            wpd = new Document(docPath);
            wpd.save(pdfPath, SaveFormat.PDF);
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("doc 转换pdf异常，请联系管理员处理。", "CvpWordUtils_002", "ai-cvp-common", new Object[0]));
        } finally {
            if (wpd != null) {
                try {
                    wpd.cleanup();
                } catch (Exception e1) {
                    logger.error("未知doc文档转换异常，请联系管理员处理。", e1);
                    wpd = null;
                }
            }
        }
    }

}
