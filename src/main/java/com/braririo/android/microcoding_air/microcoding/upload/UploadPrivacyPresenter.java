/*
 * First step of an upload, with the view fragment setting and reading its state. The agreement
 * flag is set from the view's checkbox. showLoginForm passes only when the user has agreed and the
 * LOGGED_IN setting is true; it then hands the topic and program name on through the view's login.
 * A refusal is only logged.
 */
package com.braririo.android.microcoding_air.microcoding.upload;

import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.util.Logger;

/**
 * First upload step: the user agrees that the program, its title, description and the user's
 * nickname are published on the platform. With the agreement and a signed-in user the detail step
 * follows for the same program and topic.
 */
public class UploadPrivacyPresenter extends MicrocodingContracts.LoginView {
    private final SettingsManager settings;
    private final String subjectId;
    private String itemName;
    /**
     * False until the view reports a check. It is reset whenever the program changes.
     */
    private boolean agreed;

    /**
     * itemName is the program's name in my programs, subjectId the platform topic it goes under
     * (none when null).
     */
    public UploadPrivacyPresenter(SettingsManager settings, String itemName, String subjectId) {
        this.settings = settings;
        this.itemName = itemName;
        this.subjectId = subjectId;
    }

    @Override
    public void setItemName(String itemName) {
        this.itemName = itemName;
        // A new program needs a new agreement, so an agreement given for one program is not
        // carried over to another.
        agreed = false;
    }

    @Override
    public void setLoginProgress(boolean agreed) {
        this.agreed = agreed;
    }

    /**
     * Next: goes on to the detail step once the user agreed.
     */
    @Override
    public void showLoginForm() {
        // The agreement is checked before the sign-in. Only the first failing reason is logged,
        // and the view is not told of either.
        if (!agreed) {
            showLoginError("not agreed");
        } else if (!settings.get(SettingKeys.LOGGED_IN)) {
            showLoginError("not signed in");
        } else {
            view.login(subjectId, itemName);
        }
    }

    @Override
    public void showLoginError(String method) {
        // The parameter carries the reason text, not a method.
        Logger.warn("Upload of " + itemName + " stopped: " + method);
    }
}
