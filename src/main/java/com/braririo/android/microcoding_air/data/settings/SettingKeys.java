/*
 * Each constant ties a preference name to the reflect Type that SettingsManagerImpl uses to turn
 * the value into JSON and back, plus the value get returns while nothing is stored. The
 * constructor is private, so this set of constants is all the keys there are. Because every key is
 * a single instance, listeners can match keys by identity.
 */
package com.braririo.android.microcoding_air.data.settings;

import com.braririo.android.microcoding_air.data.model.Robot;
import com.braririo.lib.nuwaoauthjavaclient.data.account.NuwaUserProfile;
import com.braririo.lib.nuwaoauthjavaclient.data.oauth.NuwaOAuthAuthorize;
import com.google.blockly.android.ui.dialogfragment.Contact;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * A typed key of the app's settings, with the value a setting has before anything is stored.
 */
public final class SettingKeys<T> {
    /** Network changes; watched by the application to start listening for Wi-Fi links. */
    public static final SettingKeys<String> NETWORK = new SettingKeys<>("network", String.class, null);
    /** The signed-in account's token, as the login stored it and the token refresh renews it. */
    public static final SettingKeys<NuwaOAuthAuthorize> AUTHORIZE = new SettingKeys<>("authorize", NuwaOAuthAuthorize.class, null);
    /**
     * Null by default, like most keys here, so callers must handle an absent value.
     */
    public static final SettingKeys<String> REFRESH_TOKEN = new SettingKeys<>("refresh_token", String.class, null);
    /** The signed-in user. */
    public static final SettingKeys<Contact> CONTACT = new SettingKeys<>("contact", Contact.class, null);
    /** True once the signed-in user has a profile; cleared on logout. */
    public static final SettingKeys<Boolean> LOGGED_IN = new SettingKeys<>("logged_in", Boolean.class, false);
    public static final SettingKeys<NuwaUserProfile> USER_PROFILE = new SettingKeys<>("user_profile", NuwaUserProfile.class, null);
    /**
     * The only string key that defaults to an empty string, so get never returns null for it while
     * nothing is stored.
     */
    public static final SettingKeys<String> USER_NICKNAME = new SettingKeys<>("user_nickname", String.class, "");
    public static final SettingKeys<String> USER_ID = new SettingKeys<>("user_id", String.class, null);
    public static final SettingKeys<String> MIBO_ID = new SettingKeys<>("mibo_id", String.class, null);
    public static final SettingKeys<String> ADMIN_ID = new SettingKeys<>("admin_id", String.class, null);
    public static final SettingKeys<Robot> ROBOT = new SettingKeys<>("robot", Robot.class, null);
    /**
     * The anonymous TypeToken keeps the List<String> element type at run time; a plain List.class
     * would lose it, and Gson could not rebuild the elements as strings.
     */
    public static final SettingKeys<List<String>> FACE_LIST =
            new SettingKeys<>("face_list", new TypeToken<List<String>>() {}.getType(), null);

    /**
     * The preference entry name; it must differ from every other key's, since all keys share one
     * preferences file.
     */
    private final String name;
    /**
     * A Type rather than a Class, so that generic values such as FACE_LIST can be described.
     */
    private final Type type;
    private final T defaultValue;

    private SettingKeys(String name, Type type, T defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    public T getDefaultValue() {
        return defaultValue;
    }
}
