// Stand-in for the Kingdee Cosmic platform (kd.bos): design-time description of an attachment panel.
package kd.bos.metadata.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanel> {
}
