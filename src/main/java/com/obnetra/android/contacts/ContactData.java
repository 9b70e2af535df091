/*
 * Common interface for contact entries that expose a format and a data string; TypeComparator
 * orders entries by their concrete class.
 */
package com.obnetra.android.contacts;

import java.io.Serializable;
import java.util.Comparator;

public interface ContactData {
    
    String format();
    
    String data();
    
    /**
     * Puts Phone entries before Email entries and both before any other kind; two phones, two
     * emails or two QikName entries compare as equal.
     */
    public static class TypeComparator implements Comparator<ContactData>, Serializable {
        private static final long serialVersionUID = 8038063118991931117L;

        public int compare(ContactData lhs, ContactData rhs) {
            if (lhs instanceof Phone) {
                return rhs instanceof Phone ? 0 : -1;                
            } else if (lhs instanceof Email) {
                return rhs instanceof Phone ? 1 : (rhs instanceof Email ? 0 : -1);
            } else if (lhs instanceof QikName) {
                return rhs instanceof QikName ? 0 : 1;                
            } else {
                return 1;
            }
        }
    }

}
