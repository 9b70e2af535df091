/*
 * One contact as exchanged with the contact-list service: a client id plus the matching QikUser,
 * mapped to the "client_id" and "user" JSON keys through the annotations. The class is
 * serializable and cloneable so that contacts can be stored and copied.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.io.Serializable;

import junit.framework.Assert;

@JsonType
public class QikContact implements Serializable, Cloneable {
    private static final long serialVersionUID = 4657984570189060585L;

    @JsonField(name="client_id")
    public String clientId = "";
    @JsonField(name="user")
    public QikUser user = new QikUser();

    public QikContact() {}

    public QikContact(String clientId, String phone) {
        this.clientId = clientId;
    }

    public QikContact(String clientId, String phone, QikUser user) {
        this.clientId = clientId;
        this.user = user;
    }

    public static QikContact createEmpty() {
        return new QikContact();
    }

    /**
     * A contact counts as empty only while clientId is "", as with createEmpty.
     */
    public boolean isEmpty() { return "".equals(clientId); }

    /**
     * clone is shallow, so the copy shares the same QikUser instance as the original; the catch
     * cannot run because the class implements Cloneable.
     */
    public QikContact copy()  {
        try {
            return (QikContact) clone();
        } catch (CloneNotSupportedException e) {
            Assert.assertTrue(false);
            return null;
        }
    }

    public String toString() {
        return "Contact{" +
                "clientId='" + clientId + '\'' +
                ", user=" + user +
                '}';
    }
}
