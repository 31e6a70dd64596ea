/*
 * Describes the layout of one paragraph: its text pieces, a length, and lists of positions for
 * tables, underlines and brackets.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.util.List;

public class ParagraphLayouts implements Serializable
{
    private List<String> texts;
    /**
     * Stored as given; it is not computed from texts.
     */
    private int length;
    /**
     * One inner list of integers per position entry. The snake_case name carries into the getter
     * and setter names, so bean-style mapping sees table_position as the property name.
     */
    private List<List<Integer>> table_position;
    private List<List<Integer>> underline_position;
    private List<List<Integer>> bracket_position;

    public List<String> getTexts()
    {
        return this.texts;
    }

    public void setTexts(List<String> texts)
    {
        this.texts = texts;
    }

    public int getLength()
    {
        return this.length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public List<List<Integer>> getTable_position()
    {
        return this.table_position;
    }

    public void setTable_position(List<List<Integer>> table_position)
    {
        this.table_position = table_position;
    }

    public List<List<Integer>> getUnderline_position()
    {
        return this.underline_position;
    }

    public void setUnderline_position(List<List<Integer>> underline_position)
    {
        this.underline_position = underline_position;
    }

    public List<List<Integer>> getBracket_position()
    {
        return this.bracket_position;
    }

    public void setBracket_position(List<List<Integer>> bracket_position)
    {
        this.bracket_position = bracket_position;
    }
}
