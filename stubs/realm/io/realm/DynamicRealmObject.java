/*
 * Stand-in for Realm's io.realm.DynamicRealmObject: one stored row, read by field name.
 */
package io.realm;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class DynamicRealmObject {
    private final String className;
    private final JsonObject row;

    DynamicRealmObject(String className, JsonObject row) {
        this.className = className;
        this.row = row;
    }

    /** A String, Boolean, Long (whole numbers) or Double, or null when the field is empty. */
    @SuppressWarnings("unchecked")
    public <E> E get(String fieldName) {
        JsonElement element = row.get(fieldName);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = element.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return (E) Boolean.valueOf(value.getAsBoolean());
        }
        if (value.isNumber()) {
            // Whole numbers come back as Long and all other numbers as Double, so a float field
            // gives Double here, where Realm's DynamicRealmObject.get gives Float.
            return (E) (value.getAsString().matches("-?\\d+") ? (Object) value.getAsLong() : (Object) value.getAsDouble());
        }
        return (E) value.getAsString();
    }

    public int getInt(String fieldName) {
        return row.get(fieldName).getAsInt();
    }

    public long getLong(String fieldName) {
        return row.get(fieldName).getAsLong();
    }

    @Override
    public String toString() {
        return className + " = dynamic" + row;
    }
}
