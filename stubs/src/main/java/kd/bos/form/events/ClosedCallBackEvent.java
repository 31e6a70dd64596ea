// Stand-in for the Kingdee Cosmic platform (kd.bos): raised on the parent's plug-in named in a shown form's CloseCallBack
// when that form closes: the callback's action id and the data the form returned (returnDataToParent), or null.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final transient Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
