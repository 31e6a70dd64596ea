/*
 * Checks three file rules used by the tasks: turning a page-range string into a set of page
 * numbers, detecting a file's type from its leading bytes and counting the pages of a PDF. The
 * PDFs are built in memory by the pdf helper, so no fixture files are needed.
 */
package kd.ai.cvp.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;

import kd.ai.cvp.common.Enum.FileTypeValidEnum;
import kd.bos.exception.KDBizException;

/** 页码范围、文件类型识别、PDF页数：各任务依赖的文件规则 */
class FileRulesTest {

    @Test
    void inputPagesAreParsedAndBadRangesRefused() {
        Set<Integer> pages = new TreeSet<>();
        // The input mixes a range with a full-width comma. The expected set shows that ranges
        // expand inclusively (1-3 gives 1, 2, 3) and that the full-width separator is accepted
        // like an ASCII comma.
        CommonUtil.validAndGetInputPages(pages, "1-3，5");
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 5)), pages);
        // Each input must be refused with KDBizException: empty text, a trailing or doubled
        // separator, a reversed range, a range with two dashes, a range starting at zero, and a
        // range with no start. The bad string is also the assertion message, so a failure names
        // the input.
        for (String bad : new String[]{"", "1,", "1,,2", "3-1", "1-2-3", "0-2", "-2"}) {
            assertThrows(KDBizException.class, () -> CommonUtil.validAndGetInputPages(new HashSet<>(), bad), bad);
        }
    }

    @Test
    void fileTypeIsTakenFromTheMagicNumber() throws Exception {
        byte[] pdf = pdf(1);
        String head = StreamHandleUtils.getTypeResult(new ByteArrayInputStream(pdf));
        assertEquals("pdf", FileTypeValidEnum.getFileTypeDetail(head, pdf));
        // An empty result means the declared type agrees with the detected one. A mismatch must
        // give a message containing 不一致.
        assertEquals("", StreamHandleUtils.validFileType(new ByteArrayInputStream(pdf), "pdf"));
        assertTrue(StreamHandleUtils.validFileType(new ByteArrayInputStream(pdf), "png").contains("不一致"));
        byte[] docx = {0x50, 0x4B, 0x03, 0x04, 0x14, 0x00, 0x06, 0x00, 0x08, 0x00, 0x00};
        assertEquals("docx", FileTypeValidEnum.getFileTypeDetail("504B0304", docx));
    }

    @Test
    void pdfPagesAreCounted() throws Exception {
        assertEquals(3, PDFPageNumUtil.getPdfPageNumByBufferedArrNew(new ByteArrayInputStream(pdf(3))));
    }

    /**
     * Adds the requested number of blank PDFBox pages, saves the document and returns its bytes.
     * Both the document and the stream are closed by try-with-resources.
     */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        }
    }
}
