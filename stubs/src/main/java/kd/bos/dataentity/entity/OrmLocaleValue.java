// Stand-in for the Kingdee Cosmic platform (kd.bos): the value of a multi-language field of a data row.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String localeValue) {
        super(localeValue);
    }
}
