/*
 * Gives reactive, condition-driven access to Realm storage for UI model classes: where resolves a
 * RealmDataMapping for the class and returns an AccessorImpl bound to it. Read and delete
 * operations let a Condition.Builder decorate a ConditionImpl wrapping the RealmQuery, then run
 * count, findFirst or findAll on the query it exposes. Writes go through
 * ObservableOnSubscribeRealm on the mapping's file name. Between UI and Realm objects, the static
 * copy helpers reflect over setters, choosing "realmSet$" accessors on generated io.realm proxies
 * and "set" methods elsewhere, and pair each with a "get" or "is" getter on the source.
 */
package com.braririo.android.microcoding_air.data.database;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.braririo.lib.util.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Realm implementation for {@link RxDataStore}.
 */

public class RealmDataStore implements RxDataStore {

    private static final String TAG = "RealmDataStore";

    public RealmDataStore() {
    }

    @Override
    public <U> Accessor<U> where(Class<U> uiClass) {
        // The mapping is resolved once here, and every Observable the accessor later builds uses
        // its file name, Realm class and primary field.
        RealmDataMapping<? extends RealmObject> mapping = RealmDataMapping.getMapping(uiClass);
        return new AccessorImpl<>(uiClass, mapping);
    }

    @NonNull
    private static <D, S> D copy(@NonNull Class<D> dClass, @NonNull S source)
            throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException, InstantiationException {
        // dClass needs a public no-argument constructor, or getConstructor throws
        // NoSuchMethodException.
        return copy(dClass.getConstructor().newInstance(), source);
    }

    private static <D, S> D copy(@NonNull D destination, @NonNull S source)
            throws InvocationTargetException, IllegalAccessException {
        Class<?> destClass = destination.getClass();
        Class<?> srcClass = source.getClass();
        // For a plain model this collects its "set…" methods; for a managed proxy it collects the
        // "realmSet$…" accessors the proxy class declares.
        List<Method> destSetters = filterSetters(destClass);
        if (destSetters == null) {
            Logger.warn("Can't copy anything from " + srcClass.getName() + " to " + destClass.getName());
            return null;
        }

        for (Method setter : destSetters) {
            String getterCandidateName = getCapitalizedFieldNameFromSetter(destClass, setter);
            Method getter;
            // Hack to handle is-getters
            boolean isBooleanField = false;
            // A destination field named "is" plus the capitalized name marks a boolean whose
            // source getter starts with "is" rather than "get": for candidate "Active", a field
            // isActive selects isActive() on the source.
            try {
                destClass.getDeclaredField("is" + getterCandidateName);
                isBooleanField = true;
            } catch (NoSuchFieldException e) {
                // Do nothing
            }

            // A missing getter is logged and only that setter is skipped, so a partial copy still
            // succeeds here, unlike copyToRealmProxy, where the exception propagates.
            try {
                getter = isBooleanField
                        ? srcClass.getMethod("is" + getterCandidateName)
                        : srcClass.getMethod("get" + getterCandidateName);
                // Invoke setter
                setter.invoke(destination, getter.invoke(source));
            } catch (NoSuchMethodException e) {
                Logger.warn("Skip not found method", e);
            }
        }
        return destination;
    }

    @NonNull
    private static <D, S> D copyToRealmProxy(@NonNull D destination, @NonNull S source)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Class<?> destClass = destination.getClass();
        Class<?> srcClass = source.getClass();
        List<Method> destSetters = filterSetters(destClass);
        // The mapping is looked up from the source's runtime class, so the source must be a UI
        // model class that RealmDataMapping knows.
        RealmDataMapping<? extends RealmObject> mapping = RealmDataMapping.getMapping(srcClass);
        String primaryFieldName = capitalize(mapping.getPrimaryFieldName());
        for (Method setter : destSetters) {
            String getterCandidateName = getCapitalizedFieldNameFromSetter(destClass, setter);
            // Proxy accessor names keep the field name whole, so a field isActive yields
            // "IsActive"; dropping "Is" gives "Active" for the is-field check below. "Issue" is
            // kept because its third letter is lower case.
            if (getterCandidateName.startsWith("Is") && getterCandidateName.length() > 2
                    && Character.isUpperCase(getterCandidateName.charAt(2))) { // boolean is-field
                getterCandidateName = getterCandidateName.substring(2);
            }
            // Exclude primary field
            if (getterCandidateName.equals(primaryFieldName)) {
                continue;
            }
            Method getter;
            // Hack to handle is-getters
            boolean isBooleanField = false;
            try {
                // Unlike copy, the "is…" field is looked for on the source class, and a missing
                // getter here throws and aborts the whole update.
                source.getClass().getDeclaredField("is" + getterCandidateName);
                isBooleanField = true;
            } catch (NoSuchFieldException e) {
                // Do nothing
            }
            getter = isBooleanField
                    ? srcClass.getMethod("is" + getterCandidateName)
                    : srcClass.getMethod("get" + getterCandidateName);
            // Invoke setter
            setter.invoke(destination, getter.invoke(source));
        }
        return destination;
    }

    @Nullable
    private static List<Method> filterSetters(@NonNull Class<?> realmClass) {
        // Realm's generated proxy classes live in the io.realm package, so the class name alone
        // tells a managed object from a plain model.
        String prefix = realmClass.getName().startsWith("io.realm") ? "realmSet$" : "set";
        return filterSettersByPrefix(prefix, realmClass.getDeclaredMethods());
    }

    @NonNull
    private static List<Method> filterSettersByPrefix(String prefix, @NonNull Method[] methods) {
        List<Method> filteredMethods = new ArrayList<>();
        for (Method method : methods) {
            if (method.getName().startsWith(prefix)) {
                filteredMethods.add(method);
            }
        }
        return filteredMethods;
    }

    private static String getCapitalizedFieldNameFromSetter(Class clazz, @NonNull Method setter) {
        String candidateName = setter.getName();
        // Example: proxy setter "realmSet$title" becomes "title", then "Title"; plain setter
        // "setTitle" becomes "Title". Both give the suffix used for the "get" and "is" lookups.
        String result = clazz.getName().startsWith("io.realm") ? capitalize(candidateName.substring("realmSet$".length())) : candidateName.substring("set".length());
        return result;
    }

    private static <R extends RealmObject, U> RealmQuery<R> performRealmQuery(
            Realm realm, Class<R> realmClass, String field, U uiModel)
            throws NoSuchMethodException, InvocationTargetException,
            IllegalAccessException, UnknownReturnTypeException {
        // The getter name comes from the primary field, e.g. "id" becomes "getId", and must be
        // declared directly on the UI model's class.
        String getterName = "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
        Method getter = uiModel.getClass().getDeclaredMethod(getterName);
        String returnTypeSimpleName = getter.getReturnType().getSimpleName();
        RealmQuery<R> rRealmQuery = realm.where(realmClass);
        // The return type's simple name picks the equalTo overload; primitive and boxed names
        // share a branch because invoke returns boxed values. Any other type throws
        // UnknownReturnTypeException.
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
            default:
                throw new UnknownReturnTypeException("Unknown UI model getter return type: " + returnTypeSimpleName);
        }
    }

    /**
     * Returns null or empty input unchanged, since TextUtils.isEmpty accepts null; otherwise only
     * the first character is upper-cased, e.g. "id" gives "Id" and "x" gives "X".
     */
    private static String capitalize(String str) {
        if (!TextUtils.isEmpty(str)) {
            if (str.length() == 1) {
                return String.valueOf(Character.toUpperCase(str.charAt(0)));
            } else {
                return Character.toUpperCase(str.charAt(0)) + str.substring(1);
            }
        } else {
            return str;
        }
    }

    /**
     * Operations for one UI class. Each method wraps its work in Observable.create, so nothing
     * runs until subscription, and each subscription works against the Realm file and class held
     * in mMapping.
     */
    public static class AccessorImpl<R extends RealmObject, U> implements Accessor<U> {

        private final Class<U> mUiClass;
        private final RealmDataMapping<R> mMapping;

        AccessorImpl(Class<U> uiClass, RealmDataMapping<R> mapping) {
            mUiClass = uiClass;
            mMapping = mapping;
        }

        /**
         * Wraps the query handed to perform so a Condition.Builder can add criteria; the builder's
         * setup must return a ConditionImpl, because callers cast its result back to read the
         * query out.
         */
        private Condition createCondition(RealmQuery<R> realmQuery) {
            return new ConditionImpl<>(realmQuery);
        }

        @Override
        public Observable<Long> count(@NonNull final Condition.Builder builder) {
            return Observable.create(new ObservableOnSubscribeRealmQuery<R, Long>(mMapping, mMapping.getRealmModelClass()) {
                @Override
                public Long perform(RealmQuery<R> realmQuery) throws Exception {
                    // The query is read from the condition that setup returns, not the one passed
                    // in, so the criteria the builder chained on are what gets counted.
                    ConditionImpl decoratedCondition = (ConditionImpl) builder.setup(createCondition(realmQuery));
                    return decoratedCondition.getRealmQuery().count();
                }
            });
        }

        @Override
        public Observable<U> findFirst(@NonNull final Condition.Builder builder) {
            return Observable.create(new ObservableOnSubscribeRealmQuery<R, R>(mMapping, mMapping.getRealmModelClass()) {
                @Override
                public R perform(RealmQuery<R> realmQuery) throws Exception {
                    ConditionImpl decoratedCondition = (ConditionImpl) builder.setup(createCondition(realmQuery));
                    // Only the first match is taken, then mapped into a new mUiClass instance
                    // below.
                    R rModel = (R) decoratedCondition.getRealmQuery().findFirst();
                    return rModel;
                }
            }).map(new Function<R, U>() {
                @Override
                public U apply(R realmModel) throws Exception {
                    return copy(mUiClass, realmModel);
                }
            });
        }

        @Override
        public Observable<List<U>> findAll(@NonNull final Condition.Builder builder) {
            return Observable.create(new ObservableOnSubscribeRealmQuery<R, RealmResults<R>>(mMapping, mMapping.getRealmModelClass()) {
                @Override
                public RealmResults<R> perform(RealmQuery<R> realmQuery) throws Exception {
                    ConditionImpl decoratedCondition = (ConditionImpl) builder.setup(createCondition(realmQuery));
                    return decoratedCondition.getRealmQuery().findAll();
                }
            }).map(new Function<RealmResults<R>, List<U>>() {
                @Override
                public List<U> apply(RealmResults<R> rModels) throws Exception {
                    // Each matched record becomes a detached mUiClass copy; with no match the list
                    // is empty.
                    List<U> uiModels = new ArrayList<>(rModels.size());
                    for (R rModel : rModels) {
                        uiModels.add(copy(mUiClass, rModel));
                    }
                    return uiModels;
                }
            });
        }

        @Override
        public Observable<Boolean> deleteFirst(@NonNull final Condition.Builder builder) {
            return Observable.create(new ObservableOnSubscribeRealmQuery<R, Boolean>(mMapping, mMapping.getRealmModelClass()) {
                @Override
                public Boolean perform(RealmQuery<R> realmQuery) throws Exception {
                    // These debug logs trace each step before the query runs; they do not change
                    // the result.
                    Log.d(TAG, "dev perform");
                    if (builder != null) Log.d(TAG, "dev builder != null");
                    ConditionImpl decoratedCondition = (ConditionImpl) builder.setup(createCondition(realmQuery));
                    if (decoratedCondition != null) Log.d(TAG, "dev decorated != null");
                    if (decoratedCondition.getRealmQuery() != null) Log.d(TAG, "dev getRealmQuery != null");
                    R rModel = (R) decoratedCondition.getRealmQuery().findFirst();
                    // Emits false when nothing matched, and true after deleting only the first
                    // match.
                    if (rModel == null) {
                        return false;
                    }
                    rModel.deleteFromRealm();
                    return true;
                }
            });
        }

        @Override
        public Observable<Boolean> deleteAll(@NonNull final Condition.Builder builder) {
            return Observable.create(new ObservableOnSubscribeRealmQuery<R, Boolean>(mMapping, mMapping.getRealmModelClass()) {
                @Override
                public Boolean perform(RealmQuery<R> realmQuery) throws Exception {
                    ConditionImpl decoratedCondition = (ConditionImpl) builder.setup(createCondition(realmQuery));
                    RealmResults<R> list = decoratedCondition.getRealmQuery().findAll();
                    // Emits true whether or not any record matched the condition.
                    list.deleteAllFromRealm();
                    return true;
                }
            });
        }

        @Override
        public Observable<U> add(final U uiModel) {
            return Observable.create(new ObservableOnSubscribeRealm<R>(mMapping.getFileName()) {
                @Override
                public R get(Realm realm) throws Exception {
                    return realm.copyToRealm(copy(mMapping.getRealmModelClass(), uiModel));
                }
            }).map(new Function<R, U>() {
                @Override
                public U apply(R realmModel) throws Exception {
                    // Copies back into the runtime class of the model passed in rather than
                    // mUiClass, so a subclass instance comes back as that subclass.
                    return (U) copy(uiModel.getClass(), realmModel);
                }
            });
        }

        @Override
        public Observable<List<U>>  addAll(List<U> uiModels) {
            final Class realmClass = mMapping.getRealmModelClass();
            return Observable.create(new ObservableOnSubscribeRealm<List<U>>(mMapping.getFileName()) {
                @Override
                public List<U> get(Realm realm) throws Exception {
                    List<R> realmModels = new ArrayList<>();
                    for (U uiModel : uiModels) {
                        realmModels.add((R) copy(realmClass, uiModel));
                    }
                    realm.copyToRealm(realmModels);
                    // Emits the caller's own list after storing the copies, not the stored
                    // records.
                    return uiModels;
                }
            });
        }

        @Override
        public Observable<U> update(final U uiModel) {
            return Observable.create(new ObservableOnSubscribeRealm<R>(mMapping.getFileName()) {
                @Override
                public R get(Realm realm) throws Exception {
                    // Search old model
                    R realmOldModel = performRealmQuery(realm, mMapping.getRealmModelClass(), mMapping.getPrimaryFieldName(), uiModel)
                            .findFirst();
                    return realm.copyToRealm(copyToRealmProxy(realmOldModel, uiModel));
                }
            }).map(new Function<R, U>() {
                @Override
                public U apply(R realmModel) throws Exception {
                    // The updated record is copied into uiModel's runtime class, so the emitted
                    // object reflects the values as stored.
                    return (U) copy(uiModel.getClass(), realmModel);
                }
            });
        }

        @Override
        public Observable<Object> addAllFromJson(InputStream inputStream) {
            final Class realmClass = mMapping.getRealmModelClass();
            return Observable.create(new ObservableOnSubscribeRealm<Object>(mMapping.getFileName()) {
                @Override
                public Object get(Realm realm) throws Exception {
                    // The JSON is parsed straight into the mapped Realm class, without the UI
                    // model or the copy helpers, and the new Object() only signals completion
                    // because RxJava 2 cannot emit null.
                    realm.createAllFromJson(realmClass, inputStream);
                    return new Object();
                }
            });
        }
    }
}
