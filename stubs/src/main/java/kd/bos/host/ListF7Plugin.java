// Stand-in for the Kingdee Cosmic platform: the plug-in of the host's selection list bos_listf7. It lists the rows of the
// ListShowParameter's billFormId that pass its filters in field "rows" ("number name (pk)" per line); the user sets
// "selected" to a number or pk and clicks btnok: the list returns a ListSelectedRowCollection to its parent and closes
// (btncancel closes without data).
package kd.bos.host;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListF7Plugin extends AbstractFormPlugin {
    private DynamicObject[] rows = new DynamicObject[0];

    @Override
    public void registerListener(EventObject e) {
        ((Button) getView().getControl("btnok")).addClickListener(this);
        ((Button) getView().getControl("btncancel")).addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter param = getView().getFormShowParameter();
        String billFormId = param instanceof ListShowParameter ? ((ListShowParameter) param).getBillFormId()
                : (String) param.getCustomParam("billFormId");
        List<QFilter> filters = param instanceof ListShowParameter
                ? ((ListShowParameter) param).getListFilterParameter().getQFilters() : null;
        rows = BusinessDataServiceHelper.load(billFormId, "id,number,name",
                filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]));
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : rows) {
            text.append(row.getString("number")).append(' ').append(row.getString("name"))
                    .append(" (").append(row.getPkValue()).append(")\n");
        }
        getModel().setValue("rows", text.toString().trim());
    }

    @Override
    public void click(EventObject evt) {
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            String selected = String.valueOf(getModel().getValue("selected")).trim();
            ListSelectedRowCollection chosen = new ListSelectedRowCollection();
            for (DynamicObject row : rows) {
                if (selected.equals(row.getString("number")) || selected.equals(String.valueOf(row.getPkValue()))) {
                    chosen.add(new ListSelectedRow(row.getPkValue(), row.getString("number"), row.getString("name")));
                }
            }
            if (chosen.isEmpty()) {
                getView().showTipNotification("请选择一行数据。");
                return;
            }
            getView().returnDataToParent(chosen);
        }
        getView().close();
    }
}
