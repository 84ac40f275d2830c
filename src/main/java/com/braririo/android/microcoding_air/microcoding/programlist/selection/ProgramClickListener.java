/*
 * Receives the row a user tapped or toggled in the program selection list.
 */
package com.braririo.android.microcoding_air.microcoding.programlist.selection;

public interface ProgramClickListener {

  void onProgramClick(ProgramSelectionAdapter.SelectableProgram item);
}
