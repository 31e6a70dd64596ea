/*
 * Wraps a single InitTdaTieAttData so it can be passed or serialized as one object; the value is
 * null until set.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.ai.cvp.entity.InitTdaTieAttData;

public class TieInitFileInfo implements Serializable {

    private static final long serialVersionUID = 7373894759071701664L;

    private InitTdaTieAttData initAttData;

    public InitTdaTieAttData getInitAttData() {
        return initAttData;
    }

    public void setInitAttData(InitTdaTieAttData initAttData) {
        this.initAttData = initAttData;
    }
}
