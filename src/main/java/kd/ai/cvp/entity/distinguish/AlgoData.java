/*
 * Pairs the converted OcrResult with the untyped payload the algorithm returned. The one-argument
 * constructor sets only ocrResult, so originalData stays null until setOriginalData is called.
 */
package kd.ai.cvp.entity.distinguish;

import java.io.Serializable;

/**
 * 识别数据：识别结果及算法原始数据
 */
public class AlgoData implements Serializable {

    private OcrResult ocrResult;
    private Object originalData;

    public AlgoData() {
    }

    public AlgoData(OcrResult ocrResult) {
        this.ocrResult = ocrResult;
    }

    public OcrResult getOcrResult() { return ocrResult; }

    public void setOcrResult(OcrResult ocrResult) { this.ocrResult = ocrResult; }

    public Object getOriginalData() { return originalData; }

    public void setOriginalData(Object originalData) { this.originalData = originalData; }
}
