/*
 * Serializable carrier for OCR output: a map of recognized areas, a map of tables where each key
 * holds rows of cell values, a list of general table results, and a confidence map.
 */
package kd.ai.cvp.entity.distinguish;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  OCR返回json数据 VO
 */
public class OcrResult implements Serializable {
	/**
	 * OCR算法识别区域结果
	 */
	private Map<String,Object> recognitionArea;
	
	/**
	 * OCR算法表格结果
	 */
	private Map<String,List<List<Object>>> table;
	/**
	 * 未知类型，算法待定
	 */
	private List<Object> ocrGeneralTableResultList = new ArrayList<>(16);
	
	/**
	 * ocr算法置信度
	 */
	private Map<String,Object> confidence;
	
	/**
	 * Leaves every map null; only ocrGeneralTableResultList starts as an empty list, from its
	 * initializer.
	 */
	public OcrResult() {
	}

	/**
	 * Sets areas and tables only; the general table list keeps its empty default and confidence
	 * stays null.
	 */
	public OcrResult(Map<String, Object> recognitionArea, Map<String, List<List<Object>>> table) {
		super();
		this.recognitionArea = recognitionArea;
		this.table = table;
	}

	/**
	 * Leaves table null, so callers of getTable must handle null when this constructor was used.
	 */
	public OcrResult(Map<String, Object> recognitionArea) {
		super();
		this.recognitionArea = recognitionArea;
	}

	public List<Object> getOcrGeneralTableResultList() {
		return ocrGeneralTableResultList;
	}

	public void setOcrGeneralTableResultList(List<Object> ocrGeneralTableResultList) {
		this.ocrGeneralTableResultList = ocrGeneralTableResultList;
	}

	public Map<String, Object> getConfidence() {
		return confidence;
	}

	public void setConfidence(Map<String, Object> confidence) {
		this.confidence = confidence;
	}

	public Map<String, Object> getRecognitionArea() {
		return recognitionArea;
	}

	public void setRecognitionArea(Map<String, Object> recognitionArea) {
		this.recognitionArea = recognitionArea;
	}

	public Map<String, List<List<Object>>> getTable() {
		return table;
	}

	public void setTable(Map<String, List<List<Object>>> table) {
		this.table = table;
	}

}
