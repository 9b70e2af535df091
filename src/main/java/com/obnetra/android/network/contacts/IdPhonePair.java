/*
 * Pairs a client-side contact id with one piece of contact data and tags it with a Kind telling
 * whether the data is a phone number, email, username or Facebook user id. Instances come only
 * from the static factories, each of which fixes the Kind; WebContacts reads the kind to pick the
 * JSON key for the data.
 */
package com.obnetra.android.network.contacts;

import com.obnetra.android.utilities.CollectionUtils;

public class IdPhonePair extends CollectionUtils.StringPair {
    private static final long serialVersionUID = -142437168220298588L;

    public enum Kind { PHONE_NUMBER, EMAIL, USERNAME, FB_USER_ID }
    
    private Kind kind;

    private IdPhonePair(String id, String data, Kind kind) {
        super(id, data);
        this.kind = kind;
    }

    /**
     * Labels the second value "phone" whatever its kind.
     */
    public String toString() {
        return "IdPhonePair(kind=" + kind + ", id=" + first() + ", phone=" + second() + ")\n";
    }

    public static IdPhonePair createPhoneNumber(String id, String phone) {
        return new IdPhonePair(id, phone, Kind.PHONE_NUMBER);
    }

    public static IdPhonePair createEmail(String id, String email) {
        return new IdPhonePair(id, email, Kind.EMAIL);
    }

    public static IdPhonePair createFaceBook(String id, String token) {
        return new IdPhonePair(id, token, Kind.FB_USER_ID);
    }

    public static IdPhonePair createUserName(String id, String login) {
        return new IdPhonePair(id, login, Kind.USERNAME);
    }

    public Kind getKind() { return kind; }
}
