// Stand-in for the Kingdee Cosmic platform (kd.bos): app parameters; on this host every app has the parameters set as
// system properties cvp.param.<key> (e.g. -Dcvp.param.pagedirectmax=20, -Dcvp.param.tdafrequency=5).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        Map<String, Object> params = new HashMap<>();
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("cvp.param."))
                .forEach(k -> params.put(k.substring("cvp.param.".length()), System.getProperty(k)));
        return params;
    }
}
