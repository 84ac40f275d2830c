/*
 * Reports whether a Gson-read feature name list contains a given name; a missing list means no
 * features.
 */
package com.braririo.android.microcoding_air;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;
import java.util.HashSet;

public final class FeatureConfig {
    @SerializedName("features")
    public String[] features;

    public boolean hasFeature(String feature) {
        // Builds a new set on each call; for example, ["a","b"] with "b" gives true.
        return features == null ? false : new HashSet<>(Arrays.asList(features)).contains(feature);
    }
}
