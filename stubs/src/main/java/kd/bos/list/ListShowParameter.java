// Stand-in for the Kingdee Cosmic platform (kd.bos): the parameters of a list form to show (e.g. a basedata selection list).
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean hasRight;
    private boolean lookUp;
    private boolean multiSelect;
    private boolean showApproved;
    private boolean showQuickFilter;
    private boolean showTitle;
    private boolean showUsed;
    private int pageMode;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    @Override
    public String toString() {
        return "ListShowParameter{billFormId=" + billFormId + ", filters=" + listFilterParameter.getQFilters()
                + ", hasRight=" + hasRight + ", lookUp=" + lookUp + ", multiSelect=" + multiSelect
                + ", showApproved=" + showApproved + ", showQuickFilter=" + showQuickFilter + ", showTitle=" + showTitle
                + ", showUsed=" + showUsed + ", pageMode=" + pageMode + "}";
    }
}
