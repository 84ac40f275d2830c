/*
 * Maps one UI model class to a Realm model class, a Realm file and a primary-key field, and offers
 * reactive add, delete, modify, query and bulk operations on it. Each public method looks up the
 * mapping for mUiClass in DATA_MAPPING_MAP and forwards to a private generic overload, which hands
 * a Function<Realm, ...> to RealmObservable for the mapped file. Data moves between UI objects and
 * Realm objects only through the reflective copy helpers, which pair each destination setter with
 * a same-named getter on the source. Delete and modify find stored records through
 * performRealmQuery, which reads the primary-key value from the UI model's getter and builds an
 * equality query typed by that getter's return type.
 */
package com.braririo.android.microcoding_air.data.database;

import android.support.annotation.NonNull;
import android.support.v4.util.ArrayMap;

import com.google.blockly.android.ui.dialogfragment.Contact;
import com.braririo.android.microcoding_air.data.model.MCProgram;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.internal.RealmObjectProxy;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Realm implementation for {@link DataService}.
 */
@Deprecated
public class RealmDataService<U> implements DataService<U> {

    private static final String TAG = "RealmDataService";

    private static final String CONTACT_REALM_NAME = "contact.realm";
    private static final String CALL_RECORD_REALM_NAME = "call_record.realm";
    private static final String STORYBOX_REALM_NAME = "story.realm";
    private static final String ACHIEVEMENT_REALM_NAME = "achievement.realm";
    private static final String MAGIC_PROP_REALM_NAME = "magicprop.realm";
    private static final String DECO_REALM_NAME = "deco.realm";
    private static final String FOOD_REALM_NAME = "food.realm";

    /**
     * Registry keyed by UI model class, holding the Realm file name, Realm model class and primary
     * field name for each supported type. The class given to the constructor must be one of these
     * keys, because every public method dereferences the looked-up mapping without a check.
     */
    private final static Map<Class, RealmDataMapping> DATA_MAPPING_MAP;

    static {
        DATA_MAPPING_MAP = new ArrayMap<>();
        DATA_MAPPING_MAP.put(Contact.class, new RealmDataMapping<>(
                CONTACT_REALM_NAME, RealmContact.class, "xiaomiId"));
        DATA_MAPPING_MAP.put(MCProgram.class, new RealmDataMapping<>("microcoding.realm", RealmMCProgram.class, "id"));
    }

    /**
     * Chosen at construction; it selects the mapping and is the type every emitted result is
     * copied back into.
     */
    private final Class<U> mUiClass;

    public RealmDataService(Class<U> uiClass) {
        mUiClass = uiClass;
    }

    @Override
    public Observable<U> add(final U uiModel) {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        return add(mapping.getFileName(), uiModel, mapping.getRealmModelClass());
    }

    private <R extends RealmObject> Observable<U> add(
            @NonNull final String fileName,
            @NonNull final U uiModel,
            @NonNull final Class<R> realmClass) {
        // The UI model is first copied into a fresh unmanaged Realm model instance, and
        // copyToRealm then turns that instance into the stored record handed on downstream.
        return RealmObservable.object(fileName, new Function<Realm, R>() {
            @Override
            public R apply(Realm realm) throws Exception {
                return realm.copyToRealm(copy(realmClass, uiModel));
            }
        }).map(new Function<R, U>() {
            @Override
            public U apply(R realmModel) throws Exception {
                return copy(mUiClass, realmModel);
            }
        });
    }

    /**
     * Delete the model from DB.
     */
    @Override
    public Observable<Boolean> delete(@NonNull final U uiModel) {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        return delete(mapping.getFileName(), uiModel, mapping.getRealmModelClass(), mapping.getPrimaryFieldName());
    }

    private <R extends RealmObject> Observable<Boolean> delete(
            @NonNull final String fileName,
            @NonNull final U uiModel,
            @NonNull final Class<R> realmClass,
            @NonNull final String field) {
        return RealmObservable.generalObject(fileName, new Function<Realm, Boolean>() {
            @Override
            public Boolean apply(Realm realm) throws Exception {
                // Removes every record whose primary field equals the UI model's value; the
                // Boolean emitted is whatever deleteAllFromRealm returns for the matched results.
                return performRealmQuery(realm, realmClass, field, uiModel)
                        .findAll()
                        .deleteAllFromRealm();
            }
        });
    }

    /**
     * Modify the model in DB.
     */
    @Override
    public Observable<U> modify(@NonNull final U oldModel, @NonNull final U newModel) {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        return modify(mapping.getFileName(), oldModel, newModel, mapping.getRealmModelClass(), mapping.getPrimaryFieldName());
    }

    private <R extends RealmObject> Observable<U> modify(
            @NonNull final String fileName,
            @NonNull final U oldModel,
            @NonNull final U newModel,
            @NonNull final Class<R> realmClass,
            @NonNull final String field) {
        return RealmObservable.object(fileName, new Function<Realm, R>() {
            @Override
            public R apply(Realm realm) throws Exception {
                // Search old model
                R realmOldModel = performRealmQuery(realm, realmClass, field, oldModel)
                        .findFirst();

                // The stored record is found by oldModel's primary value, then newModel's getter
                // values are written through its setters; copy detects the Realm proxy and
                // reflects on the model superclass so those setters are found. oldModel's primary
                // value must match a stored record for this step to have a destination.
                return realm.copyToRealm(copy(realmOldModel, newModel));
            }
        }).map(new Function<R, U>() {
            @Override
            public U apply(R realmModel) throws Exception {
                return copy(mUiClass, realmModel);
            }
        });
    }

    @Override
    public Observable<U> query(@NonNull final String value) {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        return query(mapping.getFileName(), mapping.getRealmModelClass(), mapping.getPrimaryFieldName(), value);
    }

    private <R extends RealmObject> Observable<U> query(
            @NonNull final String fileName,
            @NonNull final Class<R> realmClass,
            @NonNull final String field,
            @NonNull final String value) {
        return RealmObservable.object(fileName, new Function<Realm, R>() {
            @Override
            public R apply(Realm realm) throws Exception {
                // Compares the primary field against a String, so this lookup only suits mappings
                // whose primary field is a String column.
                return realm.where(realmClass)
                        .equalTo(field, value)
                        .findFirst();
            }
        }).map(new Function<R, U>() {
            @Override
            public U apply(R realmModel) throws Exception {
                return copy(mUiClass, realmModel);
            }
        });
    }

    @Override
    public Observable<List<U>> queryAll() {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        return queryAll(mapping.getFileName(), mapping.getRealmModelClass());
    }

    private <R extends RealmObject> Observable<List<U>> queryAll(
            @NonNull final String fileName,
            @NonNull final Class<R> realmClass) {
        return RealmObservable.results(fileName, new Function<Realm, RealmResults<R>>() {
            @Override
            public RealmResults<R> apply(Realm realm) throws Exception {
                return realm.where(realmClass).findAll();
            }
        }).map(new Function<RealmResults<R>, List<U>>() {
            @Override
            public List<U> apply(RealmResults<R> results) throws Exception {
                // Results are copied eagerly into detached UI objects, with the list sized to the
                // result count; an empty table gives an empty list.
                List<U> uiModels = new ArrayList<>(results.size());
                for (R realModel : results) {
                    uiModels.add(copy(mUiClass, realModel));
                }
                return uiModels;
            }
        });
    }

    @Override
    public Observable<Object> addAll(@NonNull final Collection<U> uiModels) {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        return addAll(mapping.getFileName(), uiModels, mapping.getRealmModelClass());
    }

    private <R extends RealmObject> Observable<Object> addAll(
            @NonNull final String fileName,
            @NonNull final Collection<U> uiModels,
            @NonNull final Class<R> realmClass) {
        return RealmObservable.generalObject(fileName, new Function<Realm, Object>() {
            @Override
            public Object apply(Realm realm) throws Exception {
                // Every UI model is converted before anything is stored, and the whole list goes
                // to Realm in one copyToRealm call.
                List<R> realmModels = new ArrayList<>();
                for (U uiModel : uiModels) {
                    realmModels.add(copy(realmClass, uiModel));
                }
                realm.copyToRealm(realmModels);
                // The new Object() is only a completion signal, since an RxJava 2 Observable
                // cannot emit null.
                return new Object();
            }
        });
    }

    @Override
    public Observable<Boolean> deleteAll() {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        final String fileName = mapping.getFileName();
        final Class realmClass = mapping.getRealmModelClass();
        return RealmObservable.generalObject(fileName, new Function<Realm, Boolean>() {
            @Override
            public Boolean apply(Realm realm) throws Exception {
                // Like delete but with no condition, so every record of the mapped Realm class in
                // that file is removed.
                return realm.where(realmClass)
                        .findAll()
                        .deleteAllFromRealm();
            }
        });
    }

    @Override
    public Observable<Object> addAllFromJson(InputStream inputStream) {
        RealmDataMapping mapping = DATA_MAPPING_MAP.get(mUiClass);
        final String fileName = mapping.getFileName();
        final Class realmClass = mapping.getRealmModelClass();
        return RealmObservable.generalObject(fileName, new Function<Realm, Object>() {
            @Override
            public Object apply(Realm realm) throws Exception {
                // The JSON is parsed straight into the mapped Realm class, bypassing the UI model
                // and the copy helpers.
                realm.createAllFromJson(realmClass, inputStream);
                return new Object();
            }
        });
    }

    @NonNull
    private static <D, S> D copy(@NonNull Class<D> dClass, @NonNull S source)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // dClass needs a public no-argument constructor; otherwise getConstructor throws
        // NoSuchMethodException.
        return copy(dClass.getConstructor().newInstance(), source);
    }

    @NonNull
    private static <D, S> D copy(@NonNull D destination, @NonNull S source)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Managed objects are instances of a generated proxy subclass whose declared methods are
        // not the model's setters; reflecting on the superclass finds the model's setters, while
        // invoking them on the proxy still dispatches through its overrides.
        Class<?> dClass = destination instanceof RealmObjectProxy
                ? destination.getClass().getSuperclass() : destination.getClass();
        for (Method setter : filterSetters(dClass.getDeclaredMethods())) {
            String setterName = setter.getName();
            // Strips "set" to derive the getter name: setTitle gives "Title", and getTitle is
            // looked up with getMethod, so public inherited getters count too. A setter with no
            // matching getter on the source makes getMethod throw, which aborts the whole copy.
            String getterCandidateName = setterName.substring(3);
            Method getter = source.getClass().getMethod("get" + getterCandidateName);
            // Invoke setter
            setter.invoke(destination, getter.invoke(source));
        }
        return destination;
    }

    @NonNull
    private static List<Method> filterSetters(@NonNull Method[] methods) {
        List<Method> filteredMethods = new ArrayList<>();
        for (Method method : methods) {
            // Matching is by name prefix only, so any declared method whose name starts with "set"
            // is treated as a setter, whatever its parameters.
            if (method.getName().startsWith("set")) {
                filteredMethods.add(method);
            }
        }
        return filteredMethods;
    }

    private static <R extends RealmObject, U> RealmQuery<R> performRealmQuery(
            Realm realm, Class<R> realmClass, String field, U uiModel)
            throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException, UnknownReturnTypeException {
        // Builds the getter name from the primary field, e.g. "id" becomes "getId";
        // getDeclaredMethod finds only a getter declared directly on the UI model's own class.
        String getterName = "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
        Method getter = uiModel.getClass().getDeclaredMethod(getterName);
        String returnTypeSimpleName = getter.getReturnType().getSimpleName();
        RealmQuery<R> rRealmQuery = realm.where(realmClass);
        // The return type's simple name picks the equalTo overload; primitive and boxed names
        // share a branch because invoke returns a boxed value either way, e.g. a long id arrives
        // as a Long.
        switch (returnTypeSimpleName) {
            case "Byte":
            case "byte":
                return rRealmQuery.equalTo(field, (Byte) getter.invoke(uiModel));
            case "Short":
            case "short":
                return rRealmQuery.equalTo(field, (Short) getter.invoke(uiModel));
            case "Integer":
            case "int":
                return rRealmQuery.equalTo(field, (Integer) getter.invoke(uiModel));
            case "Long":
            case "long":
                return rRealmQuery.equalTo(field, (Long) getter.invoke(uiModel));
            case "Float":
            case "float":
                return rRealmQuery.equalTo(field, (Float) getter.invoke(uiModel));
            case "Double":
            case "double":
                return rRealmQuery.equalTo(field, (Double) getter.invoke(uiModel));
            case "Boolean":
            case "boolean":
                return rRealmQuery.equalTo(field, (Boolean) getter.invoke(uiModel));
            case "String":
                return rRealmQuery.equalTo(field, (String) getter.invoke(uiModel));
            case "Date":
                return rRealmQuery.equalTo(field, (Date) getter.invoke(uiModel));
            case "byte[]":
                return rRealmQuery.equalTo(field, (byte[]) getter.invoke(uiModel));
            // Any other return type, such as a nested model class, cannot serve as a key and stops
            // the query with UnknownReturnTypeException.
            default:
                throw new UnknownReturnTypeException("Unknown UI model getter return type: " + returnTypeSimpleName);
        }
    }

    // Just an envelope class for mapping data
    private static class RealmDataMapping<R extends RealmObject> {

        /**
         * Each mapping ties one Realm file to one Realm model class and to the name of the field
         * that identifies its records in delete, modify and query.
         */
        final String mFileName;
        final Class<R> mRealmModelClass;
        String mPrimaryFieldName;

        RealmDataMapping(String realmName, Class<R> realmModelClass, String primaryFieldName) {
            mFileName = realmName;
            mRealmModelClass = realmModelClass;
            mPrimaryFieldName = primaryFieldName;
        }

        String getFileName() {
            return mFileName;
        }

        Class<R> getRealmModelClass() {
            return mRealmModelClass;
        }

        String getPrimaryFieldName() {
            return mPrimaryFieldName;
        }
    }
}
