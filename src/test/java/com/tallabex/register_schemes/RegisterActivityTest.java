/*
 * Tests RegisterActivity by handing it view or send intents for files and reading back the map it
 * delivers to a FileUtils page callback. Each case asserts the source kind, path and name or the
 * error key, and open() checks that every outcome, error or not, starts MainActivity, finishes
 * RegisterActivity and leaves the same map in FileUtils.fileMap.
 */
package com.tallabex.register_schemes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.blankj.utilcode.util.Utils;
import com.example.hbugly.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Plays a folder outside the app, such as downloads; a fresh one is made for each test.
     */
    @Rule
    public final TemporaryFolder downloads = new TemporaryFolder();
    private final FileUtils page = new FileUtils();
    private Application app;
    private Map<String, String> received;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Utils.init(app);
        // fileMap is static and outlives each test; without this reset, getFileMap below would at
        // once hand the previous test's map to received.
        FileUtils.fileMap = null;
        page.mUniSDKInstance = new UniSDKInstance(app);
        page.getFileMap(data -> received = (Map<String, String>) data);
    }

    private File file(String name, byte[] bytes) throws Exception {
        File file = new File(downloads.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private Map<String, String> open(Intent intent) {
        RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
        // If RegisterActivity started nothing, getComponent is called on null and the test fails
        // with NullPointerException.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(received, FileUtils.fileMap);
        return received;
    }

    private Map<String, String> view(Uri uri) {
        return open(new Intent(Intent.ACTION_VIEW, uri));
    }

    @Test
    public void documentIsCopiedIntoExternalFilesDir() throws Exception {
        byte[] bytes = "quarterly report".getBytes("UTF-8");
        // A name with an extension is copied into the external files dir, keeping its name, and
        // reported as "DocFile".
        Map<String, String> map = view(Uri.fromFile(file("report.pdf", bytes)));
        File copy = new File(app.getExternalFilesDir(null), "report.pdf");
        assertEquals("DocFile", map.get("fileSource"));
        assertEquals(copy.getPath(), map.get("filePath"));
        assertEquals("report.pdf", map.get("fileName"));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void weChatFileIsRenamedToTheUrisLastSegment() {
        Uri uri = Uri.parse("content://com.tencent.mm.external.fileprovider/attachment/minutes");
        // Gives the content resolver a one-byte stream for the URI; the file is saved in the cache
        // dir under the URI's last segment, "minutes".
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {7}));
        Map<String, String> map = view(uri);
        assertEquals("WXFile", map.get("fileSource"));
        assertEquals(new File(app.getCacheDir(), "minutes").getPath(), map.get("filePath"));
        assertTrue(new File(map.get("filePath")).exists());
    }

    @Test
    public void fileAlreadyNamedLikeTheUriStaysInPlace() throws Exception {
        // A file already named like the URI's last segment ("notes") is reported where it is, as
        // "WXFile", and its bytes stay unchanged.
        File notes = file("notes", new byte[] {1, 2});
        Map<String, String> map = view(Uri.fromFile(notes));
        assertEquals("WXFile", map.get("fileSource"));
        assertEquals(notes.getPath(), map.get("filePath"));
        assertArrayEquals(new byte[] {1, 2}, Files.readAllBytes(notes.toPath()));
    }

    @Test
    public void sharedFileIsReadFromTheStream() throws Exception {
        // ACTION_SEND carries its URI in EXTRA_STREAM rather than in the intent's data.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("photo.jpg", new byte[] {9})));
        Map<String, String> map = open(send);
        assertEquals("DocFile", map.get("fileSource"));
        assertTrue(new File(app.getExternalFilesDir(null), "photo.jpg").exists());
    }

    @Test
    public void errorsReachThePage() throws Exception {
        // An intent with no data gives invalidURI, an unresolvable resource URI unableGetFile, and
        // both an empty and a missing file notAllowRead.
        assertEquals("invalidURI", open(new Intent(Intent.ACTION_VIEW)).get("error"));
        assertEquals("unableGetFile", view(Uri.parse("android.resource://no.such.app/1")).get("error"));
        assertEquals("notAllowRead", view(Uri.fromFile(file("empty.txt", new byte[0]))).get("error"));
        assertEquals("notAllowRead", view(Uri.fromFile(new File(downloads.getRoot(), "missing.txt"))).get("error"));

        // A file in the app's own private files dir is refused and not copied out.
        File secret = new File(app.getFilesDir(), "token.txt");
        Files.write(secret.toPath(), new byte[] {5});
        assertEquals("notAllowRead", view(Uri.fromFile(secret)).get("error"));
        assertFalse(new File(app.getExternalFilesDir(null), "token.txt").exists());

        File big = file("big.bin", new byte[] {1});
        try (RandomAccessFile sparse = new RandomAccessFile(big, "rw")) {
            // Extends the file to 20 MiB + 1 = 20,971,521 bytes without writing them, one byte
            // past what the copy accepts, so the map reports copyFail with the original path.
            sparse.setLength(20 * 1024 * 1024 + 1);
        }
        Map<String, String> map = view(Uri.fromFile(big));
        assertEquals("copyFail", map.get("error"));
        assertEquals(big.getPath(), map.get("filePath"));
        assertFalse(new File(app.getExternalFilesDir(null), "big.bin").exists());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void pageAskingAfterTheFileCameGetsTheStoredMap() throws Exception {
        Map<String, String> opened = view(Uri.fromFile(file("late.txt", new byte[] {3})));
        Object[] answer = new Object[1];
        // A second FileUtils, registering after the file came, still gets the map at once, because
        // fileMap is static.
        new FileUtils().getFileMap(data -> answer[0] = data);
        assertEquals(opened, answer[0]);
    }
}
