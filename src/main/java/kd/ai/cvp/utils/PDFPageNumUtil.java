/*
 * Counts the pages of a PDF read from a stream without a PDF library. It scans the raw bytes in
 * 1024-byte chunks for dictionary blocks delimited by "<<" and ">>". getPdfPageNumByBufferedArrNew
 * drives the scan, uses indexOf for every byte search, and calls the stack-based
 * getLastEndMarkSite to find the ">>" that closes nested dictionaries. A dictionary with /Count
 * and /Pages but no /Parent contributes its count, and the largest such count wins; failing that,
 * dictionaries of type /Page are tallied. A dictionary cut off at a chunk end is carried into the
 * next read through lastBuf, the only state kept between reads.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;
import com.google.common.primitives.Bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class PDFPageNumUtil {

    private static final Log logger = LogFactory.getLog(PDFPageNumUtil.class);


    /**
     * These delimit a PDF dictionary; every candidate block starts at beginByte and ends at a
     * matching endByte.
     */
    private static final byte[] beginByte = "<<".getBytes(StandardCharsets.UTF_8);
    private static final byte[] endByte = ">>".getBytes(StandardCharsets.UTF_8);
    /**
     * Both the spaced and unspaced spellings of the page type key are searched, so either form is
     * recognised.
     */
    private static final byte[] typePageBByte = "/Type /Page".getBytes(StandardCharsets.UTF_8);
    private static final byte[] typePageByte = "/Type/Page".getBytes(StandardCharsets.UTF_8);
    /**
     * Together these three keys pick out the root of the page tree: it has /Count and /Pages but
     * no /Parent, unlike the intermediate /Pages nodes.
     */
    private static final byte[] countByte = "/Count".getBytes(StandardCharsets.UTF_8);
    private static final byte[] parentByte = "/Parent".getBytes(StandardCharsets.UTF_8);
    private static final byte[] pagesByte = "/Pages".getBytes(StandardCharsets.UTF_8);
    /**
     * An "<<" that appears before an "endstream" whose ">>" lies beyond it is treated as stream
     * content, not as a dictionary.
     */
    private static final byte[] endStreamByte = "endstream".getBytes(StandardCharsets.UTF_8);
    /**
     * A chunk that ends in a single '<' may hold the first half of a "<<" split across two reads;
     * see the check after the scan loop.
     */
    private static final byte[] endWithBeginMarkByte = "<".getBytes(StandardCharsets.UTF_8);
    private static final byte[] beginStreamByte = "stream".getBytes(StandardCharsets.UTF_8);
    private static final byte[] seperatorByte = "/".getBytes(StandardCharsets.UTF_8);

    /**
     * These are single bytes compared by the stack scanner, which checks the pairs itself.
     */
    private static final byte[] beginByteHalf = "<".getBytes(StandardCharsets.UTF_8);
    private static final byte[] endByteHalf = ">".getBytes(StandardCharsets.UTF_8);

    /**
     * This is the number of bytes requested per read; a carried-over fragment is prepended, so the
     * scanned array can be longer.
     */
    private static final int readSize = 1024;

    /**
     * Performs a naive search that returns the first start index of target at or after fromIndex,
     * or -1. An empty target gives -1, and so does a fromIndex past array.length - target.length,
     * without scanning. Example: searching for ">>" in "a>>b" from 0 returns 1.
     */
    private static int indexOf(byte[] array, byte[] target, int fromIndex) {
        if ((array == null) || (target == null)) {
            throw new NullPointerException("参数为空，请联系管理员处理。");
        }

        if (target.length == 0) {
            return -1;
        }

        // The label lets a mismatch on any byte abandon this start position and move on to the
        // next i.
        toFor:
        for (int i = fromIndex; i < array.length - target.length + 1; i++) {
            for (int j = 0; j < target.length; j++) {
                if (array[i + j] != target[j]) {
                    continue toFor;
                }
            }
            return i;
        }
        return -1;
    }

    //返回最后的一个Marked对象的endSite,并且reb<>匹配成功concatFalg-false 失败 concatFlag-true
    private static void getLastEndMarkSite(Map<String, Object> result, byte[] newBuf, byte[] beginByte, byte[] endByte, int nowSite, int nowEndSite) {
        // Works recursively from a "<<" at nowSite and a ">>" at nowEndSite. Another "<<" before
        // nowEndSite means nesting, so the method moves on to the next ">>" and repeats. Example
        // for "<< << >> >>" (starts 0, 3, 6, 9): the call (0, 6) finds "<<" at 3, which is below
        // 6, then ">>" at 9; the call (3, 9) finds no further "<<" and gives endSite 9. When
        // nesting runs past the last ">>", only concatFlag=true is set.
        int nextSite = -1;
        int nextEnd = -1;
        if ((nextSite = indexOf(newBuf, beginByte, nowSite + beginByte.length)) != -1) {
            if (nextSite < nowEndSite) {
                if ((nextEnd = indexOf(newBuf, endByte, nowEndSite + endByte.length)) != -1) {
                    getLastEndMarkSite(result, newBuf, beginByte, endByte, nextSite, nextEnd);
                } else {
                    //拼接下一个buf  接着判断
                    result.put("concatFlag", true);
                }
            } else {
                result.put("endSite", nowEndSite);
                result.put("concatFlag", false);
            }
        } else {
            result.put("endSite", nowEndSite);
            result.put("concatFlag", false);
        }
    }

    /**
     * Used by the page counter; starting from the "<<" at nowSite, each "<<" pushes and each ">>"
     * pops. The first point where the stack is empty gives endSite, the index of the first '>' of
     * the closing pair. Example for "<</A<</B 1>>>>" from 0: push at 0, push at 4, pop at 10, pop
     * at 12, so endSite is 12. If the array ends with the stack non-empty, only concatFlag=true is
     * stored.
     */
    private static void getLastEndMarkSite(Map<String, Object> result, byte[] newBuf, int nowSite) {
        Deque<Integer> stack = new LinkedList<>();
        // The loop stops one byte early because each test reads newBuf[i + 1].
        for (int i = nowSite; i < newBuf.length - 1; i++) {
            boolean flag = false;
            if (newBuf[i] == endByteHalf[0] && newBuf[i + 1] == endByteHalf[0]) {
                // A pair counts when it starts the array, follows a different byte, or follows two
                // more '>' bytes. Together with the skip below, this splits a run such as ">>>>"
                // into two pairs.
                if ((i == 0) || (i - 1 >= 0 && newBuf[i - 1] != endByteHalf[0])
                    || ((i - 1 > 0 && i - 2 > 0) && (newBuf[i - 1] == endByteHalf[0] && newBuf[i - 2] == endByteHalf[0]))) {
                    logger.debug("i pop:" + i);
                    stack.pop();
                    flag = true;
                }
            } else if (newBuf[i] == beginByteHalf[0] && newBuf[i + 1] == beginByteHalf[0]) {
                if ((i == 0) || (i - 1 >= 0 && newBuf[i - 1] != beginByteHalf[0])
                    || ((i - 1 > 0 && i - 2 > 0) && (newBuf[i - 1] == beginByteHalf[0] && newBuf[i - 2] == beginByteHalf[0]))) {
                    logger.debug("i push:" + i);
                    stack.push(1);
                    flag = true;
                }
            }
            if (stack.isEmpty()) {
                result.put("endSite", i);
                result.put("concatFlag", false);
                return;
            }
            // Skipping the second byte of a counted pair stops ">>>" from being read as two
            // overlapping pairs.
            if (flag) {
                i++;
            }
        }
        if (!stack.isEmpty()) {
            result.put("concatFlag", true);
        }
    }

    /**
     * Returns the page count of the PDF in inputStream, or -1 when reading fails or a root /Count
     * value is not an integer; the stream is not closed here. Example: "<< /Type /Pages /Kids [3 0
     * R] /Count 12 >>" with no /Parent yields 12. If no such dictionary appears, each "<< /Type
     * /Page ... >>" adds one to num.
     */
    public static int getPdfPageNumByBufferedArrNew(InputStream inputStream) {
        int pageNum = 0;
        int num = 0;
        try {
            byte[] lastBuf = null;
            byte[] buf = new byte[readSize];
            int len;
            while ((len = inputStream.read(buf, 0, readSize)) != -1) {
                byte[] newBuf;
                if (lastBuf != null) {
                    // Bytes carried from the previous chunk go in front, so a dictionary split
                    // across reads is scanned whole.
                    newBuf = Bytes.concat(lastBuf, Arrays.copyOf(buf, len));
                } else {
                    newBuf = Arrays.copyOf(buf, len);
                }

                int from = 0, site = -1, endSite = -1, endStreamSite = -1;
                // Each pass handles one "<<" block and then advances past it; a block that cannot
                // be closed within this array ends the loop and sets lastBuf.
                while ((site = indexOf(newBuf, beginByte, from)) != -1) {
                    //当前位置接下来没有>>标志符
                    if ((endSite = indexOf(newBuf, endByte, site)) == -1) {
                        //当前位置之后有endstream 则保留endstream之后的内容
                        if ((endStreamSite = indexOf(newBuf, endStreamByte, site)) != -1) {
                            // Only the bytes after "endstream" are carried, since everything
                            // before it is stream data.
                            lastBuf = Arrays.copyOfRange(newBuf, endStreamSite + endStreamByte.length, newBuf.length);
                        } else if (!(lastBuf != null && newBuf.length > 10 * 1024)) {
                            lastBuf = Arrays.copyOfRange(newBuf, site, newBuf.length);
                        } else {
                            //已拼接的数组超过10k 则丢弃
                            lastBuf = null;
                        }
                        break;
                    }

                    // An "endstream" before this ">>" means the "<<" lay inside stream data, so
                    // scanning resumes after the stream end.
                    if ((endStreamSite = indexOf(newBuf, endStreamByte, site)) != -1 && endStreamSite < endSite) {
                        from = endStreamSite + endStreamByte.length;
                        continue;
                    }

                    HashMap<String, Object> result = new HashMap<>(10);
                    // The first ">>" found above is replaced by the one that actually closes any
                    // nested dictionaries.
                    getLastEndMarkSite(result, newBuf, site);
                    logger.debug("位置：：：" + JSON.toJSONString(result));

                    Object concatFlag = result.get("concatFlag");
                    Object lastEndSite = result.get("endSite");
                    // The closing ">>" lies beyond this array; the same 10240-byte limit as above
                    // decides between carrying the block and dropping it.
                    if (concatFlag != null && Boolean.parseBoolean(concatFlag.toString())) {
                        if (lastBuf != null && newBuf.length > 10 * 1024) {
                            lastBuf = null;
                        } else {
                            lastBuf = Arrays.copyOfRange(newBuf, site, newBuf.length);
                        }
                        break;
                    }
                    if (lastEndSite != null) {
                        endSite = Integer.parseInt(lastEndSite.toString());
                    }

                    // endSite points at the first '>' of the closing pair, so adding
                    // endByte.length keeps ">>" inside the copied block.
                    byte[] targetByte = Arrays.copyOfRange(newBuf, site, endSite + endByte.length);
                    int countByteIndex = -1;
                    if ((countByteIndex = indexOf(targetByte, countByte, 0)) != -1) {
                        // Intermediate /Pages nodes carry /Parent, so their partial counts are
                        // skipped and only the root's total is read.
                        if (indexOf(targetByte, parentByte, 0) == -1 && indexOf(targetByte, pagesByte, 0) != -1) {
                            // The value is taken to start one byte after "/Count" and to end at
                            // the next "/" or ">>"; trim removes the surrounding spaces. Example:
                            // "/Count 12 /Kids" gives "12 ", which parses as 12.
                            int begin = countByteIndex + countByte.length + 1;
                            logger.debug("begin:" + begin);
                            int nextMarkSite = indexOf(targetByte, seperatorByte, begin);
                            int endMarkSite = indexOf(targetByte, endByte, begin);
                            byte[] pageNumbytes = Arrays.copyOfRange(targetByte, begin, nextMarkSite != -1 ? nextMarkSite : endMarkSite);
                            logger.debug("pageNumbytes:" + Arrays.toString(pageNumbytes));
                            String pageNumStr = new String(pageNumbytes, StandardCharsets.UTF_8);
                            logger.debug("pageNumStr:" + pageNumStr);
                            try {
                                int currentCount = Integer.parseInt(pageNumStr.trim());
                                // With several qualifying dictionaries, the largest count is kept.
                                if (pageNum < currentCount) {
                                    pageNum = currentCount;
                                }
                            } catch (Exception e) {
                                // A count that is not a plain integer aborts the whole scan with
                                // -1.
                                return -1;
                            }
                        }
                    } else if (((site = indexOf(targetByte, typePageByte, 0)) != -1 || (site = indexOf(targetByte, typePageBByte, 0)) != -1) && indexOf(targetByte, pagesByte, 0) == -1) {
                        // Leaf pages are tallied only when the block has no "/Pages", which
                        // excludes "/Type/Pages", since that also contains the shorter key. Here
                        // site is reused only for the log excerpt.
                        num++;
                        logger.debug("num:" + num);
                        logger.debug("num:" + num + "内容:===========" + (site >= 10 ? new String(Arrays.copyOfRange(targetByte, site - 10, site), StandardCharsets.UTF_8) : new String(Arrays.copyOfRange(targetByte, site, site + 10), StandardCharsets.UTF_8)));
                    }
                    // Scanning resumes after this dictionary; any carried bytes have now been
                    // consumed, so the carry-over is cleared.
                    from = endSite + endByte.length;
                    lastBuf = null;
                }

                // A trailing lone '<' is carried when nothing else was, so a "<<" split between
                // two reads is still found. A trailing "<<" is already handled by the loop above.
                if (lastBuf == null && newBuf.length > 1 && newBuf[newBuf.length - 1] == endWithBeginMarkByte[0] && newBuf[newBuf.length - 2] != endWithBeginMarkByte[0]) {

                    lastBuf = Arrays.copyOfRange(newBuf, newBuf.length - 1, newBuf.length);
                }
            }
            // The root /Count is preferred; the leaf tally is the fallback when no root count was
            // found.
            return pageNum > 0 ? pageNum : num;
        } catch (IOException ie) {
            // Any read failure is logged, and the method falls through to return -1.
            logger.error("系统io异常", ie);
        }
        return -1;
    }

    /**
     * Returns the bytes with each "stream" … "endstream" span cut out; a "stream" with no later
     * "endstream" truncates the array at that point. The search always restarts at index 0,
     * because from is never advanced and removing a span shifts the later bytes down.
     */
    private static byte[] ignoreStream(byte[] newBuf) {
        int from = 0;
        int index, endIndex;
        while ((index = indexOf(newBuf, beginStreamByte, from)) != -1) {
            if ((endIndex = indexOf(newBuf, endStreamByte, index)) != -1) {
                newBuf = Bytes.concat(Arrays.copyOfRange(newBuf, 0, index), Arrays.copyOfRange(newBuf, endIndex + endStreamByte.length, newBuf.length));
            } else {
                newBuf = Arrays.copyOfRange(newBuf, 0, index);
            }
        }
        if ((endIndex = indexOf(newBuf, endStreamByte, 0)) != -1) {
            newBuf = Arrays.copyOfRange(newBuf, endIndex + endStreamByte.length, newBuf.length);
        }
        return newBuf;
    }
}
