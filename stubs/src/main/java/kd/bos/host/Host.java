// Stand-in for the Kingdee Cosmic platform: the host's start, once per JVM, for the launcher and the tests: it starts the
// algorithm service stand-in (algostub.AlgoServer on 127.0.0.1, port cvp.host.algoport, 0 = any free port) and points
// the app's setting cvp.ocr.service.host at it. The database opens on first use (cvp.host.dburl, in memory by default).
package kd.bos.host;

import java.io.IOException;

import algostub.AlgoServer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Host {
    private static final Log LOG = LogFactory.getLog(Host.class);
    private static AlgoServer algo;

    private Host() {
    }

    public static synchronized void start() {
        if (algo != null) {
            return;
        }
        try {
            algo = AlgoServer.start(HostSettings.algoPort());
        } catch (IOException e) {
            throw new IllegalStateException("算法服务替身启动失败：" + e.getMessage(), e);
        }
        System.setProperty("cvp.ocr.service.host", "http://127.0.0.1:" + algo.port());
        LOG.info("宿主已启动，算法服务替身：http://127.0.0.1:{}，数据目录：{}", algo.port(), HostSettings.dataDir().getAbsolutePath());
    }
}
