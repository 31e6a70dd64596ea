// Stand-in for the Kingdee Cosmic platform (kd.bos): JSON encoding/decoding (fastjson).
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String encodeToString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T decodeFromString(String json, Class<T> cls) {
        return JSON.parseObject(json, cls);
    }
}
