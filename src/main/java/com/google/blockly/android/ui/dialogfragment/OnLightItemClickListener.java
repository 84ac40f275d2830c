/*
 * Callback contract whose one method receives a tapped swatch's int colour.
 */
package com.google.blockly.android.ui.dialogfragment;

/**
 * Receives the colour of the swatch tapped in LightAdapter.
 */
public interface OnLightItemClickListener {

    void onLightItemClick(int color);
}
