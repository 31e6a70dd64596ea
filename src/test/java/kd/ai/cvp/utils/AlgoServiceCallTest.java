/*
 * Calls CommonUtil.fileValid against the algorithm service. A three-page docx built with POI is
 * put in the temp file cache, then validated once within a 500-page limit and once with a 2-page
 * limit. The second test swaps the stored public cipher in cvp_service_auth_config row 1 for a
 * wrong one and expects error code 30113. It restores the original cipher in finally.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.common.Enum.FileValidTypeEnum;
import kd.ai.cvp.entity.AlgoPageNumAndFileIdVO;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.host.Host;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 算法调度调用：签名请求经页数接口统计docx页数并校验页数上限；预置秘钥错误时返回 30113 */
class AlgoServiceCallTest {
    /**
     * Allowed file extensions passed to fileValid as a comma-separated list.
     */
    private static final String TYPES = "jpg,jpeg,png,bmp,pdf,doc,docx,ofd,wps";
    private static String docxTempId;

    @BeforeAll
    static void start() throws Exception {
        Host.start();
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 1; i <= 3; i++) {
                XWPFRun run = doc.createParagraph().createRun();
                run.setText("第" + i + "页：合同条款");
                // Only the first two paragraphs end with a page break, which gives exactly three
                // pages.
                if (i < 3) {
                    run.addBreak(BreakType.PAGE);
                }
            }
            doc.write(out);
            // The file stays in the temp cache for 3600 seconds, long enough for both tests.
            docxTempId = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("合同.docx", out.toByteArray(), 3600);
        }
    }

    @Test
    void signedPageCountCallCountsDocxPagesAndLimitsThem() throws Exception {
        // The size limit is 1L<<30 = 1073741824 bytes, and the last argument is the page limit; a
        // limit of 500 lets three pages pass.
        AlgoPageNumAndFileIdVO vo = CommonUtil.fileValid(docxTempId, "合同.docx", FileValidTypeEnum.BASE, TYPES, 1L << 30, 500);
        assertEquals(3, vo.getPageNum());
        assertNotNull(vo.getFileId());
        KDBizException e = assertThrows(KDBizException.class,
                () -> CommonUtil.fileValid(docxTempId, "合同.docx", FileValidTypeEnum.BASE, TYPES, 1L << 30, 2));
        // With a limit of 2, the three-page file is rejected, and the message quotes the limit.
        assertEquals("原文档页数超出2页,请重新上传。", e.getMessage());
    }

    @Test
    void wrongStoredSecretIsRefusedWith30113() {
        DynamicObject config = BusinessDataServiceHelper.loadSingle(1L, "cvp_service_auth_config");
        String cipher = config.getString("publiccipher");
        // The wrong value is stored through Encrypters.encode so that it has the same stored form
        // as a real cipher.
        config.set("publiccipher", Encrypters.encode("wrong-secret"));
        SaveServiceHelper.save(new DynamicObject[]{config});
        try {
            KDBizException e = assertThrows(KDBizException.class,
                    () -> CommonUtil.fileValid(docxTempId, "合同.docx", FileValidTypeEnum.BASE, TYPES, 1L << 30, 500));
            assertEquals("30113", e.getErrorCode().getCode());
        } finally {
            // Restoring the original cipher keeps later signed calls working even when the
            // assertion fails.
            config.set("publiccipher", cipher);
            SaveServiceHelper.save(new DynamicObject[]{config});
        }
    }
}
