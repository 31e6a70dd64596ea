/*
 * Reads the first bytes of a stream as an uppercase hex string and checks it against the
 * signatures that FileTypeValidEnum lists for file type names. validFileType returns a localized
 * error message, or an empty string when the stream passes. validFileTypeInTypes returns a boolean
 * instead. The same helpers also copy, measure and close streams. Every check reads from the
 * stream and consumes those bytes, so getFileTypeWithByteArr works on a byte array that stays
 * whole for the detailed lookup.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.cvp.common.Enum.FileTypeValidEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 文件流处理工具类
 */
public class StreamHandleUtils {
	private static final Log logger = LogFactory.getLog(StreamHandleUtils.class);


	private static final String bmpStartCode="424D";

	/**
	 * 关闭资源
	 * @param closeable
	 */
	public static void closeResource(Closeable closeable){
		if(closeable!=null){
			try {
				closeable.close();
			} catch (IOException e) {
				// A failed close is swallowed, and the null assignment changes only the local
				// parameter.
				closeable = null;
			}
		}
	}



	/**
	 * 转成16进制
	 * @param src
	 * @return
	 */
	private static String bytesToHexString(byte[] src) {
		StringBuilder builder = new StringBuilder();
		// A null or empty array gives null rather than an empty string.
		if (src == null || src.length <= 0) {
			return null;
		}
		for (int i = 0; i < src.length; i++) {
			// Masking with 0xFF turns a negative byte such as -1 into 255, giving "FF". A value
			// like 0x0A gives "A", so a leading zero is added to make "0A".
			String hv = Integer.toHexString(src[i] & 0xFF).toUpperCase();
			if (hv.length()<2){
				builder.append(0);
			}
			builder.append(hv);
		}
		return builder.toString();
	}

	/**
	 * 判断文件类型是否正确
	 * @param in
	 * @param typeName
	 * @return
	 */
	public static String validFileType(InputStream in,String typeName) throws IOException {
		String  result= getTypeResult(in);

		logger.info("流类型：{}",result);

		// An empty result means the stream was already at its end, which is reported as a format
		// error.
		if (!StringUtils.isEmpty(result)) {

			//找到匹配类型
			List<String>  suitableTypeByName = FileTypeValidEnum.getSuitableTypeByName(typeName);
			logger.info("图片类型：{}", JSON.toJSONString(suitableTypeByName));
			// A type name with no listed signatures is not checked, so the stream passes.
			if(suitableTypeByName!=null && !suitableTypeByName.isEmpty()){
				if(!suitableTypeByName.contains(result)){
					return ResManager.loadKDString("文件流格式与文件后缀格式不一致，文件校验失败",
							"StreamHandleUtils_001", "ai-cvp-common", new Object[0]);
				}
			}
		}else {
			return ResManager.loadKDString("文件流格式错误，文件校验失败",
					"StreamHandleUtils_002", "ai-cvp-common", new Object[0]);
		}

		// An empty string signals that validation succeeded.
		return "";
	}

	public static String getTypeResult(InputStream in) throws IOException {
		// Four bytes produce an eight-character hex header.
		return getTypeResultByLength(in,4);
	}

	public static String getTypeResultByLength(InputStream in,int headLenth) throws IOException {
		byte[] b = new byte[headLenth];
		// One read may fill fewer than headLenth bytes, and the unfilled slots stay zero. A
		// two-byte stream 0x42 0x4D therefore yields "424D0000".
		if ((in.read(b)) == -1) {
			return "";
		}
		return bytesToHexString(b);
	}

	/**
	 * 判断文件流是否在类型范围内
	 * @param streamHead 文件流前8个长度
	 * @param types
	 * @return
	 */
	public static boolean validFileTypeInTypes(String streamHead,List<String> types){
		if(StringUtils.isEmpty(streamHead) ||types==null || types.isEmpty()){
			return false;
		}

		Set<String> suitableSet=new HashSet<>();

		// Collects the signatures of all requested type names into one set for a single lookup.
		types.forEach(t->{
			//找到匹配类型
			List<String>  suitableTypeByName = FileTypeValidEnum.getSuitableTypeByName(t);
			suitableSet.addAll(suitableTypeByName);
		});

		if(!suitableSet.isEmpty() && suitableSet.contains(streamHead)){
			return true;
		}
		//bmp类型只比较文件头前缀
		if(types.contains("bmp") && streamHead.startsWith(bmpStartCode)){
			return true;
		}
		return false;
	}

	/**
	 * 判断文件流是否在类型范围内
	 * @param in
	 * @param types
	 * @return
	 * @throws IOException
	 */
	public static boolean validFileTypeInTypes(InputStream in, List<String> types) throws IOException {

		String  result= getTypeResult(in);

		return validFileTypeInTypes(result,types);


	}

	/**
	 * 复制流数据到字节数组
	 * @param inputStream
	 * @return
	 */
	public static byte[] copyStream(InputStream inputStream) {
		// A null input gives an empty array. The input is always closed in finally, and an
		// IOException is turned into a KDBizException.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			if (inputStream != null) {
				byte[] buf = new byte[1024];
				int len;
				while ((len = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, len);
				}
				outputStream.flush();
			}
			return outputStream.toByteArray();
		} catch (IOException e) {
			logger.error("io exception", e);
			throw new KDBizException(ResManager.loadKDString("文件读取异常，请联系管理员处理。",
					"StreamHandleUtils_003", "ai-cvp-common", new Object[0]));
		} finally {
			closeResource(inputStream);
		}
	}


	/**
	 * 根据字节流获取文件类型
	 * @param bytes
	 * @return
	 * @throws IOException
	 */
	public static String getFileTypeWithByteArr(byte[] bytes) throws IOException {

		// The header is read through a wrapper, so the full array is still passed to
		// getFileTypeDetail.
		try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
			String headStr = getTypeResult(inputStream);
			logger.info("文件头字符串：{}", headStr);
			if(StringUtils.isNotEmpty(headStr)){
				String type=FileTypeValidEnum.getFileTypeDetail(headStr,bytes);
				if(StringUtils.isNotEmpty(type)){
					logger.info("文件类型：{}", type);
					return type;
				}
			}
		}
		return null;
	}

	/**
	 * 获取流的大小
	 * @param in
	 * @return
	 * @throws IOException
	 */
	public static long getStreamSize(InputStream in) throws IOException {
		if(in==null){
			// Returns -1 for null, unlike 0 for an empty stream. Otherwise the stream is read to
			// its end and is neither closed nor reset.
			return -1;
		}

		int perSize=8*1024;
		//获取输入流中的数据总大小
		byte[] bs = new byte[perSize];
		long total=0;
		int len;
		while((len=in.read(bs))!=-1){
			total=total+len;
		}

		return total;
	}
}
