/*
 * Stand-in for Realm's io.realm.RealmQuery: conditions on one class's stored rows, joined by AND
 * unless or() stands between them, with not() and groups; the find methods return managed objects.
 * Only the members the app calls.
 */
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    private interface Test {
        boolean matches(JsonObject row);
    }

    private static final Object OR = "or";
    private static final Object NOT = "not";
    private static final Object BEGIN = "(";
    private static final Object END = ")";

    private final Realm realm;
    private final Class<E> clazz;
    /** Tests and the OR, NOT, BEGIN and END marks, in the order they were given. */
    private final List<Object> terms = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> beginGroup() {
        return add(BEGIN);
    }

    public RealmQuery<E> endGroup() {
        return add(END);
    }

    public RealmQuery<E> not() {
        return add(NOT);
    }

    public RealmQuery<E> or() {
        return add(OR);
    }

    public RealmQuery<E> between(String fieldName, int from, int to) {
        return add(row -> inRange(row.get(fieldName), from, 0, 1) && inRange(row.get(fieldName), to, -1, 0));
    }

    public RealmQuery<E> between(String fieldName, long from, long to) {
        return add(row -> inRange(row.get(fieldName), from, 0, 1) && inRange(row.get(fieldName), to, -1, 0));
    }

    public RealmQuery<E> between(String fieldName, float from, float to) {
        return add(row -> inRange(row.get(fieldName), from, 0, 1) && inRange(row.get(fieldName), to, -1, 0));
    }

    public RealmQuery<E> between(String fieldName, double from, double to) {
        return add(row -> inRange(row.get(fieldName), from, 0, 1) && inRange(row.get(fieldName), to, -1, 0));
    }

    public RealmQuery<E> between(String fieldName, Date from, Date to) {
        return add(row -> inRange(row.get(fieldName), from, 0, 1) && inRange(row.get(fieldName), to, -1, 0));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Byte value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, byte[] value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Short value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Long value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Float value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Double value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, Date value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return add(row -> equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Boolean value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Byte value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, byte[] value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Short value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Integer value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Long value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Float value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Double value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, Date value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return add(row -> !equal(row.get(fieldName), value));
    }

    public RealmQuery<E> greaterThan(String fieldName, int value) {
        return add(row -> inRange(row.get(fieldName), value, 1, 1));
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        return add(row -> inRange(row.get(fieldName), value, 1, 1));
    }

    public RealmQuery<E> greaterThan(String fieldName, float value) {
        return add(row -> inRange(row.get(fieldName), value, 1, 1));
    }

    public RealmQuery<E> greaterThan(String fieldName, double value) {
        return add(row -> inRange(row.get(fieldName), value, 1, 1));
    }

    public RealmQuery<E> greaterThan(String fieldName, Date value) {
        return add(row -> inRange(row.get(fieldName), value, 1, 1));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        return add(row -> inRange(row.get(fieldName), value, 0, 1));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, long value) {
        return add(row -> inRange(row.get(fieldName), value, 0, 1));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, float value) {
        return add(row -> inRange(row.get(fieldName), value, 0, 1));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, double value) {
        return add(row -> inRange(row.get(fieldName), value, 0, 1));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, Date value) {
        return add(row -> inRange(row.get(fieldName), value, 0, 1));
    }

    public RealmQuery<E> lessThan(String fieldName, int value) {
        return add(row -> inRange(row.get(fieldName), value, -1, -1));
    }

    public RealmQuery<E> lessThan(String fieldName, long value) {
        return add(row -> inRange(row.get(fieldName), value, -1, -1));
    }

    public RealmQuery<E> lessThan(String fieldName, float value) {
        return add(row -> inRange(row.get(fieldName), value, -1, -1));
    }

    public RealmQuery<E> lessThan(String fieldName, double value) {
        return add(row -> inRange(row.get(fieldName), value, -1, -1));
    }

    public RealmQuery<E> lessThan(String fieldName, Date value) {
        return add(row -> inRange(row.get(fieldName), value, -1, -1));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, int value) {
        return add(row -> inRange(row.get(fieldName), value, -1, 0));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, long value) {
        return add(row -> inRange(row.get(fieldName), value, -1, 0));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, float value) {
        return add(row -> inRange(row.get(fieldName), value, -1, 0));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, double value) {
        return add(row -> inRange(row.get(fieldName), value, -1, 0));
    }

    public RealmQuery<E> lessThanOrEqualTo(String fieldName, Date value) {
        return add(row -> inRange(row.get(fieldName), value, -1, 0));
    }

    public E findFirst() {
        List<JsonObject> rows = matchingRows();
        return rows.isEmpty() ? null : realm.materialize(clazz, rows.get(0));
    }

    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        for (JsonObject row : matchingRows()) {
            results.add(realm.materialize(clazz, row));
        }
        return results;
    }

    public long count() {
        return matchingRows().size();
    }

    private RealmQuery<E> add(Object term) {
        terms.add(term);
        return this;
    }

    private RealmQuery<E> add(Test test) {
        return add((Object) test);
    }

    private List<JsonObject> matchingRows() {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement row : realm.table(clazz.getSimpleName())) {
            if (anyOf(row.getAsJsonObject(), new int[]{0})) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private boolean anyOf(JsonObject row, int[] pos) {
        boolean result = allOf(row, pos);
        while (pos[0] < terms.size() && terms.get(pos[0]) == OR) {
            pos[0]++;
            result |= allOf(row, pos);
        }
        return result;
    }

    private boolean allOf(JsonObject row, int[] pos) {
        boolean result = true;
        while (pos[0] < terms.size() && terms.get(pos[0]) != OR && terms.get(pos[0]) != END) {
            result &= one(row, pos);
        }
        return result;
    }

    private boolean one(JsonObject row, int[] pos) {
        Object term = terms.get(pos[0]++);
        if (term == NOT) {
            return !one(row, pos);
        }
        if (term == BEGIN) {
            boolean result = anyOf(row, pos);
            pos[0]++; // END
            return result;
        }
        return ((Test) term).matches(row);
    }

    private static boolean equal(JsonElement stored, Object value) {
        // A field the row lacks reads as null here, so equalTo(field, null) matches it and range
        // tests fail, while Realm throws IllegalArgumentException for a field name its class does
        // not have.
        if (stored == null || stored.isJsonNull() || value == null) {
            return (stored == null || stored.isJsonNull()) && value == null;
        }
        if (value instanceof Number) {
            return compare(stored, value) == 0;
        }
        if (value instanceof byte[]) {
            return Arrays.equals(Realm.GSON.fromJson(stored, byte[].class), (byte[]) value);
        }
        return value.equals(Realm.GSON.fromJson(stored, value.getClass()));
    }

    /** Whether the stored value compares to value with a sign from lo to hi. */
    private static boolean inRange(JsonElement stored, Object value, int lo, int hi) {
        if (stored == null || stored.isJsonNull()) {
            return false;
        }
        int sign = Integer.signum(compare(stored, value));
        return sign >= lo && sign <= hi;
    }

    @SuppressWarnings("unchecked")
    private static int compare(JsonElement stored, Object value) {
        if (value instanceof Number) {
            return new BigDecimal(stored.getAsString()).compareTo(new BigDecimal(value.toString()));
        }
        return ((Comparable<Object>) Realm.GSON.fromJson(stored, value.getClass())).compareTo(value);
    }
}
