/*
 * Callback contract whose one method receives the name of a tapped item.
 */
package com.google.blockly.android.ui.dialogfragment;

/**
 * Receives the name of the item tapped in a list or condition adapter.
 */
public interface OnItemClickListener {

    void onItemClick(String name);
}
