package com.braririo.android.microcoding_air.microcoding.upload;

import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.util.Logger;

/**
 * First upload step: the user agrees that the program, its title, description and the user's
 * nickname are published on the platform. With the agreement and a signed-in user the detail step
 * follows for the same program.
 */
public class UploadPrivacyPresenter extends MicrocodingContracts.LoginView {
    private final SettingsManager settings;
    private final String defaultName;
    private String itemName;
    private boolean agreed;

    /**
     * itemName is the program's project id in my programs, defaultName its name, the title used
     * when the user gives none.
     */
    public UploadPrivacyPresenter(SettingsManager settings, String itemName, String defaultName) {
        this.settings = settings;
        this.itemName = itemName;
        this.defaultName = defaultName;
    }

    @Override
    public void setItemName(String itemName) {
        this.itemName = itemName;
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
        if (!agreed) {
            showLoginError("not agreed");
        } else if (!settings.get(SettingKeys.LOGGED_IN)) {
            showLoginError("not signed in");
        } else {
            view.login(defaultName, itemName);
        }
    }

    @Override
    public void showLoginError(String method) {
        Logger.warn("Upload of " + itemName + " stopped: " + method);
    }
}
