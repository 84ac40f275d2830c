/*
 * Deprecated integer constants naming five categories, numbered 0 to 4.
 */
package com.braririo.android.microcoding_air.data.database;

@Deprecated
public interface DatabaseCategory {
    int Contact = 0;
    int Food = 1;
    int Face = 2;
    int MagicProp = 3;
    int Achievement = 4;
}
