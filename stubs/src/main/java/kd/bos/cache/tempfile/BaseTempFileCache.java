// Stand-in for the Kingdee Cosmic platform (kd.bos): base of temporary file cache implementations.
package kd.bos.cache.tempfile;

import kd.bos.cache.TempFileCache;

public abstract class BaseTempFileCache implements TempFileCache {
}
