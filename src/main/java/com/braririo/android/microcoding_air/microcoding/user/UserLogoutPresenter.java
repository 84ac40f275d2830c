/*
 * Keeps the signed-in user's profile in the settings store, clears the sign-in state and saves
 * profile edits. Reads and clears touch only settings. A save either stores the contact directly
 * or sends it to the user service on a background thread, then stores the returned user on the
 * main thread. On both paths the view is told the contact changed and is then asked to reload it,
 * in that order.
 */
package com.braririo.android.microcoding_air.microcoding.user;

import android.util.Log;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.data.settings.SettingKeys;
import com.braririo.android.microcoding_air.data.settings.SettingsManager;
import com.braririo.android.microcoding_air.microcoding.MicrocodingContracts;
import com.braririo.lib.microcodingserviceclient.MicroCodingService;
import com.braririo.lib.microcodingserviceclient.model.User;
import com.braririo.lib.microcodingserviceclient.model.UserRequest;
import com.braririo.lib.microcodingserviceclient.model.UserResponse;
import com.braririo.lib.util.Logger;

import java.util.Locale;

import io.reactivex.functions.Consumer;

public class UserLogoutPresenter extends MicrocodingContracts.ContactView {
    public static final String TAG = UserLogoutPresenter.class.getSimpleName();

    /**
     * Both collaborators come in once through the constructor and are shared by every method, and
     * settings is where the profile and tokens are kept.
     */
    private MicroCodingService apiClient;
    private SettingsManager settings;

    public UserLogoutPresenter(SettingsManager settings
                                       , MicroCodingService apiClient) {
        this.settings = settings;
        this.apiClient = apiClient;
    }

    @Override
    public Contact getContact() {
        // Returns whatever is stored under the contact key, which is null after clearContact.
        return settings.get(SettingKeys.CONTACT);
    }

    @Override
    public void clearContact() {
        // Signing out resets every profile and token key. The nickname becomes an empty string
        // rather than null, and the logged-in flag becomes false, so readers of those two keys
        // still get a value.
        settings.set(SettingKeys.CONTACT, null);
        settings.set(SettingKeys.AUTHORIZE, null);
        settings.set(SettingKeys.REFRESH_TOKEN, null);
        settings.set(SettingKeys.USER_NICKNAME, "");
        settings.set(SettingKeys.USER_ID, null);
        settings.set(SettingKeys.LOGGED_IN, false);
    }

    @Override
    public void showContact(final Contact contact) {
        // The request carries nickname, gender and birthday but no id.
        UserRequest data = new UserRequest();
        data.setNickName(contact.getNickName());
        data.setGender(contact.getGender());
        data.setBirthday(contact.getBirthday());

        // Japanese and Korean locales keep the profile locally without calling the service
        if (Locale.getDefault().getLanguage() != null && (Locale.getDefault().getLanguage().trim().equals("ja") || Locale.getDefault().getLanguage().trim().equals("ko"))) {
            settings.set(SettingKeys.CONTACT, contact);
            view.onContactChanged();
            view.loadContact();
        } else {
            // Requires a stored AUTHORIZE token, because the setting is dereferenced directly.
            String token = settings.get(SettingKeys.AUTHORIZE).getAccessToken();
            // The call is subscribed on the I/O scheduler and observed on the Android main thread,
            // so the callbacks below may touch the view.
            apiClient.updateUser(token, data)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                               @Override
                               public void accept(Object o) throws Exception {
                                   // A raw Consumer receives Object, so each item is cast, and
                                   // anything other than a UserResponse throws ClassCastException
                                   // here.
                                   handleResponse((UserResponse) o);
                               }

                               public void handleResponse(UserResponse userResponse) throws Exception {
                                   Log.d(TAG, "accept: userResponse:" + userResponse);
                                   // The stored contact is rebuilt from the server's copy of the
                                   // user, not from the submitted contact, so it carries the id
                                   // that the response returns.
                                   settings.set(SettingKeys.CONTACT, toContact(userResponse.getUser()));
                                   view.onContactChanged();
                                   view.loadContact();
                               }
                           }
                            , new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    handleError((Throwable) o);
                                }

                                public void handleError(Throwable throwable) throws Exception {

                                }
                            });
        }
    }

    /**
     * Copies id, nickname, gender and birthday into a new Contact. A null user throws
     * NullPointerException at the first getter.
     */
    private Contact toContact(User userData) {
        Contact contact = new Contact();
        contact.setId(userData.getId());
        contact.setNickName(userData.getNickName());
        contact.setGender(userData.getGender());
        contact.setBirthday(userData.getBirthday());
        Logger.debug("Check created contact: " + contact.toString());
        return contact;
    }
}
