/*
 * Bean shape for the template annotation JSON: distinguishPos wraps a list of Table definitions,
 * and either level may be null when the JSON lacks it, which OcrTemplateFiledsServiceImpl checks
 * before use.
 */
package kd.ai.cvp.entity.template;

import java.io.Serializable;
import java.util.List;

/**
 * 模板标注信息（cvp_template.temptageinfo）
 */
public class TemplateDistInfo implements Serializable {

    private DistinguishPos distinguishPos;

    public DistinguishPos getDistinguishPos() { return distinguishPos; }

    public void setDistinguishPos(DistinguishPos distinguishPos) { this.distinguishPos = distinguishPos; }

    public static class DistinguishPos implements Serializable {

        private List<Table> table;

        public List<Table> getTable() { return table; }

        public void setTable(List<Table> table) { this.table = table; }
    }
}
