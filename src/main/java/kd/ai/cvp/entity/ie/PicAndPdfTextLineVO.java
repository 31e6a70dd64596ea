/*
 * Holds one recognized text line: its words and the LayoutLocation of that line.
 * DocTotalRecLayoutDataVO keeps a list of these for each layout block.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * 文字行
 */
public class PicAndPdfTextLineVO implements Serializable {

    private String words;
    private LayoutLocation location;

    public String getWords() { return words; }

    public void setWords(String words) { this.words = words; }

    public LayoutLocation getLocation() { return location; }

    public void setLocation(LayoutLocation location) { this.location = location; }
}
