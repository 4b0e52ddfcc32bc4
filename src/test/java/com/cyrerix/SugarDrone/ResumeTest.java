/*
 * Tests for resumes: listing them from the drawer, viewing and replacing one, and adding from a
 * device file or a Dropbox pick. They also cover the sync that fills the local resume and
 * cover-letter tables, and the messages for rejected uploads. Helpers reach each screen from the
 * home screen, open the add screen through the list fragment's menu, and reach the fragment's
 * private file chooser by reflection. Files are written to external storage for the chooser to
 * list. Results are checked on ApiServer's static maps under its monitor and in the local table
 * through ListedResumeLoader.
 */
package com.cyrerix.SugarDrone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.ApiServer;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.cyrerix.SugarDrone.Activities.AddResume;
import com.cyrerix.SugarDrone.Activities.JobResults;
import com.cyrerix.SugarDrone.Activities.ResumeList;
import com.cyrerix.SugarDrone.Activities.ResumeView;
import com.cyrerix.SugarDrone.Components.FileChooser;
import com.cyrerix.SugarDrone.Loaders.ListedCoverLetterLoader;
import com.cyrerix.SugarDrone.Loaders.ListedResumeLoader;
import com.cyrerix.SugarDrone.Models.ListedCoverLetterModel;
import com.cyrerix.SugarDrone.Models.ListedResumeModel;
import com.cyrerix.SugarDrone.Models.UserModel;
import com.cyrerix.SugarDrone.Utils.AppPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ResumeTest extends JobTestBase {

    /**
     * Set by signInAda and read by serverResume for the owner id. A test must therefore sign in
     * before adding server resumes.
     */
    private UserModel user;

    // ---- helpers

    private UserModel signInAda() {
        // Keeps the signed-in user so later helpers and assertions can use its external id.
        user = signIn("ada@example.com", "Secret123");
        return user;
    }

    /**
     * Server resumes are stored as Private under the current user, written while holding the
     * server's monitor.
     */
    private void serverResume(String id, String title, String text) {
        synchronized (ApiServer.class) {
            ApiServer.Resume r = new ApiServer.Resume();
            r.id = id;
            r.user = user.getExternalId();
            r.title = title;
            r.text = text;
            r.visibility = "Private";
            ApiServer.RESUMES.put(id, r);
        }
    }


    /**
     * Takes started activities off the queue until one targets cls, discarding any others on the
     * way. Returns null once the queue is empty.
     */
    private static Intent nextStarted(Class<?> cls) {
        Intent i;
        while ((i = nextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        return null;
    }

    /** Drawer "Resumes" from the app's start screen. */
    private ResumeList openResumes() {
        return start(ResumeList.class, resumesIntent());
    }

    /** The intent the drawer's "Resumes" row starts from the app's start screen. */
    private static Intent resumesIntent() {
        // Draining the activities that home() started means nextStarted sees only what the drawer
        // click at position 5 starts.
        JobResults home = home();
        while (nextStartedActivity() != null) { }
        ListView drawer = (ListView) home.findViewById(R.id.listview_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(5, null, drawer), 5, drawer.getAdapter().getItemId(5));
        return nextStarted(ResumeList.class);
    }

    /**
     * Both the list and the add screen keep their working fragment in the left pane container.
     */
    private static Fragment mainFragment(android.support.v4.app.FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.left_pane_fragment_container);
    }

    /** The list's add menu item, tapped as the action bar hands it to the fragment. */
    private AddResume tapAddResume(ResumeList list) {
        // The fragment builds the menu with the activity's inflater, as the action bar would. The
        // add item must be visible before it is selected, and the resulting AddResume intent is
        // started.
        MenuBuilder menu = new MenuBuilder(list);
        SherlockListFragment f = (SherlockListFragment) mainFragment(list);
        f.onCreateOptionsMenu(menu, list.getSupportMenuInflater());
        com.actionbarsherlock.view.MenuItem add = menu.findItem(R.id.rl_button_add);
        assertTrue(add.isVisible());
        f.onOptionsItemSelected(add);
        return start(AddResume.class, nextStarted(AddResume.class));
    }

    /**
     * Fills the file with letters cycling from a to z, so size 28 gives "abc…zab". Size 0 gives an
     * empty file.
     */
    private static File deviceFile(String name, int size) throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        File f = new File(dir, name);
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) b[i] = (byte) ('a' + i % 26);
        Files.write(f.toPath(), b);
        return f;
    }

    /**
     * Browse, tap the file, Select. On a device the chooser's root /sdcard/ is the external storage
     * folder; on this host it is pointed at the host's external storage folder before Browse.
     */
    private static void chooseFile(AddResume add, File file) throws Exception {
        // The chooser is read from the fragment's private field and rooted at the file's folder
        // before Browse. The latest dialog must be that chooser. populateItems creates row views
        // so the file's position can be clicked. The file is matched by File equality, and the
        // screen's filename label must show its name after Select.
        java.lang.reflect.Field f = com.cyrerix.SugarDrone.Fragments.AddResumeFragment.class.getDeclaredField("fileChooser");
        f.setAccessible(true);
        FileChooser chooser = (FileChooser) f.get(mainFragment(add));
        chooser.setBaseFile(file.getParentFile());
        add.findViewById(R.id.add_resume_browse).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertSame(chooser, d);
        ListView files = (ListView) d.findViewById(R.id.fc_files);
        shadowOf(files).populateItems();
        int pos = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++)
            if (file.equals(files.getAdapter().getItem(i))) pos = i;
        assertTrue("file listed", pos >= 0);
        files.performItemClick(files.getChildAt(pos), pos, pos);
        d.findViewById(R.id.fc_select).performClick();
        assertEquals(file.getName(), ((TextView) add.findViewById(R.id.add_resume_filename)).getText().toString());
    }

    private static void upload(AddResume add, String title) {
        ((EditText) add.findViewById(R.id.add_resume_title)).setText(title);
        add.findViewById(R.id.add_resume_upload).performClick();
    }

    private static List<String> localTitles() {
        // Lists titles from the local resume table, not from the list view.
        List<String> t = new ArrayList<>();
        for (ListedResumeModel m : ListedResumeLoader.select(RuntimeEnvironment.getApplication())) t.add(m.getTitle());
        return t;
    }

    // ---- jobs

    @Test
    public void drawerListsResumesAndTapShowsResume() {
        // The adapter's order is not assumed: pos is 0 when the first child shows "Analyst CV",
        // otherwise 1.
        signInAda();
        serverResume("XR-1", "Engineer CV", "Built engines.");
        serverResume("XR-2", "Analyst CV", "Analysed numbers.");
        ResumeList list = openResumes();
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 2);
        shadowOf(lv).populateItems();
        assertNotNull(findText(lv, "Engineer CV"));
        assertNotNull(findText(lv, "Analyst CV"));
        int pos = findText(lv.getChildAt(0), "Analyst CV") != null ? 0 : 1;
        lv.performItemClick(lv.getChildAt(pos), pos, lv.getAdapter().getItemId(pos));
        ResumeView view = start(ResumeView.class, nextStarted(ResumeView.class));
        assertEquals("Analyst CV", ((TextView) view.findViewById(R.id.resume_view_title)).getText().toString());
        assertEquals("Analysed numbers.", ((TextView) view.findViewById(R.id.resume_view_text)).getText().toString());
    }

    @Test
    public void replaceFromResumeViewUploadsTheNewFileUnderTheSameResume() throws Exception {
        signInAda();
        serverResume("XR-1", "Engineer CV", "Built engines.");
        ResumeList list = openResumes();
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1);
        shadowOf(lv).populateItems();
        lv.performItemClick(lv.getChildAt(0), 0, lv.getAdapter().getItemId(0));
        ResumeView view = start(ResumeView.class, nextStarted(ResumeView.class));
        assertTrue(shadowOf(view).clickMenuItem(R.id.rv_button_replace));
        AddResume add = start(AddResume.class, nextStarted(AddResume.class));
        assertFalse(add.findViewById(R.id.add_resume_title).isEnabled());
        chooseFile(add, deviceFile("new cv.txt", 200));
        add.findViewById(R.id.add_resume_upload).performClick();
        waitFor(add::isFinishing);
        synchronized (ApiServer.class) {
            assertEquals(1, ApiServer.RESUMES.size());
            ApiServer.Resume r = ApiServer.RESUMES.get("XR-1");
            assertEquals("Engineer CV", r.title);
            assertEquals("new cv.txt", r.fileName);
            assertEquals(200, r.file.length);
        }
        assertEquals(List.of("Engineer CV"), localTitles());
        waitFor(() -> lv.getAdapter().getCount() == 1);
    }

    @Test
    public void addResumeFromDeviceUploadsAndLists() throws Exception {
        signInAda();
        ResumeList list = openResumes();
        AddResume add = tapAddResume(list);
        File cv = deviceFile("my cv.txt", 300);
        chooseFile(add, cv);
        upload(add, "Device CV");
        waitFor(add::isFinishing);
        assertEquals("Your resume was uploaded.", ShadowToast.getTextOfLatestToast());
        synchronized (ApiServer.class) {
            ApiServer.Resume r = ApiServer.RESUMES.values().iterator().next();
            assertEquals("Device CV", r.title);
            assertEquals("my cv.txt", r.fileName);
            assertEquals(300, r.file.length);
            assertEquals(user.getExternalId(), r.user);
        }
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> lv.getAdapter().getCount() == 1);
        shadowOf(lv).populateItems();
        assertNotNull(findText(lv, "Device CV"));
    }

    @Test
    public void addResumeFromDropboxUploadsTheLaterPick() throws Exception {
        signInAda();
        AddResume add = tapAddResume(openResumes());
        chooseFile(add, deviceFile("first pick.txt", 300)); // a device file first, then Dropbox
        File cv = deviceFile("dropbox cv.pdf", 1000);
        add.findViewById(R.id.add_resume_dropbox).performClick();
        Intent chooser = nextStartedActivity();
        assertEquals("com.dropbox.android.intent.action.CHOOSE", chooser.getAction());
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(cv)).putExtra("size", 1000L));
        assertEquals("dropbox cv.pdf", ((TextView) add.findViewById(R.id.add_resume_filename)).getText().toString());
        upload(add, "Dropbox CV");
        waitFor(add::isFinishing);
        assertEquals(List.of("Dropbox CV"), localTitles());
        synchronized (ApiServer.class) {
            assertEquals("dropbox cv.pdf", ApiServer.RESUMES.values().iterator().next().fileName);
            assertEquals(1000, ApiServer.RESUMES.values().iterator().next().file.length);
        }
    }

    @Test
    public void resumeStoredAsTheListClosesIsKept() {
        signInAda();
        ActivityController<ResumeList> c = Robolectric.buildActivity(ResumeList.class, resumesIntent()).setup();
        waitFor(() -> true);
        ListedResumeModel synced = new ListedResumeModel();
        synced.setExternalId("XR-9");
        synced.setTitle("Synced CV");
        c.pause().stop();
        ListedResumeLoader.insert(RuntimeEnvironment.getApplication(), synced); // a sync stores a resume as the user leaves the list
        c.destroy();
        waitFor(() -> true);
        assertEquals(List.of("Synced CV"), localTitles());
    }

    @Test
    public void startSyncBringsResumesAndCoverLettersIntoLocalTables() {
        signInAda();
        serverResume("XR-1", "Engineer CV", "Built engines.");
        serverResume("XR-2", null, "Untitled text.");
        synchronized (ApiServer.class) {
            ApiServer.CoverLetter c = new ApiServer.CoverLetter();
            c.id = "CL-1";
            c.user = user.getExternalId();
            c.name = "Dear team";
            c.text = "I would like to apply.";
            ApiServer.COVER_LETTERS.add(c);
        }
        ListedResumeModel stale = new ListedResumeModel();
        stale.setExternalId("XR-OLD");
        stale.setTitle("Deleted elsewhere");
        ListedResumeLoader.insert(RuntimeEnvironment.getApplication(), stale);
        home();
        waitFor(() -> localTitles().size() == 2 && ListedCoverLetterLoader.select(RuntimeEnvironment.getApplication()).size() == 1);
        assertTrue(localTitles().containsAll(List.of("Engineer CV", "My resume")));
        ListedResumeModel one = ListedResumeLoader.select(RuntimeEnvironment.getApplication(), "XR-1");
        assertEquals("Built engines.", one.getText());
        ListedCoverLetterModel cl = ListedCoverLetterLoader.select(RuntimeEnvironment.getApplication()).get(0);
        assertEquals("CL-1", cl.getDid());
        assertEquals("Dear team", cl.getName());
        assertEquals("I would like to apply.", cl.getText());
    }

    // ---- rules

    @Test
    public void badFilesAndMissingTitleGiveTheirMessagesAndUploadNothing() throws Exception {
        // Boundaries seen in the messages: a 0-byte file is empty, 512001 bytes is too big, and
        // 512000 bytes passes the size check and reaches the title check. The .odt file is written
        // but must not appear in the chooser's list, and nothing reaches the server.
        signInAda();
        AddResume add = tapAddResume(openResumes());
        deviceFile("notes.odt", 10);
        chooseFile(add, deviceFile("empty.txt", 0));
        ListView listed = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.fc_files);
        for (int i = 0; i < listed.getAdapter().getCount(); i++)
            assertNotEquals("notes.odt", ((File) listed.getAdapter().getItem(i)).getName());
        upload(add, "Empty");
        assertEquals("The file is empty.", alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        chooseFile(add, deviceFile("big.pdf", 512001));
        upload(add, "Big");
        assertEquals("The file is too big.", alertMessage());
        ShadowDialog.getLatestDialog().dismiss();

        chooseFile(add, deviceFile("fine.doc", 512000));
        upload(add, "");
        assertEquals("Please enter a resume title.", alertMessage());
        waitFor(() -> true);
        synchronized (ApiServer.class) {
            assertTrue(ApiServer.RESUMES.isEmpty());
        }
    }

    @Test
    public void dropboxPickOverLimitOrRejectedByServerGivesMessages() throws Exception {
        signInAda();
        AddResume add = tapAddResume(openResumes());
        add.findViewById(R.id.add_resume_dropbox).performClick();
        Intent chooser = nextStartedActivity();
        File big = deviceFile("big.pdf", 10);
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)).putExtra("size", 512001L));
        assertEquals("The file is too big.", alertMessage());
        assertEquals("No file chosen", ((TextView) add.findViewById(R.id.add_resume_filename)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // A type the server refuses: the resume created for it is deleted again.
        File odt = deviceFile("cv.odt", 100);
        shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(odt)).putExtra("size", 100L));
        upload(add, "Odt CV");
        waitFor(() -> "The file could not be read.".equals(alertMessage()));
        synchronized (ApiServer.class) {
            assertTrue(ApiServer.RESUMES.isEmpty());
        }
        assertTrue(localTitles().isEmpty());
    }

    @Test
    public void uploadWithNothingChosenAsksForAFile() {
        signInAda();
        AddResume add = tapAddResume(openResumes());
        upload(add, "No file");
        assertEquals("Please choose a file.", alertMessage());
    }

    @Test
    public void serverTooManyResumesShowsMaxMessage() throws Exception {
        signInAda();
        ResumeList list = openResumes();
        AddResume add = tapAddResume(list);
        for (int i = 1; i <= 5; i++) serverResume("XR-" + i, "CV " + i, "text");
        chooseFile(add, deviceFile("sixth.txt", 10));
        upload(add, "Sixth");
        waitFor(() -> "You have the most resumes allowed.".equals(alertMessage()));
        assertTrue(localTitles().isEmpty());
        synchronized (ApiServer.class) {
            assertEquals(5, ApiServer.RESUMES.size());
        }
    }

    @Test
    public void addItemHiddenAtFiveLocalResumes() {
        signInAda();
        for (int i = 1; i <= 5; i++) serverResume("XR-" + i, "CV " + i, "text");
        ResumeList list = openResumes();
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        waitFor(() -> lv.getAdapter().getCount() == 5);
        MenuBuilder menu = new MenuBuilder(list);
        ((SherlockListFragment) mainFragment(list)).onCreateOptionsMenu(menu, list.getSupportMenuInflater());
        assertFalse(menu.findItem(R.id.rl_button_add).isVisible());
    }

    @Test
    public void updateThroughAResumeRowUriChangesOnlyThatRow() {
        ContentResolver cr = app().getContentResolver();
        Uri table = Uri.parse("content://com.cyrerix.SugarDrone.Resume/resume/");
        ContentValues v = new ContentValues();
        v.put("title", "CV A");
        Uri a = cr.insert(table, v);
        v.put("title", "CV B");
        cr.insert(table, v);
        v.put("title", "Renamed");
        assertEquals(1, cr.update(a, v, "title = ? OR title = ?", new String[] { "CV A", "CV B" }));
        List<String> titles = new ArrayList<>();
        for (ListedResumeModel r : ListedResumeLoader.select(app())) titles.add(r.getTitle());
        assertEquals(List.of("CV B", "Renamed"), titles);
    }
}
