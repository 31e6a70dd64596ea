// Stand-in for the Kingdee Cosmic platform (kd.bos): distributed (session-less) key/value cache.
package kd.bos.cache;

public interface DistributeSessionlessCache {
    Object get(String key);

    void put(String key, String value);
}
