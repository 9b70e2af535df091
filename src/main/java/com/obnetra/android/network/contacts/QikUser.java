/*
 * A service user's profile with each field mapped to a JSON key through the annotations. Strings
 * default to "" and m2mCapable to false, so a freshly built instance holds no nulls; copy and
 * getFullName work on these fields.
 */
package com.obnetra.android.network.contacts;

import android.text.TextUtils;

import com.obnetra.android.utilities.json.JsonField;
import com.obnetra.android.utilities.json.JsonType;

import java.io.Serializable;

import junit.framework.Assert;

@JsonType
public class QikUser implements Serializable, Cloneable {
    private static final long serialVersionUID = 572511142398923513L;
    @JsonField(name="id")
    public String id = "";
    @JsonField(name="username")
    public String username = "";
    @JsonField(name="safelink")
    public String safelink = "";
    @JsonField(name="first_name")
    public String firstName = "";
    @JsonField(name="last_name")
    public String lastName = "";
    @JsonField(name="photo_url")
    public String photoUrl = "";
    @JsonField(name="thumbnail_url")
    public String thumbnailUrl = "";
    /**
     * Boxed Boolean, with false as its default.
     */
    @JsonField(name="m2m_capable")
    public Boolean m2mCapable = false;

    public QikUser() {}

    /**
     * id is not set here and keeps its default "".
     */
    public QikUser(String username, String safelink, String firstName, String lastName, String photoUrl, String thumbnailUrl, boolean m2mCapable) {
        this.username = username;
        this.safelink = safelink;
        this.firstName = firstName;
        this.lastName = lastName;
        this.photoUrl = photoUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.m2mCapable = m2mCapable;
    }

    /**
     * The shallow clone gives a copy whose later field changes do not touch the original, because
     * every field holds an immutable String or Boolean.
     */
    public QikUser copy()  {
        try {
            return (QikUser)clone();
        } catch (CloneNotSupportedException e) {
            Assert.assertTrue(false);
            return null;
        }
    }

    public String toString() {
        return "User{" +
                "username='" + username + '\'' +
                ", safelink='" + safelink + '\'' +
                ", firstName='" + firstName + '\'' +
                ", lastName='" + lastName + '\'' +
                ", photoUrl='" + photoUrl + '\'' +
                ", thumbnailUrl='" + thumbnailUrl + '\'' +
                ", m2mCapable=" + m2mCapable +
                '}';
    }

    /**
     * The username is returned only when both name parts are empty. Example: "Ann" and "Lee" give
     * "Ann Lee"; "Ann" and "" give "Ann " with a trailing space.
     */
    public String getFullName() {
        return TextUtils.isEmpty(firstName + lastName) ? username : firstName + " " + lastName;
    }
}
