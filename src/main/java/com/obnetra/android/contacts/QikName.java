/*
 * Value type for a Qik user name stored as contact data. The name is lowercased on construction,
 * so equality and hashing do not depend on the input's case.
 */
package com.obnetra.android.contacts;

public class QikName implements ContactData {

    private String qikName;

    public static QikName fromString(String qikName) {
        return new QikName(qikName);
    }

    public QikName(String qikName) {
        // A null name throws NullPointerException here. Example: new QikName("Bob") stores "bob"
        // and equals new QikName("BOB").
        this.qikName = qikName.toLowerCase();
    }

    public String getQikName() {
        return qikName;
    }

    public String format() {
        return "Qik  (" + qikName + ")";
    }

    public String data() {
        return qikName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QikName qikName1 = (QikName) o;

        if (qikName != null ? !qikName.equals(qikName1.qikName) : qikName1.qikName != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return qikName != null ? qikName.hashCode() : 0;
    }

    @Override
    public String toString() {
        return qikName;
    }

    /**
     * Compares ignoring case, so a remote name needs no lowercasing first; a null argument gives
     * false.
     */
    public boolean sameAs(String remoteQikName)
    {
        return qikName.equalsIgnoreCase(remoteQikName);
    }
}
