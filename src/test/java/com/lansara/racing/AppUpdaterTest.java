/*
 * These tests drive the in-app updater end to end against a local HTTPS server. Setup builds one
 * TLS context from the keystore named by the update.keystore system property, makes it the
 * JVM-wide default for HttpsURLConnection and starts a server whose handler logs each request and
 * serves bytes from the files map. The installed package gets a signing info that publish also
 * attaches to each release archive, so signatures match. A test publishes a manifest and release,
 * triggers a check through the NeonUpdate bridge or by launching the activity, then joins the
 * worker thread and drains the main looper before reading status.
 */
package com.lansara.racing;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Serves latest.json and releases/ over HTTPS on 127.0.0.1:443, where the hosts file given to the
 * tests points UpdateConfig.URL's host; the installed app is version 1 of the manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private static final String PACKAGE = "com.lansara.racing";
    /**
     * URI the install intent must carry and the provider must serve; tests compare it by equality.
     */
    private static final Uri STAGED = Uri.parse("content://com.lansara.racing.updates/lansara-update.apk");
    /**
     * Each repeat is 24 bytes, so the archive is 96000 bytes, large enough that the 40000-byte
     * partial download later is a strict prefix.
     */
    private static final byte[] APK = "release 2 archive bytes;".repeat(4000).getBytes(UTF_8);
    /**
     * Maps request path to response body; concurrent because the test thread writes it while
     * server threads read it.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Each entry is the request path, followed by the Range header when one was sent; appended on
     * server threads and read by the test thread.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Directory where AppUpdater keeps downloaded releases and the staged file that the tests
     * inspect.
     */
    private final File cache = RuntimeEnvironment.getApplication().getCacheDir();
    private final ShadowPackageManager packages =
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    /**
     * One instance shared by the installed package and every published archive, so both report the
     * same signatures.
     */
    private final SigningInfo signing = new SigningInfo();
    private HttpsServer server;

    @Before
    public void serve() throws Exception {
        // Must match the password the keystore file was written with, or load fails before any
        // test runs.
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("update.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the same keystore that supplies the server key lets the client accept the
        // server's own certificate.
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        // Replaces the default for every HttpsURLConnection made later in this JVM, which is how
        // the updater's own connection reaches this server without changes to its code.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 443 lets an https URL with no explicit port reach this server; backlog 0 asks for
        // the system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // A single root context routes every path to answer, including unknown ones, which get a
        // 404.
        server.createContext("/", this::answer);
        server.start();
        shadowOf(signing).setSignatures(new Signature[] {new Signature("0a1b2c3d")});
        // Without signing info on the installed package there would be nothing to compare the
        // archive's signatures against.
        packages.getInternalMutablePackageInfo(PACKAGE).signingInfo = signing;
    }

    @After
    public void stop() {
        // Zero delay releases port 443 at once so the next test's setup can bind it again.
        server.stop(0);
    }

    /** Answers a listed file whole, or from the offset of a "bytes=N-" Range with a 206. */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Logging the Range header lets tests assert that a resumed download asked for the right
        // offset.
        requests.add(range == null ? path : path + " " + range);
        byte[] body = files.get(path);
        if (body == null) {
            // Length -1 sends no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        // Every non-digit is stripped, so "bytes=40000-" yields 40000; "bytes=0-" yields 0 and is
        // answered as a full 200.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
        if (from > 0) {
            // For from 40000 of 96000 bytes this sends "bytes 40000-95999/96000" with a 206 and a
            // 56000-byte body.
            exchange.getResponseHeaders().set("Content-Range",
                "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, from, body.length - from);
        }
    }

    private static String sha256(byte[] bytes) throws Exception {
        // The signum 1 keeps the digest positive, and %064x pads leading zeros so the hex string
        // is always 64 characters.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
    }

    private static String path(String relative) throws Exception {
        // Resolves against UpdateConfig.URL as a browser would, then keeps only the path, which is
        // what answer sees in the request URI.
        return new URL(new URL(UpdateConfig.URL), relative).getPath();
    }

    /** Publishes a manifest and its release file; returns where AppUpdater caches that release. */
    private File publish(String packageName, long code, String sha) throws Exception {
        // Republishing overwrites the previous manifest, so a test can publish twice to change
        // what the next check finds.
        files.put(path("latest.json"), ("{\"packageName\":\"" + packageName + "\",\"versionCode\":"
            + code + ",\"sha256\":\"" + sha + "\"}").getBytes(UTF_8));
        files.put(path("releases/" + code + ".apk"), APK);
        // The updater is expected to cache a release under this exact name; tests write partial
        // files here and check that mismatches are deleted.
        File release = new File(cache, "tailturn-release-" + code + "-" + sha + ".apk");
        PackageInfo archive = new PackageInfo();
        // The archive always claims PACKAGE, even when the manifest names another package, so only
        // the manifest's packageName can cause a rejection.
        archive.packageName = PACKAGE;
        archive.versionName = code + ".0";
        archive.setLongVersionCode(code);
        archive.signingInfo = signing;
        // Keyed by the cache path, so the package manager reports this version and signing when
        // the updater inspects the downloaded file.
        packages.setPackageArchiveInfo(release.getAbsolutePath(), archive);
        return release;
    }

    /** Waits for the update worker, then runs what it posted to the main thread. */
    private static void awaitUpdater() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // When no worker thread is alive, the loop does nothing; otherwise it blocks up to 30
            // seconds per matching thread.
            if ("lansara-update".equals(thread.getName())) thread.join(30000);
        }
        // Runs work the worker posted to the main thread, such as status updates, which would
        // otherwise never execute under Robolectric.
        ShadowLooper.idleMainLooper();
    }

    private static Object call(Activity activity, String method) throws Exception {
        Object bridge = shadowOf(RaceActivityTest.webView(activity)).getJavascriptInterface("NeonUpdate");
        // Reflection calls a public no-argument method of the bridge without this test depending
        // on its type.
        return bridge.getClass().getMethod(method).invoke(bridge);
    }

    /** Starts the app, whose resume check runs once, and returns the status it ends with. */
    private static Object statusAfterResumeCheck() throws Exception {
        Activity activity = RaceActivityTest.launch().setup().get();
        awaitUpdater();
        return call(activity, "status");
    }

    @Test
    public void checkStagesVerifiedReleaseAndInstallerReadsIt() throws Exception {
        publish(PACKAGE, 2, sha256(APK));
        // Created but not resumed, so the resume-time check has not run and the explicit check
        // below is the only one.
        ActivityController<? extends Activity> controller = RaceActivityTest.launch().create();
        Activity activity = controller.get();
        call(activity, "check");
        awaitUpdater();
        assertEquals("업데이트 설치", call(activity, "status"));

        controller.start().resume();
        // Install permission is still false by default, so accepting the dialog leads to the
        // unknown-sources settings screen with request code 110.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals(110, settings.requestCode);

        // Granted before the result is delivered, so the result handler finds installs allowed and
        // fires the install intent.
        packages.setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(STAGED, install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the resolver proves the provider streams exactly the staged bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void manifestForAnotherPackageOrNoNewerReleaseStagesNothing() throws Exception {
        // The first manifest names a foreign package and should end in the retry status; the
        // second offers version 1, the installed version, and should report the app as current.
        publish("com.other.racing", 2, sha256(APK));
        assertEquals("업데이트 재시도", statusAfterResumeCheck());
        publish(PACKAGE, 1, sha256(APK));
        assertEquals("최신 버전 v1", statusAfterResumeCheck());
        // Neither case may fetch a release file, and nothing may be staged.
        assertFalse(requests.toString(), requests.stream().anyMatch(request -> request.contains("/releases/")));
        assertFalse(new File(cache, AppUpdater.APK).exists());
    }

    @Test
    public void releaseFileIsHashCheckedAndResumedWithRange() throws Exception {
        // The manifest hash is of other bytes, so the downloaded archive fails verification; its
        // cache file must be deleted and nothing staged.
        File mismatched = publish(PACKAGE, 2, sha256("another archive".getBytes(UTF_8)));
        assertEquals("업데이트 재시도", statusAfterResumeCheck());
        assertFalse(mismatched.exists());
        assertFalse(new File(cache, AppUpdater.APK).exists());

        File partial = publish(PACKAGE, 2, sha256(APK));
        // Same version and correct hash, so this is the cache path the updater resumes from; the
        // first 40000 bytes are already present.
        Files.write(partial.toPath(), Arrays.copyOf(APK, 40000));
        assertEquals("업데이트 설치", statusAfterResumeCheck());
        // The request log must show a Range from exactly the partial length, and the result must
        // equal the full archive.
        assertTrue(requests.toString(), requests.contains(path("releases/2.apk") + " bytes=40000-"));
        assertArrayEquals(APK, Files.readAllBytes(new File(cache, AppUpdater.APK).toPath()));
    }

    @Test
    public void providerServesOnlyTheStagedFileReadOnly() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // With nothing staged, the query returns a cursor with zero rows.
        try (Cursor none = resolver.query(STAGED, null, null, null, null)) {
            assertEquals(0, none.getCount());
        }
        Files.write(new File(cache, AppUpdater.APK).toPath(), APK);
        try (Cursor row = resolver.query(STAGED, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // Column 0 holds the display name and column 1 the size in bytes.
            assertEquals(AppUpdater.APK, row.getString(0));
            assertEquals(APK.length, row.getLong(1));
        }
        // Write access, any other file name and inserts are all refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(STAGED, "rw"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
            Uri.parse("content://com.lansara.racing.updates/other.apk"), "r"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(STAGED, new ContentValues()));
    }
}
