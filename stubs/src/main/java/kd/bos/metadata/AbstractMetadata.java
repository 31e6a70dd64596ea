// Stand-in for the Kingdee Cosmic platform (kd.bos): base of design-time metadata.
package kd.bos.metadata;

public abstract class AbstractMetadata {
}
