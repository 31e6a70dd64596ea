// Stand-in for the Kingdee Cosmic platform (kd.bos): listener of control clicks (the event's source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
