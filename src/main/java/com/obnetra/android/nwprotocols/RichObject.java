/*
 * Reads an ESD element's children as alternating pairs, a StringElement key at each even index
 * followed by its value, and looks values up by key or logs every pair.
 */
package com.obnetra.android.nwprotocols;

import com.obnetra.android.utilities.QLog;

import java.util.List;

public class RichObject {
    private EsdElement m_esdElement;
    
    private static String TAG = "RICH";

    public RichObject(EsdElement esdElement) {
        m_esdElement = esdElement;
    }

    public Long getLongValue(String key) {
        List<Element> elements = m_esdElement.getElements();
        for (int i = 0; i < elements.size(); i += 2) {
            Element el = elements.get(i);
            // The first key match whose value has the wanted type wins. A match with another value
            // type, or with no following element, keeps the scan going, and null comes back if
            // nothing fits; a null key throws NullPointerException. For ['a', 5L, 'b', 'x'],
            // getLongValue("b") returns null.
            if (el instanceof StringElement && key.equals(((StringElement)el).getValue()) && i + 1 < elements.size()) {
                el = elements.get(i + 1);
                if (el instanceof LongElement) {
                    return ((LongElement)el).getValue();
                }
            }
        }
        return null;
    }

    public String getStringValue(String key) {
        List<Element> elements = m_esdElement.getElements();
        for (int i = 0; i < elements.size(); i += 2) {
            Element el = elements.get(i);
            if (el instanceof StringElement && key.equals(((StringElement)el).getValue()) && i + 1 < elements.size()) {
                el = elements.get(i + 1);
                if (el instanceof StringElement) {
                    return ((StringElement)el).getValue();
                }
            }
        }
        return null;
    }

    public void log() {

        List<Element> elements = m_esdElement.getElements();
        // An odd element count leaves the last element unpaired, and it is logged on its own.
        for (int i = 0; i < elements.size(); i += 2) {
            Element el0 = elements.get(i);
            Element el1 = null;
            
            if(i+1 < elements.size()){
                el1 = elements.get(i + 1);
                
                QLog.i(TAG, "{" + el0.str() + ":" + el1.str() + "}");
            }else{
                QLog.i(TAG, "{" + el0.str() + "}");
            }
        }
    }
}
