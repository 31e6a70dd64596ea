/*
 * Holds a list of ParagraphLayouts for the base document and another for the compared document.
 * Nothing here ties the two lists together or requires them to be the same length.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.util.List;

public class QuickDocDiffLayout implements Serializable
{
    private List<ParagraphLayouts> baseLayouts;
    private List<ParagraphLayouts> compareLayouts;

    public List<ParagraphLayouts> getBaseLayouts()
    {
        return this.baseLayouts;
    }

    public void setBaseLayouts(List<ParagraphLayouts> baseLayouts)
    {
        this.baseLayouts = baseLayouts;
    }

    public List<ParagraphLayouts> getCompareLayouts()
    {
        return this.compareLayouts;
    }

    public void setCompareLayouts(List<ParagraphLayouts> compareLayouts)
    {
        this.compareLayouts = compareLayouts;
    }
}
