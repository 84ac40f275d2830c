/*
 * Callback that receives each packed color entered in a light dialog.
 */
package com.google.blockly.android.ui.dialogfragment;

public interface OnColorValueChangeListener {

    void onColorValueChange(int color);
}
