/*
 * Creates one fixed pool when the class loads and hands it out through get.
 */
package kd.ai.cvp.utils;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 视觉识别公共线程池
 */
public final class ThreadUtils {

    private static final ThreadPool THREAD_POOL = ThreadPools.newFixedThreadPool("ai-cvp-pool-common", 4);

    private ThreadUtils() {
    }

    /**
     * Every caller gets the same instance and so shares its four threads.
     */
    public static ThreadPool get() {
        return THREAD_POOL;
    }
}
