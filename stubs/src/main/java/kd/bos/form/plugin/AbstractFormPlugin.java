// Stand-in for the Kingdee Cosmic platform (kd.bos): base of form plug-ins; the host sets the view and raises the events
// (on open: registerListener, afterCreateNewData, afterBindData; then propertyChanged, click, customEvent,
// closedCallBack of a child form, pageRelease on close).
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;

public abstract class AbstractFormPlugin implements ClickListener {
    private IFormView view;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void customEvent(CustomEventArgs e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void pageRelease(EventObject e) {
    }
}
