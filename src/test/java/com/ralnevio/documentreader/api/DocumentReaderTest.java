/*
 * Each test starts and ends with reset, which leaves the singleton reader not ready and with a
 * fresh configuration. The init helper turns the initializeReader callback into a value the test
 * can poll. Recognition tests use the Done callback, where action 1 carries the results, 0 is a
 * video frame still searching and 3 is an error. Other tests check that the scenario, date format
 * and functionality settings reach the core. getProcessParams and resetConfiguration are checked
 * without recognizing anything.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.H;
import static com.ralnevio.documentreader.api.CoreTestSupport.MRZ;
import static com.ralnevio.documentreader.api.CoreTestSupport.W;
import static com.ralnevio.documentreader.api.CoreTestSupport.bitmap;
import static com.ralnevio.documentreader.api.CoreTestSupport.initRefusedThenReady;
import static com.ralnevio.documentreader.api.CoreTestSupport.nv21;
import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ralnevio.documentreader.api.CoreTestSupport.Done;
import com.ralnevio.documentreader.api.errors.DocReaderWrongInputException;
import com.ralnevio.documentreader.api.params.ImageInputParam;
import com.ralnevio.documentreader.api.params.ProcessParam;
import com.ralnevio.documentreader.api.results.DocumentReaderResults;
import com.ralnevio.documentreader.api.results.DocumentReaderScenario;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** S2 init, S3/S4 recognition and S9 configuration, through the core stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DocumentReaderTest {
    private final DocumentReader reader = DocumentReader.Instance();

    /**
     * Running as both Before and After clears state left by other test classes as well as by this
     * one.
     */
    @Before
    @After
    public void reset() {
        reader.setDocumentReaderIsReady(false);
        reader.resetConfiguration();
    }

    private static final class Init {
        volatile Boolean status;
        volatile Throwable error;
    }

    /**
     * The error is stored before the status because the wait ends as soon as the status is
     * non-null.
     */
    private Init init(Context context, byte[] licence) {
        Init init = new Init();
        reader.initializeReader(context, licence, (status, error) -> {
            init.error = error;
            init.status = status;
        });
        waitFor(() -> init.status != null);
        return init;
    }

    private static List<String> names(List<DocumentReaderScenario> scenarios) {
        List<String> names = new ArrayList<>();
        for (DocumentReaderScenario s : scenarios) names.add(s.name);
        return names;
    }

    @Test
    public void initializeReaderIsRefusedByTheCoreAndKeepsScenarios() {
        Context app = RuntimeEnvironment.getApplication();
        // The licence is refused, yet the reader still fills its scenario list and version from
        // the core.
        Init init = init(app, "licence".getBytes());
        assertFalse(init.status);
        assertEquals("License is not valid: no key of this engine accepts it", init.error.getMessage());
        assertFalse(reader.getDocumentReaderIsReady());
        List<String> names = names(reader.availableScenarios);
        assertTrue(names.contains("Locate") && names.contains("Capture"));
        assertTrue(reader.getScenario("FullAuth").uvTorch);
        assertEquals("stand-in", reader.version.core);

        // the app inits again on every resume while not ready: the list is not doubled
        init(app, "licence".getBytes());
        // A second init that is also refused must leave the same scenario names in the same order.
        assertEquals(names, names(reader.availableScenarios));

        // A null licence or a null context fails with DocReaderWrongInputException instead of
        // reaching the core.
        Init noLicence = init(app, null);
        assertFalse(noLicence.status);
        assertTrue(noLicence.error instanceof DocReaderWrongInputException);
        Init noContext = init(null, "licence".getBytes());
        assertFalse(noContext.status);
        assertTrue(noContext.error instanceof DocReaderWrongInputException);
    }

    @Test
    public void deinitializeReaderLeavesTheReaderNotReady() {
        initRefusedThenReady();
        reader.deinitializeReader();
        assertFalse(reader.getDocumentReaderIsReady());
    }

    @Test
    public void nothingIsRecognizedBeforeTheLicence() throws Exception {
        // With the reader not ready, recognition reports action 3 with this message.
        reader.setDocumentReaderIsReady(false);
        Done done = new Done();
        reader.recognizeImage(bitmap(MRZ), done);
        assertEquals(3, done.action());
        assertEquals("DocumentReader not init", done.error.getMessage());
    }

    @Test
    public void aRecognitionStartingAfterDeinitReportsOnTheMainThread() throws Exception {
        initRefusedThenReady();
        List<Runnable> queued = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the recognition is held until after
        // deinitializeReader and is then run on a plain worker thread.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        reader.recognizeImage(bitmap(MRZ), (action, results, error) ->
                onMainThread.add(action == 3 && Looper.myLooper() == Looper.getMainLooper()));
        reader.deinitializeReader();
        Thread worker = new Thread(queued.get(0));
        worker.start();
        worker.join();
        waitFor(() -> !onMainThread.isEmpty());
        assertEquals(Collections.singletonList(true), onMainThread);
    }

    /**
     * Checks the six text field types that come from the MRZ; the last one is the whole MRZ with
     * each line break replaced by ^.
     */
    private static void assertMrzFields(DocumentReaderResults r) {
        assertEquals("L898902C3", r.getTextFieldValueByType(2));
        assertEquals("04/15/12", r.getTextFieldValueByType(3));
        assertEquals("08/12/74", r.getTextFieldValueByType(5));
        assertEquals("ERIKSSON", r.getTextFieldValueByType(8));
        assertEquals("ANNA MARIA", r.getTextFieldValueByType(9));
        assertEquals(MRZ.replace("\n", "^"), r.getTextFieldValueByType(51));
    }

    @Test
    public void recognizeImageReadsTheMrzOfABarcode() throws Exception {
        initRefusedThenReady();
        Done done = new Done();
        reader.recognizeImage(bitmap(MRZ), done);
        DocumentReaderResults r = done.await().results;
        assertEquals(1, done.action());
        assertMrzFields(r);
        // The barcode's raw data is the MRZ text that bitmap(MRZ) encoded.
        assertEquals(MRZ, new String(r.barcodeResult.fields.get(0).data));
        // The document position covers the whole W by H bitmap, and the type 207 image has the
        // same size.
        assertEquals(W, r.documentPosition.width);
        assertEquals(H, r.documentPosition.height);
        Bitmap document = r.getGraphicFieldImageByType(207);
        assertEquals(W, document.getWidth());
        assertEquals(H, document.getHeight());
    }

    @Test
    public void recognizeImagesReadsEachPage() throws Exception {
        initRefusedThenReady();
        Done done = new Done();
        // Page 0 has no code, page 1 has the MRZ code; both pages get a type 207 image, and the
        // barcode is reported with page index 1.
        reader.recognizeImages(new Bitmap[]{bitmap(null), bitmap(MRZ)}, done);
        DocumentReaderResults r = done.await().results;
        assertEquals(1, done.action());
        assertNotNull(r.getGraphicFieldByType(207, -1, 0));
        assertNotNull(r.getGraphicFieldByType(207, -1, 1));
        assertEquals(1, r.barcodeResult.fields.get(0).pageIndex);
        assertMrzFields(r);
    }

    @Test
    public void recognizeVideoFrameSearchesUntilTheCodeIsRead() throws Exception {
        initRefusedThenReady();
        Done empty = new Done();
        // A frame without a code reports action 0 with a document position but no text; the frame
        // with the code reports 1 and the MRZ fields.
        reader.recognizeVideoFrame(nv21(null), new ImageInputParam(W, H, 17), empty);
        assertEquals(0, empty.await().action());
        assertNotNull(empty.results.documentPosition);
        assertNull(empty.results.getTextFieldValueByType(2));

        Done found = new Done();
        reader.recognizeVideoFrame(nv21(MRZ), new ImageInputParam(W, H, 17), found);
        assertEquals(1, found.await().action());
        assertMrzFields(found.results);
    }

    @Test
    public void processParamsReachTheCore() throws Exception {
        initRefusedThenReady();
        // "Locate" only finds the document: the code is not read
        reader.processParams().setScenario("Locate");
        Done done = new Done();
        reader.recognizeImage(bitmap(MRZ), done);
        DocumentReaderResults r = done.await().results;
        assertEquals(1, done.action());
        assertNotNull(r.documentPosition);
        assertNull(r.barcodeResult);
        assertNull(r.getTextFieldValueByType(2));

        // the dates come in the date format asked for
        reader.processParams().setScenario("Mrz");
        // The date 08/12/74 in the default output becomes 12.08.1974 in this format, and 04/15/12
        // becomes 15.04.2012.
        reader.processParams().dateFormat = "dd.mm.yyyy";
        Done dated = new Done();
        reader.recognizeImage(bitmap(MRZ), dated);
        assertEquals("12.08.1974", dated.await().results.getTextFieldValueByType(5));
        assertEquals("15.04.2012", dated.results.getTextFieldValueByType(3));

        // An unknown scenario name makes recognition report action 3.
        reader.processParams().setScenario("NoSuchScenario");
        Done refused = new Done();
        reader.recognizeImage(bitmap(MRZ), refused);
        assertEquals(3, refused.action());
    }

    @Test
    public void functionalityReachesTheCoreInput() throws Exception {
        // apply() commits the edited functionality; the JSON below shows each value as a string.
        reader.functionality().edit().setOnlineMode(true).setServiceURL("http://127.0.0.1:1/s")
                .setDatabaseAutoupdate(true).apply();
        reader.processParams().setScenario("Mrz");
        // The core's input JSON combines the functionality values with processParam and
        // imageInputParam objects.
        JSONObject input = new JSONObject(reader.getProcessParams(new ImageInputParam(W, H, 17)));
        assertEquals("true", input.getString("online"));
        assertEquals("http://127.0.0.1:1/s", input.getString("serviceURL"));
        assertEquals("true", input.getString("dbAutoUpdate"));
        assertEquals("Mrz", input.getJSONObject("processParam").getString("scenario"));
        assertEquals(W, input.getJSONObject("imageInputParam").getInt("width"));
    }

    @Test
    public void resetConfigurationGivesFreshObjects() {
        ProcessParam params = reader.processParams();
        params.setScenario("Mrz");
        Object functionality = reader.functionality(), customization = reader.customization(),
                rfid = reader.rfidScenario();
        // resetConfiguration replaces all four objects instead of clearing them, and the new
        // processParams has the empty scenario.
        reader.resetConfiguration();
        assertNotSame(params, reader.processParams());
        assertNotSame(functionality, reader.functionality());
        assertNotSame(customization, reader.customization());
        assertNotSame(rfid, reader.rfidScenario());
        assertEquals("", reader.processParams().getScenario());
    }
}
