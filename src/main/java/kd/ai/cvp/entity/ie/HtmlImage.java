/*
 * Describes one image found in a document: its name, its four-corner position as a LayoutLocation,
 * and the OCR text read inside it as a list of DocTotalTextInfoVO entries.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class HtmlImage implements Serializable {

    private static final long serialVersionUID = 6053372864979844378L;

    //图片名称
    private String imageName;
    //位置信息
    private LayoutLocation location;
    //OCR文字信息
    private List<DocTotalTextInfoVO> textInfo;

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public LayoutLocation getLocation() {
        return location;
    }

    public void setLocation(LayoutLocation location) {
        this.location = location;
    }

    /**
     * Returns the stored list reference, which is null until setTextInfo is called.
     */
    public List<DocTotalTextInfoVO> getTextInfo() {
        return textInfo;
    }

    public void setTextInfo(List<DocTotalTextInfoVO> textInfo) {
        this.textInfo = textInfo;
    }
}
