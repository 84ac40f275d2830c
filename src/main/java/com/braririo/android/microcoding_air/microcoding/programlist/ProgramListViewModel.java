/*
 * Holds the selected program source as LiveData, starting at LOCAL. The fragment writes it through
 * setMode and observes it through getMode.
 */
package com.braririo.android.microcoding_air.microcoding.programlist;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;

import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSourceContracts;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts.ProgramSourceContracts.ProgramSource;

public class ProgramListViewModel extends AndroidViewModel implements ProgramSourceContracts {
    private final MutableLiveData<ProgramSource> currentMode = new MutableLiveData<>();

    public ProgramListViewModel(Application application) {
        super(application);
        // Set here so the first observer receives LOCAL rather than no value.
        currentMode.setValue(ProgramSource.LOCAL);
    }

    /**
     * Exposed as plain LiveData so callers can only change the mode through setMode.
     */
    public LiveData<ProgramSource> getMode() {
        return currentMode;
    }

    /**
     * setValue must be called on the main thread. A null source is stored and dispatched as is.
     */
    public void setMode(final ProgramSource source) {
        currentMode.setValue(source);
    }
}
