/*
 * Receives program-list row taps: the program name, action code 0 for open, 1 for delete or 2 for
 * rename, and an icon index that is -1 except for open.
 */
package com.braririo.android.microcoding_air.microcoding.myprogram;

import com.braririo.android.microcoding_air.data.model.MCProgram;

public abstract interface MyProgramActionListener {
    void onItemAction(String name, int action, int picIndex, MCProgram program);
}
