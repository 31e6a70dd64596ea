// Stand-in for the Kingdee Cosmic platform (kd.bos): kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form, Entity
}
