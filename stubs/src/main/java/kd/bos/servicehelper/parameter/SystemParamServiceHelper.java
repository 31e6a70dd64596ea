// Stand-in for the Kingdee Cosmic platform (kd.bos): app parameters (need the host).
package kd.bos.servicehelper.parameter;

import java.util.Map;

import kd.bos.entity.param.AppParam;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    public static Map<String, Object> loadAppParameterFromCache(AppParam appParam) {
        throw new UnsupportedOperationException("SystemParamServiceHelper.loadAppParameterFromCache");
    }
}
