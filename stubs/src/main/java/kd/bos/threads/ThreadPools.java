// Stand-in for the Kingdee Cosmic platform (kd.bos): thread pools on JDK executors (daemon workers); each task runs with the given request context set.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new JdkThreadPool(name, size);
    }

    private static final class JdkThreadPool implements ThreadPool {
        private final ExecutorService executor;

        JdkThreadPool(String name, int size) {
            AtomicInteger count = new AtomicInteger();
            executor = Executors.newFixedThreadPool(size, r -> {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
        }

        @Override
        public void execute(Runnable task) {
            execute(task, RequestContext.get());
        }

        @Override
        public void execute(Runnable task, RequestContext rc) {
            executor.execute(() -> {
                RequestContext old = RequestContext.get();
                RequestContext.set(rc);
                try {
                    task.run();
                } finally {
                    RequestContext.set(old);
                }
            });
        }

        @Override
        public <T> Future<T> submit(Callable<T> task, RequestContext rc) {
            return executor.submit(() -> {
                RequestContext old = RequestContext.get();
                RequestContext.set(rc);
                try {
                    return task.call();
                } finally {
                    RequestContext.set(old);
                }
            });
        }
    }
}
