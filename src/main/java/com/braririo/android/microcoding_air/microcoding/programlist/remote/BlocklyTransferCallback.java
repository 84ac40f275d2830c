/*
 * Gives the Blockly activity's TransferCallback a package-private name for the upload task's
 * transfer listener.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.remote;

import com.google.blockly.android.AbstractBlocklyActivity;

interface BlocklyTransferCallback extends AbstractBlocklyActivity.TransferCallback {
}
