/*
 * Creates, updates and loads the user's profile, keeping the result in the settings store and
 * notifying the view. showContactList tries to create the user. If the service answers with error
 * code 50304, it falls back to updateUser with the same contact. clearSelection looks the profile
 * up from the stored contact. Service calls are subscribed on the I/O scheduler and handled on the
 * main thread, and each success replaces the stored contact with one built from the returned user.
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
import com.braririo.lib.microcodingserviceclient.util.HttpErrorUtils;
import com.braririo.lib.util.Logger;

import java.util.Locale;

import io.reactivex.functions.Consumer;

/**
 * Saves the user profile. Japanese and Korean locales store it locally; other locales go through
 * the service. LOGGED_IN is set once a profile is stored.
 */
public class UserProfilePresenter extends MicrocodingContracts.ContactSelectionView {
    public static final String TAG = UserProfilePresenter.class.getSimpleName();

    /**
     * Both are set once in the constructor and shared by the create, update and load paths.
     */
    private MicroCodingService apiClient;
    private SettingsManager settings;

    public UserProfilePresenter(SettingsManager settings
                                , MicroCodingService apiClient) {
        this.settings = settings;
        this.apiClient = apiClient;
    }

    /**
     * Never returns null. With nothing stored it returns a fresh Contact that is not saved, so two
     * calls then yield two distinct objects.
     */
    @Override
    public Contact getSelectedContact() {
        Contact contact = settings.get(SettingKeys.CONTACT);
        if (contact == null) {
            contact = new Contact();
        }
        return contact;
    }

    @Override
    public void showContactList(final Contact contact) {
        // Calling toString here means a null contact throws before any request is built.
        Log.d(TAG, "addUserApi: contact:" + contact.toString());

        UserRequest data = new UserRequest();
        // Only the create request sets an id, and it is empty. The update and lookup requests set
        // none.
        data.setId("");
        data.setNickName(contact.getNickName());
        data.setGender(contact.getGender());
        data.setBirthday(contact.getBirthday());

        // Japanese and Korean locales keep the profile locally without calling the service
        if (Locale.getDefault().getLanguage() != null && (Locale.getDefault().getLanguage().trim().equals("ja") || Locale.getDefault().getLanguage().trim().equals("ko"))) {
            settings.set(SettingKeys.CONTACT, contact);
            // This path reads no token, so it works even when no AUTHORIZE value is stored.
            settings.set(SettingKeys.LOGGED_IN, true);
            view.onContactListChanged();
        } else {
            // The service path needs a stored AUTHORIZE token, because the setting is dereferenced
            // directly.
            String token = settings.get(SettingKeys.AUTHORIZE).getAccessToken();
            // Scheduling matches the other calls: network work runs on the I/O scheduler and
            // callbacks run on the main thread, where the view may be touched.
            apiClient.createUser(token, data)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                               @Override
                               public void accept(Object o) throws Exception {
                                   // The raw Consumer receives Object, so an item that is not a
                                   // UserResponse throws ClassCastException here.
                                   handleResponse((UserResponse) o);
                               }

                               public void handleResponse(UserResponse userResponse) throws Exception {
                                   Log.d(TAG, "accept: userResponse");
                                   // The stored contact is rebuilt from the server's user, so it
                                   // carries the id that the service assigned rather than the
                                   // empty one that was sent.
                                   settings.set(SettingKeys.CONTACT, toContact(userResponse.getUser()));
                                   settings.set(SettingKeys.LOGGED_IN, true);
                                   view.onContactListChanged();
                               }
                           }
                            , new Consumer() {
                                @Override
                                public void accept(Object o) throws Exception {
                                    handleError((Throwable) o);
                                }

                                public void handleError(Throwable throwable) throws Exception {
                                    Log.d(TAG, "accept: throwable:" + throwable.toString());
                                    // error code 50304: update the user instead of creating it
                                    if (HttpErrorUtils.parse(throwable).getError().getCode().equals("50304")) {
                                        // The retry reuses the contact captured from the outer
                                        // call, so the update sends the same nickname, gender and
                                        // birthday that were submitted for creation.
                                        updateUser(contact);
                                    }
                                }
                            });
        }
    }

    /**
     * Sends the same fields as creation but no id. Success also sets LOGGED_IN, and errors
     * are only logged.
     */
    public void updateUser(final Contact contact) {
        Log.d(TAG, "updateUserApi: ");
        // The token is read before the request is built, so a missing AUTHORIZE value fails before
        // any network work starts.
        String token = settings.get(SettingKeys.AUTHORIZE).getAccessToken();

        UserRequest data = new UserRequest();
        data.setNickName(contact.getNickName());
        data.setGender(contact.getGender());
        data.setBirthday(contact.getBirthday());

        apiClient.updateUser(token, data)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer() {
                           @Override
                           public void accept(Object o) throws Exception {
                               handleResponse((UserResponse) o);
                           }

                           public void handleResponse(UserResponse userResponse) throws Exception {
                               Log.d(TAG, "accept: userResponse:" + userResponse);
                               // As on creation, the stored contact comes from the response, and
                               // LOGGED_IN is set after it, before the view is notified.
                               settings.set(SettingKeys.CONTACT, toContact(userResponse.getUser()));
                               settings.set(SettingKeys.LOGGED_IN, true);
                               view.onContactListChanged();
                           }
                       }
                        , new Consumer() {
                            @Override
                            public void accept(Object o) throws Exception {
                                handleError((Throwable) o);
                            }

                            public void handleError(Throwable throwable) throws Exception {
                                Log.d(TAG, "accept: throwable");
                            }
                        });
    }

    @Override
    public void clearSelection() {
        Log.d(TAG, "updateUserApi: ");
        // getSelectedContact never returns null, so with nothing stored the lookup is built from
        // an empty Contact.
        final Contact contact = getSelectedContact();

        UserRequest data = new UserRequest();
        data.setNickName(contact.getNickName());
        data.setGender(contact.getGender());
        data.setBirthday(contact.getBirthday());

        // Japanese and Korean locales keep the profile locally without calling the service
        if (Locale.getDefault().getLanguage() != null && (Locale.getDefault().getLanguage().trim().equals("ja") || Locale.getDefault().getLanguage().trim().equals("ko"))) {
            // The contact is written back unchanged, and LOGGED_IN is left as it is.
            settings.set(SettingKeys.CONTACT, contact);
            // The locale path reloads the list without notifying a change, unlike creation, which
            // calls onContactListChanged.
            view.loadContactList();
        } else {
            // As with creation, a stored AUTHORIZE token is needed here.
            String token = settings.get(SettingKeys.AUTHORIZE).getAccessToken();

            // getUser gets the same three fields as the other requests, taken from the stored or
            // empty contact.
            apiClient.getUser(token, data)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                           @Override
                           public void accept(Object o) throws Exception {
                               handleResponse((UserResponse) o);
                           }

                           public void handleResponse(UserResponse userResponse) throws Exception {
                               // A response without a user leaves the stored contact unchanged and
                               // requests no reload, so toContact never sees null here.
                               if (userResponse.getUser() != null) {
                                   settings.set(SettingKeys.CONTACT, toContact(userResponse.getUser()));
                                   view.loadContactList();
                               }
                           }
                       }, new Consumer<Throwable>() {
                           @Override
                           public void accept(Throwable throwable) throws Exception {
                               // An account without a profile yet: the form stays as it is.
                               Log.d(TAG, "getUser: throwable:" + throwable);
                           }
                       }
                    );
        }
    }

    /**
     * Uses the same field mapping as UserLogoutPresenter's copy: id, nickname, gender and
     * birthday. A null user would throw at the first getter, so callers pass a non-null user.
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
