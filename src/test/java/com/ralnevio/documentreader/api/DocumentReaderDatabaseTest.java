/*
 * These tests cover prepareDatabase, runAutoUpdate, removeDatabase and cancelDBUpdate against HTTP
 * servers on the loopback address. The Prepare callback records every progress percent, then the
 * error and status, and await polls until a status arrives. The downloaded database is kept at
 * update/db.dat under the core's root path. The first test also checks that temp/db.dat is gone
 * after a successful download. host serves its JSON body on every path, and for db.dat it waits on
 * a latch, so a test can hold a download open to cancel it.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.CoreTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralnevio.documentreader.api.completions.IDocumentReaderPrepareCompletion;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import stubs.server.LocalHosts;
import stubs.server.StandInServer;

/** S1: the database is checked by the core and downloaded from the database host. */
@RunWith(RobolectricTestRunner.class)
public class DocumentReaderDatabaseTest {
    private final DocumentReader reader = DocumentReader.Instance();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * The fields are volatile and the list is copy-on-write because the completion calls come from
     * another thread while the test thread polls them.
     */
    private static final class Prepare implements IDocumentReaderPrepareCompletion {
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        volatile Boolean status;
        volatile Throwable error;

        @Override
        public void onPrepareProgressChanged(int percent) {
            progress.add(percent);
        }

        @Override
        public void onPrepareCompleted(boolean status, Throwable error) {
            // The error is written before the status because await stops as soon as the status is
            // non-null; the other order could let a test read a null error.
            this.error = error;
            this.status = status;
        }

        Prepare await() {
            waitFor(() -> status != null);
            return this;
        }
    }

    /**
     * The file a completed download leaves and removeDatabase deletes.
     */
    private File database() {
        return new File(reader.coreWrapper.rootFilePath, "update/db.dat");
    }

    @Test
    public void prepareDatabaseDownloadsTheDatabaseOnce() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            // Removing first makes the download happen whatever an earlier test left on disk.
            reader.removeDatabase(app);
            Prepare first = new Prepare();
            reader.prepareDatabase(app, "Full", first);
            assertTrue(first.await().status);
            assertNull(first.error);
            // The last progress report must be 100.
            assertEquals(100, (int) first.progress.get(first.progress.size() - 1));
            byte[] served = getClass().getClassLoader().getResourceAsStream("stubs/server/db.dat").readAllBytes();
            assertArrayEquals(served, Files.readAllBytes(database().toPath()));
            assertFalse(new File(reader.coreWrapper.rootFilePath, "temp/db.dat").exists());

            Prepare second = new Prepare();
            reader.prepareDatabase(app, "Full", second);
            assertTrue(second.await().status);
            // The database is already present, so the second prepare completes with true and
            // reports no progress.
            assertTrue(second.progress.isEmpty());

            reader.removeDatabase(app);
            assertFalse(database().exists());
        } finally {
            server.stop();
        }
    }

    /** A database host of the test's own: db.json with the given hash, db.dat held until released. */
    private static HttpServer host(String hash, CountDownLatch requested, CountDownLatch release) throws Exception {
        // Port 0 lets the system choose a free port, and the port is read back below.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // Every request gets this JSON body, except paths ending in db.dat, whose body is
            // replaced after the wait.
            byte[] body = ("{\"url\":\"https://software.docreader.example/db.dat\",\"hash\":\"" + hash + "\"}").getBytes();
            if (ex.getRequestURI().getPath().endsWith("db.dat")) {
                // Signals the test that the download has started, then blocks until release is
                // counted down; a release latch of 0 does not block.
                requested.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that await cleared.
                    Thread.currentThread().interrupt();
                }
                body = "database".getBytes();
            }
            // The exact body length is sent as the content length before the body is written.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // Registers the chosen port with LocalHosts.
        LocalHosts.install(http.getAddress().getPort());
        return http;
    }

    @Test
    public void aWrongChecksumFailsTheDownload() throws Exception {
        // release starts at 0, so db.dat is served at once; the served hash is not accepted for
        // those bytes, so the update fails with the checksum message and leaves no db.dat.
        HttpServer http = host("00000000000000000000000000000000", new CountDownLatch(1), new CountDownLatch(0));
        try {
            reader.removeDatabase(app);
            Prepare prepare = new Prepare();
            reader.runAutoUpdate(app, "Full", prepare);
            assertFalse(prepare.await().status);
            assertEquals("Error during downloading database, incorrect checksum value", prepare.error.getMessage());
            assertFalse(database().exists());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void cancelDBUpdateStopsARunningDownload() throws Exception {
        CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
        HttpServer http = host("00000000000000000000000000000000", requested, release);
        try {
            // With no download running, cancelling returns false.
            assertFalse(reader.cancelDBUpdate());
            reader.removeDatabase(app);
            Prepare prepare = new Prepare();
            reader.runAutoUpdate(app, "Full", prepare);
            // Waits until the server has received the db.dat request, so the cancel below hits a
            // download that is in progress.
            waitFor(() -> requested.getCount() == 0);
            assertTrue(reader.cancelDBUpdate());
            // Unblocks the server handler; the update still reports false because it was
            // cancelled.
            release.countDown();
            assertFalse(prepare.await().status);
            assertFalse(database().exists());
        } finally {
            // A second countDown is harmless on a latch at zero, and it keeps the handler from
            // staying blocked when an assertion failed before the release.
            release.countDown();
            http.stop(0);
        }
    }
}
