/*
 * Holds metadata of the server-side contact list (id, version, update time) as JSON-mapped
 * strings; WebContacts fills a caller-supplied instance through copyFrom.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

@JsonType
public class QikContactListMeta {
    @JsonField(name="id")
    public String id = "";
    @JsonField(name="version")
    public String version = "";
    @JsonField(name="updated_at")
    public String updatedAt = "";

    public static QikContactListMeta createEmpty() {
        return new QikContactListMeta();
    }

    public String toString() {
        return String.format("ContactListMeta(id: %s; version: %s; updatedAt: %s)", id, version, updatedAt);
    }

    /**
     * A null source leaves all three fields unchanged.
     */
    public void copyFrom(QikContactListMeta other) {
        if (other == null) return;
        id = other.id;
        version = other.version;
        updatedAt = other.updatedAt;
    }
}
