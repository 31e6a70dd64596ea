// Stand-in for the Kingdee Cosmic platform (kd.bos): the page cache of a form view.
package kd.bos.form;

public interface IPageCache {
    String getPageId();

    String get(String key);

    String getBigObject(String key);

    void put(String key, String value);
}
