/*
 * Aspose Words warning callback that writes each warning's description to this class's logger at
 * warn level, after a fixed Chinese prefix.
 */
package kd.ai.cvp.utils;

import com.aspose.words.IWarningCallback;
import com.aspose.words.WarningInfo;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AsposeFontWarningCallback  implements IWarningCallback{
    private Log logger = LogFactory.getLog(AsposeFontWarningCallback.class);
    @Override
    public void warning(WarningInfo warningInfo) {
        logger.warn("aspose 警告：" + warningInfo.getDescription());
    }
}
