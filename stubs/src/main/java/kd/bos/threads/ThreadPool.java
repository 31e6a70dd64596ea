// Stand-in for the Kingdee Cosmic platform (kd.bos): a thread pool whose workers run with a request context.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    /** Runs the task with the caller's current request context. */
    void execute(Runnable task);

    void execute(Runnable task, RequestContext rc);

    <T> Future<T> submit(Callable<T> task, RequestContext rc);
}
