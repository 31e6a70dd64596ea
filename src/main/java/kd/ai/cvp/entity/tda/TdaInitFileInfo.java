/*
 * Holds the attachment data of the base file and of the compare file, the same pair that
 * InitCustomVO carries. Both stay null until their setters run.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.ai.cvp.entity.InitTdaTieAttData;

public class TdaInitFileInfo implements Serializable {


    /**
     * Kept fixed so serialized instances stay compatible across compatible field changes.
     */
    private static final long serialVersionUID = 1810049202944987970L;


    private InitTdaTieAttData baseAttData;
    private InitTdaTieAttData compareAttData;

    public InitTdaTieAttData getBaseAttData() {
        return baseAttData;
    }

    public void setBaseAttData(InitTdaTieAttData baseAttData) {
        this.baseAttData = baseAttData;
    }

    public InitTdaTieAttData getCompareAttData() {
        return compareAttData;
    }

    public void setCompareAttData(InitTdaTieAttData compareAttData) {
        this.compareAttData = compareAttData;
    }
}
