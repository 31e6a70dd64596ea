/*
 * Records a change to a clause: a bookmark string, the source and target contents, and a list of
 * ModifyDetail entries describing the individual edits.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class RedClauseAlterVO  implements Serializable {

    private static final long serialVersionUID = -9079979625531373163L;

    private String bookmark;
    /**
     * The list reference is stored as given and may be null; each ModifyDetail holds its own
     * positions and texts, with no check here that they match srcContent or trgContent.
     */
    private List<ModifyDetail> modifyDetail;
    private String srcContent;
    private String trgContent;

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public List<ModifyDetail> getModifyDetail() {
        return modifyDetail;
    }

    public void setModifyDetail(List<ModifyDetail> modifyDetail) {
        this.modifyDetail = modifyDetail;
    }

    public String getSrcContent() {
        return srcContent;
    }

    public void setSrcContent(String srcContent) {
        this.srcContent = srcContent;
    }

    public String getTrgContent() {
        return trgContent;
    }

    public void setTrgContent(String trgContent) {
        this.trgContent = trgContent;
    }
}
