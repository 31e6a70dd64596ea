/*
 * Pairs the base file and the compare file that a comparison starts with. The no-argument
 * constructor leaves both null, to be filled by setters or a serializer. The two-argument
 * constructor sets both at once without checks.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

public class StartComparison implements Serializable {
    private StartComparisonFile baseFile;
    private StartComparisonFile compareFile;

    public  StartComparison() {

    }

    public StartComparison(StartComparisonFile baseFile, StartComparisonFile compareFile) {
        this.baseFile = baseFile;
        this.compareFile = compareFile;
    }

    public StartComparisonFile getBaseFile() {
        return baseFile;
    }

    public void setBaseFile(StartComparisonFile baseFile) {
        this.baseFile = baseFile;
    }

    public StartComparisonFile getCompareFile() {
        return compareFile;
    }

    public void setCompareFile(StartComparisonFile compareFile) {
        this.compareFile = compareFile;
    }
}
