/*
 * Checks the migration that runs at app start. Setup replaces the store with a schema-0 Realm
 * holding three program rows and fills the legacy folders. The test then reruns onCreate and
 * checks that each row with a script becomes a folder under projects holding script.xml, its
 * media, screenshot.jpg and metadata.json. A row without a script is dropped, and the legacy
 * folders are removed.
 */
package com.braririo.android.microcoding_air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.LiveData;

import com.braririo.android.microcoding_air.data.database.RealmMCProgram;
import com.braririo.android.microcoding_air.data.model.MCProgram;
import com.braririo.android.microcoding_air.microcoding.ProgramListRepository;
import com.braririo.android.microcoding_air.utils.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.Realm;
import io.realm.RealmConfiguration;

@RunWith(RobolectricTestRunner.class)
public class KGApplicationTest {
    /**
     * One day in milliseconds; row dates are whole days counted from epoch.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private KGApplication app;
    private File files;
    private final TestHost host = new TestHost();

    /** Robolectric has already started the app on an empty store: put a schema-0 store in its place. */
    @Before
    public void seedSchema0Store() throws Exception {
        // Clears the repository singleton so it is rebuilt against the seeded store instead of the
        // one from the first startup.
        TestHost.clearStatic(ProgramListRepository.class, "instance");
        app = (KGApplication) RuntimeEnvironment.getApplication();
        host.bindService(app);
        files = app.getFilesDir();
        // assertTrue fails setup when startup did not create this file. The store is rebuilt at
        // schema version 0 below.
        assertTrue(new File(files, "microcoding.realm").delete());
        Realm realm = Realm.getInstance(new RealmConfiguration.Builder().name("microcoding.realm").schemaVersion(0).build());
        realm.beginTransaction();
        realm.copyToRealm(row("old", "Old", 3, 1000 * DAY, "Ann"));
        realm.copyToRealm(row("new", "New", 5, 1030 * DAY, "Bob"));
        // This row has no script file, so migration must skip it.
        realm.copyToRealm(row("lost", "Lost", 1, 1040 * DAY, "Cy"));
        realm.commitTransaction();
        write(new File(files, "mc_file_folder/old"), "<xml>old</xml>");
        write(new File(files, "mc_file_folder/new"), "<xml>new</xml>");
        // Media and screenshot exist only for "old", to check that they move into its project
        // folder.
        write(new File(files, "mc_file_src_folder/old/clip.wav"), "wav");
        write(new File(files, "mc_screenshot_file_folder/old"), "jpg");
        write(new File(files, "mc_camera_picture_folder/p.jpg"), "jpg");
    }

    @After
    public void stopHost() throws Exception {
        // stopWhenStarted is used because bindService never starts the host here.
        host.stopWhenStarted();
    }

    @Test
    public void startMigratesLegacyProgramsIntoTheLocalList() throws Exception {
        // Called again, after the seeding, so the startup migration runs on the schema-0 store.
        app.onCreate();
        LiveData<List<MCProgram>> list = ProgramListRepository.getInstance(app).getProgramList(true);
        // Waits up to 5 s for the list to load.
        TestHost.idleUntil(() -> list.getValue() != null, 5000);
        List<String> titles = new ArrayList<>();
        for (MCProgram p : list.getValue()) titles.add(p.getName());
        // "New" (day 1030) comes before "Old" (day 1000), and "Lost" is absent.
        assertEquals(Arrays.asList("New", "Old"), titles);
        assertEquals("<xml>old</xml>", read(new File(files, "projects/old/script.xml")));
        // Media move into the project, the metadata keeps the row's fields, a row without a script is skipped.
        File project = new File(files, "projects/old");
        assertEquals("wav", read(new File(project, "clip.wav")));
        assertEquals("jpg", read(new File(project, "screenshot.jpg")));
        JSONObject meta = FileUtils.readJsonFile(new File(project, "metadata.json"));
        assertEquals("Old", meta.getString("title"));
        assertEquals(3, meta.getInt("icon_id"));
        assertEquals(1000 * DAY, meta.getLong("mdy_date"));
        assertEquals("Ann", meta.getString("author"));
        assertEquals("old", meta.getString("project_id"));
        // file_uri holds the absolute path of the migrated script.
        assertEquals(new File(project, "script.xml").getAbsolutePath(), meta.getString("file_uri"));
        assertFalse(new File(files, "projects/lost").exists());
        // Every legacy folder must be gone after migration, not just emptied.
        for (String legacy : new String[]{"mc_file_folder", "mc_file_src_folder", "mc_screenshot_file_folder", "mc_camera_picture_folder"}) {
            assertFalse(legacy, new File(files, legacy).exists());
        }
    }

    /**
     * Builds a detached row; the caller copies it into the store inside its transaction.
     */
    private static RealmMCProgram row(String id, String name, int icon, long date, String author) {
        RealmMCProgram p = new RealmMCProgram();
        p.setId(id);
        p.setName(name);
        p.setIconIndex(icon);
        p.setCreateDate(date);
        p.setAuthorName(author);
        return p;
    }

    private static void write(File file, String text) {
        // Creates the parent folders, e.g. mc_file_src_folder/old, before writing.
        file.getParentFile().mkdirs();
        FileUtils.writeTextFile(text, file);
    }

    private static String read(File file) throws Exception {
        // Reads the whole file as UTF-8 for exact comparison.
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
