/*
 * Groups ContentSiteVO elements under one Element; the list starts empty, so the getter returns an
 * empty list rather than null unless null is set.
 */
package kd.ai.cvp.entity.ie;

import java.util.ArrayList;
import java.util.List;

public class VariableSiteVO extends Element {
    private static final long serialVersionUID = -5181227154339668240L;

    private List<ContentSiteVO> elements = new ArrayList<>();

    public List<ContentSiteVO> getElements() {
        return elements;
    }

    public void setElements(List<ContentSiteVO> elements) {
        this.elements = elements;
    }
}
