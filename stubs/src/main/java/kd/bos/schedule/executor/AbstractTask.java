// Stand-in for the Kingdee Cosmic platform (kd.bos): base of scheduled tasks; the scheduler calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private volatile boolean stop;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public boolean isStop() {
        return stop;
    }

    public void stop() {
        stop = true;
    }
}
