/*
 * Tests export and import of known readers on the My doors screen, and the XML parser behind the
 * import. Setup runs AsyncTask work inline, grants storage permissions and creates the public
 * Downloads folder. importFile drives the import menu, the FileDialog it starts and the result
 * handed back to MainActivity. The tests cover a round trip through an exported file, the dialog
 * shown for malformed XML, and how ConfigParser repairs or refuses single reader entries.
 */
package cz.obdalia.porter.blegui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.lamerman.FileDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import cz.obdalia.porter.Bench;
import cz.obdalia.porter.blegui.model.Reader;
import cz.obdalia.porter.blegui.model.ReaderDatabase;
import cz.obdalia.porter.blegui.xml.ConfigParser;
import cz.obdalia.porter.secamcctv.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private File downloads;

    @Before
    public void setUp() {
        Bench.allowProgressSpinner();
        // The backup tasks' background work runs in place, so each is done when its menu returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both storage permissions are granted before the activity is built, because the tests
        // write to and list the public Downloads folder.
        shadowOf(Bench.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Downloads must exist before the broken file can be written there or exported files
        // listed.
        downloads.mkdirs();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        MainActivityTest.select(main, R.id.drawer_my_doors);
    }

    /** Picks the file in Downloads through the file dialog the import menu opens. */
    private void importFile(String name) {
        shadowOf(main).clickMenuItem(R.id.menu_import_known_readers);
        // The import menu starts an activity for a result. Its intent is used both to build the
        // FileDialog and to hand the result back to main.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, pick).setup().get();
        ListView files = dialog.getListView();
        // The named file must be the dialog's first entry, which expects Downloads to hold only
        // that file.
        assertEquals(name, ((TextView) files.getAdapter().getView(0, null, files)).getText().toString());
        shadowOf(files).performItemClick(0);
        // Passes the dialog's result code and intent to main, as if the picker had returned.
        shadowOf(main).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Bench.settle();
    }

    @Test
    public void exportedReadersComeBackWithAnImport() {
        ReaderDatabase readers = new ReaderDatabase(Bench.app());
        readers.addReader(new Reader("00:11:22:33:44:55", "Front door", true, false, 20));
        shadowOf(main).clickMenuItem(R.id.menu_export_known_readers);
        Bench.settle();
        assertEquals("Readers exported to Downloads", ShadowToast.getTextOfLatestToast());
        String[] exported = downloads.list();
        // Downloads starts empty, so a single entry is the backup just exported; its name must be
        // imaporter, twelve digits and .xml.
        assertEquals(1, exported.length);
        assertTrue(exported[0].matches("imaporter\\d{12}\\.xml"));

        // The reader is deleted before the import, so a listed reader can only come from the file.
        readers.deleteReader(readers.findByMacAddress("00:11:22:33:44:55"));
        importFile(exported[0]);
        ListView list = (ListView) main.findViewById(R.id.knownReadersList);
        // The count is one more than the number of readers, so 2 means the imported reader alone;
        // that reader is item 0.
        assertEquals(2, list.getAdapter().getCount());
        Reader imported = (Reader) list.getAdapter().getItem(0);
        assertEquals("Front door", imported.getName());
        assertEquals(20, imported.getSignalStrengthThreshold());
    }

    @Test
    public void aBrokenFileShowsTheParseError() throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(downloads, "broken.xml"))) {
            // The readers element is opened but never closed, so the document is not well formed.
            out.write("<porterConfiguration><readers></porterConfiguration>".getBytes(StandardCharsets.UTF_8));
        }
        importFile("broken.xml");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The file is not a valid reader backup.", shadowOf(dialog).getMessage().toString());
    }

    /**
     * Wraps one reader's inner XML in a complete document and returns the first reader
     * ConfigParser reads from it.
     */
    private static Reader parse(String reader) throws Exception {
        String xml = "<?xml version='1.0'?><porterConfiguration><readers><reader>" + reader
                + "</reader></readers></porterConfiguration>";
        return new ConfigParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getReaders().get(0);
    }

    @Test
    public void theParserRepairsLongNamesAndThresholdsAndRefusesTheRest() throws Exception {
        String longName = "A reader whose name runs on well past fifty characters";
        // The name is 54 characters and the threshold is 3. The asserts expect the name cut to its
        // first 50 characters and the threshold raised to 50.
        Reader repaired = parse("<macAddress>00:11:22:33:44:55</macAddress><name>" + longName
                + "</name><signalStrengthThreshold>3</signalStrengthThreshold>");
        assertEquals(longName.substring(0, 50), repaired.getName());
        assertEquals(50, repaired.getSignalStrengthThreshold());

        // A MAC address with five groups instead of six, and an element the parser does not know;
        // each must make parse throw ConfigParseException.
        String[] refused = {"<macAddress>00:11:22:33:44</macAddress><name>Door</name>",
                "<macAddress>00:11:22:33:44:55</macAddress><name>Door</name><colour>red</colour>"};
        for (String reader : refused) {
            try {
                parse(reader);
                // Reached only if parse accepted the entry.
                fail("accepted " + reader);
            } catch (ConfigParser.ConfigParseException expected) {
                // refused
            }
        }
    }
}
