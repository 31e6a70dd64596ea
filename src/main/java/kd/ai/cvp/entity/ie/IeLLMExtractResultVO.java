/*
 * Holds the results of an LLM extraction as two maps keyed by string: one maps each key to a list
 * of Dict values, the other maps each key to a list of maps from a string to a single Dict.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.ie.GeneralIEResult.Dict;

public class IeLLMExtractResultVO implements Serializable {

    private Map<String, List<Dict>> llmInfo;
    /**
     * Each list element is its own map from a string key to one Dict, so the list order carries
     * the order of the entries.
     */
    private Map<String, List<Map<String, Dict>>> llmTableInfo;

    public Map<String, List<Dict>> getLlmInfo() {
        return llmInfo;
    }

    public void setLlmInfo(Map<String, List<Dict>> llmInfo) {
        this.llmInfo = llmInfo;
    }

    public Map<String, List<Map<String, Dict>>> getLlmTableInfo() {
        return llmTableInfo;
    }

    public void setLlmTableInfo(Map<String, List<Map<String, Dict>>> llmTableInfo) {
        this.llmTableInfo = llmTableInfo;
    }

}
