/*
 * Maps file extensions to the hex header prefixes accepted for them, and maps a detected header
 * back to an extension. getSuitableTypeByName handles the extension-to-headers direction.
 * getFileTypeDetail handles the reverse, choosing the type that lists the header first, and passes
 * the header shared by docx and ofd to DistinguishFileType, which reads a longer prefix of the
 * bytes.
 */
package kd.ai.cvp.common.Enum;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.ai.cvp.utils.StreamHandleUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 *  文件类型校验枚举类
 */
public enum FileTypeValidEnum {
    /**
     * The order inside each comma list matters, because getFileTypeDetail treats the first entry
     * as the type's preferred header.
     */
    PDF("pdf", "25504446"),
    JPG("jpg", "FFD8FFE0,FFD8FFE1,FFD8FFDB,89504E47"),
    JPEG("jpeg", "FFD8FFE0,FFD8FFE1,FFD8FFDB,89504E47"),
    PNG("png", "89504E47,FFD8FFE0,FFD8FFE1,FFD8FFDB"),
    DOC("doc", "D0CF11E0"),
    DOCX("docx", "504B0304"),
    OFD("ofd", "504B0304"),
    WPS("wps", "D0CF11E0");
    private static final Log log = LogFactory.getLog(FileTypeValidEnum.class);
    private String declareName;
    private String suitableType;

    FileTypeValidEnum(String declareName, String suitableType) {
        this.declareName = declareName;
        this.suitableType = suitableType;
    }

    public String getDeclareName() {
        return declareName;
    }

    public String getSuitableType() {
        return suitableType;
    }

    /**
     * The name is matched case-insensitively; for example "PNG" gives its four headers as a
     * fixed-size list, and an unknown or null name gives an empty list.
     */
    public static List<String> getSuitableTypeByName(String name) {
        FileTypeValidEnum[] values = FileTypeValidEnum.values();
        List<String> lists = Arrays.stream(values).filter(v -> v.getDeclareName().equalsIgnoreCase(name))
                .map(FileTypeValidEnum::getSuitableType).collect(Collectors.toList());
        if (!lists.isEmpty()) {
            return Arrays.asList(lists.get(0).split(","));
        }
        return Collections.emptyList();
    }

    /**
     * 获取后缀名
     * @param suitableType 文件类型16进制前缀
     * @param bytes 文件内容
     * @return 文件后缀名
     */
    public static String getFileTypeDetail(String suitableType,byte[] bytes) throws IOException {
        // Declaration order settles shared headers: for 89504E47, jpg and jpeg are skipped because
        // png lists it first, so "png" is returned; for D0CF11E0, doc is returned before wps is
        // reached. No match returns null.
        for (FileTypeValidEnum e : FileTypeValidEnum.values()) {
            //其他类型以该文件头为首选时，跳过仅兼容该文件头的类型
            if (e.suitableType.contains(suitableType) && Arrays.stream(values())
                    .noneMatch(o -> o.suitableType.startsWith(suitableType) && !e.suitableType.startsWith(suitableType))) {
                if (!"504B0304".equals(suitableType)) {
                    return e.getDeclareName();
                }
                return DistinguishFileType(bytes);
            }
        }

        return null;
    }

    /**
     * Compares the 10-byte prefix string from StreamHandleUtils with fixed values: one found in
     * the first list gives "docx", the other gives "ofd", and anything else gives an empty string
     * rather than null.
     */
    private static String DistinguishFileType(byte[] bytes) throws IOException {
        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);) {
            String longHeadStr = StreamHandleUtils.getTypeResultByLength(inputStream,10);
            log.info("长文件类型：{}" ,longHeadStr);
            if (("504B0304140006000800,504B0304140008080800,504B0304140008000800,504B03040A0000000000").contains(longHeadStr)) {
                return "docx";
            } else if (("504B0304140000000800").equals(longHeadStr)) {
                return "ofd";
            }
            return "";
        }
    }

}
