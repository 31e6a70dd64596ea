/*
 * Fixes AlgoResult's payload type to AlgoData for template recognition responses. The constructor
 * fills every inherited field through its setter and takes errorCode last.
 */
package kd.ai.cvp.entity.distinguish;

import kd.ai.cvp.entity.AlgoResult;

/**
 * 模板识别接口的返回结果
 */
public class OcrAlgoDistingshInfo extends AlgoResult<AlgoData> {

    public OcrAlgoDistingshInfo() {
    }

    public OcrAlgoDistingshInfo(String requestId, String description, AlgoData data, int errorCode) {
        setRequestId(requestId);
        setDescription(description);
        setData(data);
        setErrorCode(errorCode);
    }
}
