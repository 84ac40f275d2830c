/*
 * Lazily created shared holder for the contact array and the token that ConditionLayerTwoAdapter
 * adds to avatar URLs.
 */
package com.google.blockly.android.ui.dialogfragment;

import android.util.Log;

public class ContactsHelper {
    private static ContactsHelper sInstance = null;

    public Contact[] mContacts;
    public String mToken;

    public void SetContact(Contact[] contacts) {
        Log.d("123", "SetContact: ");
        mContacts = contacts;
    }

    public static ContactsHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ContactsHelper();
        }
        return sInstance;
    }

    public String getPicURL(String url) {
        // Adds the token as a query parameter: "a.png" gives "a.png?token=T", and "a?x=1" gives
        // "a?x=1&token=T".
        if (url.contains("?")) {
            return url + "&token=" + mToken;
        } else {
            return url + "?token=" + mToken;
        }
    }
}
