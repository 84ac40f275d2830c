/*
 * Forwards a numeric type code to the view: 17 starts, 18 finishes and 19 fails the download, and
 * any other value changes nothing.
 */
package com.braririo.android.microcoding_air.microcoding.loggin;

import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.util.Logger;

public class LoginUiNavigator extends MicrocodingContracts.ProgramDownloadView {
    @Override
    public void showDownloadProgress(int type) {
        Logger.verbose("Show login UI");
        if (17 == type) {
            view.startDownload();
        } else if (18 == type) {
            view.onDownloadFinished();
        } else if (19 == type) {
            view.onDownloadFailed();
        }
    }
}
