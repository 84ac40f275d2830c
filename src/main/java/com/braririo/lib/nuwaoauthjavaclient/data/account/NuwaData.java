/*
 * Filled by Gson inside NuwaUserProfile; identities is null rather than empty when the answer
 * lacks the key.
 */
package com.braririo.lib.nuwaoauthjavaclient.data.account;

import java.util.List;

/**
 * An account: its user id and the sign-in identities linked to it.
 */
public class NuwaData {
    private String id;
    private List<NuwaIdentify> identities;

    public String getId() {
        return id;
    }

    public List<NuwaIdentify> getIdentities() {
        return identities;
    }
}
