// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows chosen in a list form; what a list returns to its parent.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
