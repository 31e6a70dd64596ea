// Stand-in for the Kingdee Cosmic platform (kd.bos): a page cache held in a map.
package kd.bos.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache implements IPageCache {
    private final String pageId;
    private final Map<String, String> map = new ConcurrentHashMap<>();

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String get(String key) {
        return map.get(key);
    }

    @Override
    public String getBigObject(String key) {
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
