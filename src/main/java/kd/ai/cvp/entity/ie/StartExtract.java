/*
 * Bundles an extraction request: the file, a PageSelection, and a plan id.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.tda.StartComparisonFile;

public class StartExtract {

    private StartComparisonFile file;
    private PageSelection pageSelection;
    /**
     * Stored as a plain string with no format check.
     */
    private String planId;

    public StartComparisonFile getFile() {
        return file;
    }

    public void setFile(StartComparisonFile file) {
        this.file = file;
    }

    public PageSelection getPageSelection() {
        return pageSelection;
    }

    public void setPageSelection(PageSelection pageSelection) {
        this.pageSelection = pageSelection;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }
}
