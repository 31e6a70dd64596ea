/*
 * Base response for a recognition run, holding raw data, the algorithm output and a markdown url;
 * OcrCustomTempRecResponse extends it with table results.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

import kd.ai.cvp.entity.distinguish.AlgoData;

public class OcrRecResponseVO implements Serializable {
    private static final long serialVersionUID = -3866605690838920830L;

    /**
     * jsonData：json 数据的base64；
     * ocrData：算法识别数据；
     * url：markdown地址；
     */
    private Object jsonData;
    private AlgoData ocrData;
    private String url;

    public Object getJsonData() {
        return jsonData;
    }

    public void setJsonData(Object jsonData) {
        this.jsonData = jsonData;
    }

    public AlgoData getOcrData() {
        return ocrData;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOcrData(AlgoData ocrData) {
        this.ocrData = ocrData;
    }

}
