/*
 * Builds test inputs: ids, saved entity rows from key/value pairs, an 8×8 PNG carrying text in an
 * iTXt chunk, a .docx with one run per paragraph, and temporary files. The files are stored
 * through CvpFileServiceUtils, whose returned path the tests hand to services.
 */
package kd.ai.cvp.mservice;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.ai.cvp.common.Enum.StorageTypeEnum;
import kd.ai.cvp.utils.CvpFileServiceUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** 测试输入：带文字的 PNG（iTXt）、docx、实体行 */
public final class Samples {
    private Samples() {
    }

    public static long id() {
        return DB.genLongId("test");
    }

    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        // Reads key/value pairs; the i + 1 < length test skips an odd trailing key. The saved row
        // is returned so callers can read its primary key.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            row.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    public static byte[] png(String text) throws IOException {
        ByteArrayOutputStream img = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", img);
        byte[] b = img.toByteArray();
        // After the keyword, iTXt data has a null separator, compression flag 0, method 0, an
        // empty language tag and an empty translated keyword, each null-terminated, followed by
        // the UTF-8 text.
        byte[] data = ("Description\0\0\0\0\0" + text).getBytes(StandardCharsets.UTF_8);
        ByteBuffer chunk = ByteBuffer.allocate(12 + data.length).putInt(data.length).put("iTXt".getBytes(StandardCharsets.US_ASCII)).put(data);
        CRC32 crc = new CRC32();
        // A PNG CRC covers the chunk type and data but not the length field, hence offset 4 and
        // length 4 + data.length.
        crc.update(chunk.array(), 4, 4 + data.length);
        chunk.putInt((int) crc.getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first 33 bytes are the 8-byte signature and the 25-byte IHDR chunk, so the text
        // chunk lands straight after IHDR.
        out.write(b, 0, 33);
        out.write(chunk.array());
        out.write(b, 33, b.length - 33);
        return out.toByteArray();
    }

    public static byte[] docx(String... paragraphs) throws IOException {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String p : paragraphs) {
                doc.createParagraph().createRun().setText(p);
            }
            doc.write(out);
            return out.toByteArray();
        }
    }

    public static String temp(String name, byte[] bytes) {
        return CvpFileServiceUtils.saveFile(StorageTypeEnum.TMP, name, bytes);
    }
}
