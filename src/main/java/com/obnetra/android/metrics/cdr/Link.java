package com.obnetra.android.metrics.cdr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnetra.android.QikApp;
import com.obnetra.android.utilities.PhoneInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CDR is a generic terminology in Telecom Term . The call details Container
 * CDR contains all the callDetails like 1. Endpoint Object 2. Link Object 3.
 * ConverstationID etc
 * 
 * Link will house following link specific information like 1. MNC 2. MCC 3.
 * Link Type (network type name, or "unhandled" if unknown) 4. SubLinkType.
 */

/**
 * Immutable
 */
public class Link {

    private int mnc;
    private int mcc;
    private String linkType;
    private String linkSubType;

    /**
     * Captures the current SIM's MNC and MCC and the active network's type name. When there is no
     * active network, the link type stays "unhandled". linkSubType is left null here.
     */
    public Link() {
        mnc = PhoneInfo.getMnc();
        mcc = PhoneInfo.getMcc();
        linkType = "unhandled";

        ConnectivityManager connManager = (ConnectivityManager) QikApp.context().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        final NetworkInfo nwInfo = connManager.getActiveNetworkInfo();

        if (nwInfo != null) {            
            linkType = nwInfo.getTypeName();
        }

    }

    /**
     * Package-private constructor used to rebuild a Link from stored columns. Note the parameter
     * order is mnc then mcc.
     */
    Link(int mnc, int mcc, String linkType, String linkSubType) {
        this.mnc = mnc;
        this.mcc = mcc;
        this.linkType = linkType;
        this.linkSubType = linkSubType;
    }

    public int getMNC() {
        return mnc;
    }

    public int getMCC() {
        return mcc;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getLinkSubType() {
        return linkSubType;
    }

    /**
     * The link keys are left out when null, while mcc and mnc are always written, including 0.
     */
    public JSONObject toJSONObject() throws JSONException {
        JSONObject root = new JSONObject();

        if (linkType != null)
            root.put("link_type", linkType);
        if (linkSubType != null)
            root.put("link_sub_type", linkSubType);

        root.put("mcc", mcc);
        root.put("mnc", mnc);

        return root;
    }
}
