/*
 * Callback contract whose one method receives the picked function's name.
 */
package com.google.blockly.android.ui.dialogfragment;

/**
 * Receives the function name picked in CallFunctionAdapter.
 */
public interface OnPickListener {

    void onPick(String functionName);
}
