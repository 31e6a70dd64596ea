// Stand-in for the Kingdee Cosmic platform (kd.bos): cache factory; the distributed cache is an in-memory map per region, temp files in the host's folder (kd.bos.host.TempFiles).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.host.TempFiles;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemoryCache());
    }

    public TempFileCache getTempFileCache() {
        return TempFiles.INSTANCE;
    }

    private static final class MemoryCache implements DistributeSessionlessCache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        @Override
        public Object get(String key) {
            return map.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }
    }
}
