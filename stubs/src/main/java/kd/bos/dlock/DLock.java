// Stand-in for the Kingdee Cosmic platform (kd.bos): distributed lock; here an in-JVM ReentrantLock per key.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final String key;
    private final String description;
    private final ReentrantLock lock;
    private int held;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    public DLock fastMode() {
        return this;
    }

    public boolean tryLock(long waitMillis) {
        try {
            if (lock.tryLock(waitMillis, TimeUnit.MILLISECONDS)) {
                held++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases one hold taken through this object; nothing if it holds none. */
    public void unlock() {
        if (held > 0 && lock.isHeldByCurrentThread()) {
            held--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (held > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }

    @Override
    public String toString() {
        return key + "(" + description + ")";
    }
}
