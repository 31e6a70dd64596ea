// Stand-in for the Kingdee Cosmic platform (kd.bos): per-app cache; an in-memory map per app.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.util.TypeUtils;

public final class AppCache {
    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new MemoryAppCache());
    }

    private static final class MemoryAppCache implements IAppCache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object v = map.get(key);
            return v == null || type.isInstance(v) ? type.cast(v) : TypeUtils.castToJavaBean(v, type);
        }

        @Override
        public void put(String key, Object value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        @Override
        public void remove(String key) {
            map.remove(key);
        }
    }
}
