/*
 * Registry that ties each app-side data class to the Realm file, Realm model class and primary
 * field name used to store it. It is filled once in a static block and looked up by class.
 */
package com.braririo.android.microcoding_air.data.database;

import android.support.v4.util.ArrayMap;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.data.model.MCProgram;

import io.realm.RealmObject;

import java.util.Map;

/**
 * RealmObject Mapping.
 */
public class RealmDataMapping<R extends RealmObject> {

    /**
     * Keys are matched by exact class, so a subclass of a registered type finds no entry.
     */
    private static final Map<Class, RealmDataMapping> DATA_MAPPING_MAP = new ArrayMap<>();

    static {
        DATA_MAPPING_MAP.put(Contact.class, new RealmDataMapping<>("contact.realm", RealmContact.class, "id"));
        DATA_MAPPING_MAP.put(MCProgram.class, new RealmDataMapping<>("microcoding.realm", RealmMCProgram.class, "id"));
    }

    private final String mFileName;
    private final Class<R> mRealmModelClass;
    private final String mPrimaryFieldName;

    RealmDataMapping(String fileName, Class<R> realmModelClass, String primaryFieldName) {
        mFileName = fileName;
        mRealmModelClass = realmModelClass;
        mPrimaryFieldName = primaryFieldName;
    }

    public String getFileName() {
        return mFileName;
    }

    public Class<R> getRealmModelClass() {
        return mRealmModelClass;
    }

    public String getPrimaryFieldName() {
        return mPrimaryFieldName;
    }

    /**
     * Returns null for any class not registered above, and the raw return type leaves callers to
     * cast.
     */
    public static RealmDataMapping getMapping(Class c) {
        return DATA_MAPPING_MAP.get(c);
    }
}
