/*
 * Checks a remote release source for a newer build of the running app, downloads it into the cache
 * directory on a background thread, verifies it and offers to install it from the UI thread.
 * resume and pause track whether the activity is visible, and check throttles requests and starts
 * the single worker thread. The worker either reads a JSON manifest and fetches a hash-named APK
 * with resumable transfers, or fetches the APK directly using an ETag cache. A verified newer
 * package is renamed to the fixed ready file and published through available, which sets pending
 * and calls offer to ask for install permission or open the installer. The volatile status string
 * carries progress labels from the worker to readers on other threads.
 */
package com.lansara.racing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class AppUpdater {
  static final String APK = "lansara-update.apk";
  static final String MIME = "application/vnd.android.package-archive";
  static final int INSTALL_PERMISSION = 110;
  /**
   * Upper bound of 1 GiB (1,073,741,824 bytes), checked against the announced length and again
   * against the bytes actually read.
   */
  private static final long MAX_BYTES = 1024L * 1024L * 1024L;
  /**
   * Free space kept beyond the download itself, so a 100 MiB APK needs 132 MiB usable in the cache
   * directory.
   */
  private static final long CACHE_RESERVE = 32L * 1024L * 1024L;
  private static final int MAX_MANIFEST_BYTES = 4096;
  private final Activity activity;
  /**
   * The only file install hands to the installer; every verified newer package is renamed onto
   * this path.
   */
  private final File ready;
  /**
   * Holds the ETag and version code of the last direct download so the next request can be
   * conditional.
   */
  private final SharedPreferences cache;
  /**
   * Assigned only on the UI thread through available; non-null means a verified newer package has
   * been staged.
   */
  private PackageInfo pending;
  /**
   * Prevents a second worker thread from starting while one runs; cleared on the UI thread when
   * the worker finishes.
   */
  private boolean checking;
  /**
   * elapsedRealtime in milliseconds before which automatic checks are skipped; zero allows the
   * next automatic check at once.
   */
  private long nextCheck;
  private boolean foreground;
  /**
   * Highest version already offered, so resuming does not prompt again for the same package;
   * resetting it to 0 forces a new prompt.
   */
  private long offeredVersion;
  /**
   * Volatile because the worker thread writes it while status() may be read from another thread.
   */
  private volatile String status = "업데이트";

  AppUpdater(Activity activity) {
    this.activity = activity;
    ready = new File(activity.getCacheDir(), APK);
    cache = activity.getSharedPreferences("lansara-updates", Context.MODE_PRIVATE);
  }

  /**
   * offer runs before check so an update that is already staged is prompted before any new
   * download starts.
   */
  void resume() { foreground = true; offer(); check(false); }
  String status() { return status; }

  void check(boolean requested) {
    if (UpdateConfig.URL.isEmpty()) return;
    // An explicit request with a staged file skips the network and shows the prompt again.
    if (requested && pending != null && ready.isFile()) { offeredVersion = 0; offer(); return; }
    long now = SystemClock.elapsedRealtime();
    // Manual requests bypass the 60-second throttle, but never start a second worker while one is
    // running.
    if (checking || !requested && now < nextCheck) return;
    checking = true;
    status = "확인 중";
    // Starting at elapsedRealtime 500000 means no automatic check before 560000.
    nextCheck = now + 60000;
    new Thread(this::download, "lansara-update").start();
  }

  void pause() { foreground = false; }

  private void offer() {
    if (!foreground || pending == null || activity.isFinishing() || activity.isDestroyed()
        || version(pending) <= offeredVersion) return;
    offeredVersion = version(pending);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
      new AlertDialog.Builder(activity).setTitle("꼬리턴 레이싱 업데이트")
          .setMessage("새 버전 " + pending.versionName + " 다운로드가 완료되었습니다. "
              + "설치 권한을 허용하면 Android 설치 화면이 열립니다.")
          .setPositiveButton("설치 권한 열기", (dialog, which) -> install(true))
          .setNegativeButton("나중에", null).show();
    } else install(false);
  }

  private void download() {
    HttpsURLConnection c = null;
    File temp = null;
    try {
      long current = version(activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0));
      PackageInfo staged = ready.isFile() ? verify(ready) : null;
      // A staged file no newer than the installed app is stale, for example after it was
      // installed, so it is deleted.
      if (staged != null && version(staged) <= current) { ready.delete(); staged = null; }
      URL url = new URL(UpdateConfig.URL);
      // A path ending in .json selects manifest mode; any other path is fetched as the APK itself.
      boolean manifest = url.getPath().endsWith(".json");
      Release release = manifest ? manifest(url) : null;
      if (manifest) {
        if (release.code <= current) {
          status = "최신 버전 v" + current;
          return;
        }
        // A staged file matching the manifest version is reused without downloading again.
        if (staged != null && version(staged) == release.code) {
          available(staged);
          return;
        }
        downloadRelease(url, release);
        return;
      }
      c = connect(url);
      String etag = cache.getString("etag", "");
      long cachedVersion = cache.getLong("version", -1);
      // The ETag is sent only when it belongs to the installed or the staged version; otherwise a
      // 304 reply would leave nothing installable.
      if (!etag.isEmpty() && (cachedVersion == current
          || staged != null && version(staged) == cachedVersion)) {
        c.setRequestProperty("If-None-Match", etag);
      }
      int code = c.getResponseCode();
      // On a 304 or any other non-200 reply, a newer staged file is still offered.
      if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
        if (staged != null && version(staged) > current) available(staged);
        return;
      }
      if (code != HttpURLConnection.HTTP_OK) {
        if (staged != null && version(staged) > current) available(staged);
        return;
      }
      long length = c.getContentLength();
      if (length > MAX_BYTES) return;
      // An unknown length of -1 skips this space check, and the completeness check below.
      if (length > 0 && activity.getCacheDir().getUsableSpace() < length + CACHE_RESERVE) return;
      temp = File.createTempFile("lansara-update-", ".apk", activity.getCacheDir());
      try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
        byte[] buffer = new byte[32768];
        long total = 0;
        for (int n; (n = in.read(buffer)) != -1;) {
          total += n;
          if (total > MAX_BYTES) throw new IOException("APK size limit");
          out.write(buffer, 0, n);
        }
        if (length >= 0 && total != length) throw new IOException("Incomplete APK");
      }
      PackageInfo downloaded = verify(temp);
      if (downloaded != null) {
        long downloadedVersion = version(downloaded);
        if (downloadedVersion < current) {
          return;
        }
        // A download equal to the installed version is not staged, but its ETag is still stored so
        // the next request can be conditional.
        if (downloadedVersion > current && !temp.renameTo(ready)) return;
        cache.edit().putString("etag", c.getHeaderField("ETag"))
            .putLong("version", downloadedVersion).apply();
        if (downloadedVersion > current) available(downloaded);
      }
    } catch (IOException | JSONException | NoSuchAlgorithmException
        | PackageManager.NameNotFoundException | RuntimeException failure) {
      // Keeps the out-of-space label set by transfer so the reason stays visible instead of the
      // generic retry label.
      if (!"공간 부족".equals(status)) status = "업데이트 재시도";
    } finally {
      if (c != null) c.disconnect();
      if (temp != null) temp.delete();
      // Resets on the UI thread, where check reads these fields; after a retry or out-of-space
      // failure nextCheck 0 lets the next resume try again at once.
      activity.runOnUiThread(() -> {
        if ("확인 중".equals(status)) status = "업데이트";
        if ("업데이트 재시도".equals(status) || "공간 부족".equals(status)) nextCheck = 0;
        checking = false;
      });
    }
  }

  /**
   * status is written from the worker, while pending is assigned and offered on the UI thread.
   */
  private void available(PackageInfo info) {
    status = "업데이트 설치";
    activity.runOnUiThread(() -> { pending = info; offer(); });
  }

  private void downloadRelease(URL manifest, Release release) throws IOException,
      NoSuchAlgorithmException, PackageManager.NameNotFoundException {
    // Resolved against the manifest URL, so a manifest at update/latest.json with code 42 gives
    // update/releases/42.apk.
    URL apk = new URL(manifest, "releases/" + release.code + ".apk");
    File directory = activity.getCacheDir();
    // The name embeds the version code and hash, so a partial file is resumed only for the same
    // release; other release files are deleted below.
    File cachedApk = new File(directory, "tailturn-release-" + release.code + "-"
        + release.sha256 + ".apk");
    File[] old = directory.listFiles((folder, name) -> name.startsWith("tailturn-release-")
        && name.endsWith(".apk"));
    if (old != null) for (File file : old) if (!file.equals(cachedApk)) file.delete();
    // Up to three attempts (0, 1, 2) with a 2.2 second pause between them; no retry after running
    // out of space or after an interrupt.
    for (int attempt = 0; ; attempt++) {
      try {
        transfer(apk, cachedApk, value -> status = value);
        break;
      } catch (IOException failure) {
        if (attempt == 2 || "공간 부족".equals(status) || !waitBeforeRetry()) throw failure;
      }
    }
    status = "파일 확인 중";
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(cachedApk)) {
      byte[] buffer = new byte[131072];
      for (int n; (n = in.read(buffer)) != -1;) digest.update(buffer, 0, n);
    }
    PackageInfo downloaded;
    try {
      // The hash is compared before the package is parsed; a hash mismatch, failed verify or wrong
      // version deletes the file so the next attempt starts from byte zero.
      downloaded = release.sha256.equals(hex(digest.digest()))
          ? verify(cachedApk) : null;
      if (downloaded == null || version(downloaded) != release.code) {
        throw new IOException("Update verification failed");
      }
    } catch (IOException | PackageManager.NameNotFoundException | RuntimeException failure) {
      cachedApk.delete();
      throw failure;
    }
    if (!cachedApk.renameTo(ready)) throw new IOException("Could not stage the update");
    available(downloaded);
  }

  private boolean waitBeforeRetry() {
    status = "다시 연결 중";
    try {
      Thread.sleep(2200);
      return true;
    } catch (InterruptedException interrupted) {
      // Restores the interrupt flag so the caller stops retrying and the thread keeps its
      // interrupted state.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  /**
   * Resumes from the target's current length using a Range request, appending to the existing
   * bytes.
   */
  static void transfer(URL url, File target, DownloadStatus reporter) throws IOException {
    HttpsURLConnection c = connect(url);
    try {
      long offset = target.length();
      // Asks for identity encoding so the content length and byte ranges count raw file bytes.
      c.setRequestProperty("Accept-Encoding", "identity");
      if (offset > 0) c.setRequestProperty("Range", "bytes=" + offset + "-");
      int code = c.getResponseCode();
      // The partial file already holds the whole download.
      if (code == 416 && offset > 0 && ("bytes */" + offset)
          .equals(c.getHeaderField("Content-Range"))) return;
      // A 200 reply means the server sent the whole file, so offset is reset and the file is
      // overwritten rather than appended.
      if (code == HttpURLConnection.HTTP_OK) offset = 0;
      else if (code != HttpURLConnection.HTTP_PARTIAL || offset == 0) {
        throw new IOException("Download unavailable");
      }
      long content = c.getContentLength();
      // With 40,000 bytes on disk and 60,000 remaining, size is 100,000 and the expected
      // Content-Range is "bytes 40000-99999/100000".
      long size = offset + content;
      if (code == HttpURLConnection.HTTP_PARTIAL
          && !("bytes " + offset + "-" + (size - 1) + "/" + size)
              .equals(c.getHeaderField("Content-Range"))) {
        throw new IOException("Unexpected range");
      }
      if (content <= 0 || size > MAX_BYTES) throw new IOException("Unexpected APK size");
      // Only the remaining bytes plus the reserve must fit, because the earlier part is already on
      // disk.
      if (target.getParentFile().getUsableSpace() < content + CACHE_RESERVE) {
        reporter.set("공간 부족");
        throw new IOException("Insufficient cache space");
      }
      // For the example above, 40000 * 100 / 100000 gives 40%; the label changes only when the
      // whole percentage changes.
      long shown = offset * 100 / size;
      reporter.set("다운로드 " + shown + "%");
      try (InputStream in = c.getInputStream();
           FileOutputStream out = new FileOutputStream(target, offset > 0)) {
        byte[] buffer = new byte[131072];
        for (int n; (n = in.read(buffer)) != -1;) {
          offset += n;
          // Stops as soon as the server sends more bytes than it announced.
          if (offset > size) throw new IOException("APK size mismatch");
          out.write(buffer, 0, n);
          long percent = offset * 100 / size;
          if (percent != shown) {
            reporter.set("다운로드 " + percent + "%");
            shown = percent;
          }
        }
      }
      if (offset != size) throw new IOException("Incomplete APK");
    } finally {
      c.disconnect();
    }
  }

  private static HttpsURLConnection connect(URL url) throws IOException {
    HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
    // Redirects are not followed, so a 3xx reply is treated like any other non-200 response.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(12000);
    c.setReadTimeout(25000);
    return c;
  }

  private Release manifest(URL url) throws IOException, JSONException {
    HttpsURLConnection c = connect(url);
    try {
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Manifest unavailable");
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (InputStream in = c.getInputStream()) {
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) != -1;) {
          // Checked before writing, so the buffer never holds more than 4096 bytes.
          if (bytes.size() + n > MAX_MANIFEST_BYTES) throw new IOException("Manifest size limit");
          bytes.write(buffer, 0, n);
        }
      }
      JSONObject data = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
      long code = data.getLong("versionCode");
      String sha = data.getString("sha256");
      // Requires this app's package name, a version code from 1 to 2100000000 and 64 lowercase hex
      // digits, the same form hex produces for the comparison.
      if (!activity.getPackageName().equals(data.getString("packageName"))
          || code < 1 || code > 2100000000L || !sha.matches("[0-9a-f]{64}")) {
        throw new IOException("Invalid manifest");
      }
      return new Release(code, sha);
    } finally {
      c.disconnect();
    }
  }

  private static final class Release {
    final long code; final String sha256;
    Release(long code, String sha256) { this.code = code; this.sha256 = sha256; }
  }

  interface DownloadStatus { void set(String label); }

  private static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // Writes the high nibble, then the low nibble, so byte 0xAF becomes "af".
      builder.append(Character.forDigit((b & 0xff) >>> 4, 16));
      builder.append(Character.forDigit(b & 0xf, 16));
    }
    return builder.toString();
  }

  /**
   * Returns the archive's package info only when it has this package name, supports the running
   * SDK level and has exactly the installed app's signer set; otherwise null.
   */
  private PackageInfo verify(File candidate) throws PackageManager.NameNotFoundException {
    PackageManager packages = activity.getPackageManager();
    int signatureFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo candidateInfo = packages.getPackageArchiveInfo(candidate.getAbsolutePath(),
        signatureFlag);
    if (candidateInfo == null || !activity.getPackageName().equals(candidateInfo.packageName)) return null;
    PackageInfo current = packages.getPackageInfo(activity.getPackageName(), signatureFlag);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && candidateInfo.applicationInfo != null
        && candidateInfo.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) return null;
    Set<Signature> currentSigners = signers(current);
    // An empty installed signer set rejects the archive, so two empty sets never count as a match.
    if (currentSigners.isEmpty() || !currentSigners.equals(signers(candidateInfo))) return null;
    return candidateInfo;
  }

  private static long version(PackageInfo info) {
    // From API 28 the long version code is used, so versions beyond the int range compare
    // correctly.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  private static Set<Signature> signers(PackageInfo info) {
    Signature[] items = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
        : info.signatures;
    Set<Signature> value = new HashSet<>();
    if (items != null) for (Signature item : items) value.add(item);
    return value;
  }

  /**
   * Checks again that the staged file exists and is still newer than the installed app, since it
   * may have changed after the offer.
   */
  void install(boolean allowSettings) {
    try {
      PackageInfo current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      if (pending == null || !ready.isFile() || version(pending) <= version(current)) return;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
        // Without install permission it does nothing unless allowSettings is set; the settings
        // screen reports back with request code INSTALL_PERMISSION.
        if (!allowSettings) return;
        Intent permission = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(permission, INSTALL_PERMISSION);
        return;
      }
      // Points at the ready file through a content URI under the package's ".updates" authority;
      // the read grant lets the installer open it.
      Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/" + APK);
      Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, MIME)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      activity.startActivity(install);
    } catch (PackageManager.NameNotFoundException | RuntimeException failure) {
      Toast.makeText(activity, "업데이트 설치 화면을 열 수 없습니다.", Toast.LENGTH_SHORT).show();
    }
  }
}
