// Stand-in for the Kingdee Cosmic platform (kd.bos): metadata store. A form's id is its number; its runtime metadata
// lists the attachment panels of its definition in the host's forms (kd.bos.host.Forms), empty for an undefined form.
package kd.bos.metadata.dao;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Forms;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        FormMetadata meta = new FormMetadata();
        JSONObject def = Forms.definition(id);
        JSONObject controls = def == null ? null : def.getJSONObject("controls");
        if (controls != null) {
            controls.forEach((key, kind) -> {
                if ("attachment".equals(kind)) {
                    AttachmentPanelAp ap = new AttachmentPanelAp();
                    ap.setKey(key);
                    ap.setName(new LocaleString(key));
                    meta.getItems().add(ap);
                }
            });
        }
        return meta;
    }
}
