/*
 * Stand-in for Realm's io.realm.Realm (the real library's native part does not load here). A store
 * is one JSON file, named by its configuration, in the directory given to init(): the schema
 * version and one array of rows per model class. Only the members the app calls.
 */
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Realm {
    static final Gson GSON = new Gson();
    /** One writer at a time over all stores, as Realm's write lock. */
    private static final ReentrantLock WRITE_LOCK = new ReentrantLock();
    static File defaultDir;

    private final File file;
    /** {"version": n, "tables": {"ClassName": [rows]}} */
    private JsonObject data;
    private final List<RealmObject> managed = new ArrayList<>();

    private Realm(File file) {
        this.file = file;
    }

    public static synchronized void init(Context context) {
        defaultDir = context.getFilesDir();
    }

    /** A new store starts at the configured version; an older one is migrated up to it. */
    public static Realm getInstance(RealmConfiguration configuration) {
        Realm realm = new Realm(configuration.file);
        WRITE_LOCK.lock();
        try {
            if (!realm.file.exists()) {
                realm.data = new JsonObject();
                realm.data.addProperty("version", configuration.schemaVersion);
                realm.data.add("tables", new JsonObject());
                realm.write();
            } else {
                realm.load();
            }
            long version = realm.getVersion();
            // A store whose version is above the configured one opens as it is here, while Realm
            // throws IllegalArgumentException for a schema version lower than the stored one.
            if (version < configuration.schemaVersion) {
                if (configuration.migration == null) {
                    throw new IllegalStateException("Migration is required: " + version + " -> " + configuration.schemaVersion);
                }
                configuration.migration.migrate(new DynamicRealm(realm), version, configuration.schemaVersion);
                realm.data.addProperty("version", configuration.schemaVersion);
                realm.write();
            }
        } finally {
            WRITE_LOCK.unlock();
        }
        return realm;
    }

    public long getVersion() {
        return data.get("version").getAsLong();
    }

    /** Nothing to release: every commit has already been written to the file. */
    public void close() {
    }

    public void beginTransaction() {
        // The ReentrantLock lets the same thread begin a second transaction before committing,
        // where Realm throws IllegalStateException.
        WRITE_LOCK.lock();
        load();
    }

    public void commitTransaction() {
        // Field changes on managed objects reach the store only here, when each object is
        // serialized again; Realm writes through its setters and throws IllegalStateException for
        // a change outside a transaction.
        for (RealmObject object : managed) {
            JsonArray table = table(object.getClass().getSimpleName());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object.row) {
                    object.row = GSON.toJsonTree(object).getAsJsonObject();
                    table.set(i, object.row);
                }
            }
        }
        write();
        WRITE_LOCK.unlock();
    }

    public void cancelTransaction() {
        load();
        WRITE_LOCK.unlock();
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /** An object this Realm already manages comes back as it is. */
    public <E extends RealmModel> E copyToRealm(E object) {
        // The caller's own object becomes managed and no transaction is checked, whereas Realm
        // returns a new managed copy and throws IllegalStateException outside a write transaction.
        if (((RealmObject) object).realm != this) {
            JsonObject row = GSON.toJsonTree(object).getAsJsonObject();
            table(object.getClass().getSimpleName()).add(row);
            manage((RealmObject) object, row);
        }
        return object;
    }

    public <E extends RealmModel> List<E> copyToRealm(Iterable<E> objects) {
        List<E> result = new ArrayList<>();
        for (E object : objects) {
            result.add(copyToRealm(object));
        }
        return result;
    }

    public <E extends RealmModel> void createAllFromJson(Class<E> clazz, InputStream inputStream) throws IOException {
        for (JsonElement element : new JsonParser().parse(new InputStreamReader(inputStream, StandardCharsets.UTF_8)).getAsJsonArray()) {
            copyToRealm(GSON.fromJson(element, clazz));
        }
    }

    JsonArray table(String className) {
        JsonObject tables = data.getAsJsonObject("tables");
        if (!tables.has(className)) {
            tables.add(className, new JsonArray());
        }
        return tables.getAsJsonArray(className);
    }

    <E> E materialize(Class<E> clazz, JsonObject row) {
        E object = GSON.fromJson(row, clazz);
        manage((RealmObject) object, row);
        return object;
    }

    private void manage(RealmObject object, JsonObject row) {
        object.realm = this;
        object.row = row;
        managed.add(object);
    }

    void remove(RealmObject object) {
        JsonArray table = table(object.getClass().getSimpleName());
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object.row) {
                table.remove(i);
                break;
            }
        }
        managed.remove(object);
        object.realm = null;
    }

    private void load() {
        for (RealmObject object : managed) {
            object.realm = null;
        }
        managed.clear();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = new JsonParser().parse(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void write() {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(data, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
