/*
 * Tests the app-update flow against an update description the server serves, set per test. The app
 * reads it when MainActivity starts and when About's update button is pressed, and shows a prompt.
 * Confirming the prompt downloads the package through DownloadManager. A later confirm hands the
 * file to the installer only if its signature matches the app's. prompt() finds the showing update
 * dialog, finishTasks() waits out the serial AsyncTask queue, and press() clicks a button and then
 * runs the main looper. The last test drives AppUpdateService directly by pointing its static
 * UPDATE_URL at other pages and counting its log lines.
 */
package com.bratalix.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.bratalix.mobile.ui.AboutActivity;
import com.bratalix.mobile.util.AppUpdateService;
import com.bratalix.mobile.util.PreManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job J30: the update check at start and in About, the prompt, the download and the install check. */
public class UpdateTest extends AppTestBase {
    /**
     * The escaped sequence in showMsg is expected to reach the prompt as a real line break, which
     * the check of "更快\n更稳" below verifies.
     */
    private static final String NEWER = "versionCode=2\nversionName=1.1\nshowAtMain=true\n"
            + "updateMsg=发现新版本 1.1\nshowMsg=更快\\\\n更稳\npackage=update/bratalix.apk\n";

    /** The update prompt now showing (the loading dialogs aside), or null. */
    private static AlertDialog prompt() {
        Dialog d = ShadowDialog.getLatestDialog();
        // ProgressDialog is a subclass of AlertDialog, so it is excluded to keep loading dialogs
        // from matching; a dismissed prompt yields null.
        return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? (AlertDialog) d : null;
    }

    private static AlertDialog waitForPrompt() throws Exception {
        waitFor("the update prompt", () -> prompt() != null);
        return prompt();
    }

    /** Waits until the app's update tasks (serial AsyncTasks) have run and posted their results. */
    private static void finishTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // A task queued on the serial executor runs only after everything queued before it. When
        // the latch opens, the update tasks already queued are done; the idle then runs the
        // results they posted. Tasks queued later are not awaited.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean hasCancel(AlertDialog d) {
        return d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE;
    }

    /** Presses a button of the prompt (its click arrives through the main looper). */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AboutActivity checkInAbout() {
        // Started with a null intent; the check begins with the click, and the prompt comes later,
        // so callers wait for it.
        AboutActivity about = start(AboutActivity.class, null);
        click(about, R.id.updateBtn);
        return about;
    }

    @Test
    public void newerVersionIsOfferedAtStartAndInAbout() throws Exception {
        server.setUpdateDescription(NEWER);
        start(MainActivity.class, login("wanglaoshi", "123456"));
        AlertDialog atStart = waitForPrompt();
        assertEquals("发现新版本 1.1", shadowOf(atStart).getTitle());
        assertEquals("更快\n更稳", shadowOf(atStart).getMessage());
        assertEquals(true, hasCancel(atStart));
        press(atStart, DialogInterface.BUTTON_NEGATIVE);

        checkInAbout();
        AlertDialog inAbout = waitForPrompt();
        assertEquals("发现新版本 1.1", shadowOf(inAbout).getTitle());
        assertEquals(true, hasCancel(inAbout));
    }

    @Test
    public void sameVersionIsNotOffered() throws Exception {
        start(MainActivity.class, login("wanglaoshi", "123456"));
        finishTasks();
        // The check has run and stored the description, and no prompt followed it.
        assertFalse(PreManager.instance(app).getUpdateJson().isEmpty());
        assertNull(prompt());

        checkInAbout();
        finishTasks();
        assertNull(prompt());
        assertEquals("已是最新版本，无需更新。", ShadowToast.getTextOfLatestToast());
    }

    /** A mandatory update has no cancel; once seen, the start keeps offering it without asking again. */
    @Test
    public void mandatoryUpdateHasNoCancelAndStaysOfferedAtStart() throws Exception {
        // The login intent is built before the mandatory description is served, so only the About
        // check and the later start see it.
        Intent main = login("wanglaoshi", "123456");
        server.setUpdateDescription(NEWER + "mustUpdate=true\n");
        checkInAbout();
        assertFalse(hasCancel(waitForPrompt()));
        // Dismissing without choosing leaves the mandatory update seen but not acted on.
        prompt().dismiss();

        // The description now served has versionCode 1 and no mustUpdate, yet the start still
        // shows a prompt that cannot be cancelled.
        server.setUpdateDescription(NEWER.replace("versionCode=2", "versionCode=1"));
        start(MainActivity.class, main);
        AlertDialog atStart = waitForPrompt();
        assertFalse(hasCancel(atStart));
        assertFalse(shadowOf(atStart).isCancelable());
    }

    /** Update downloads the served package; a later Update finds it and gives it to the installer if it is signed like the app. */
    @Test
    public void updateDownloadsThePackageAndHandsItToTheInstallCheck() throws Exception {
        server.setUpdateDescription(NEWER);
        AboutActivity about = checkInAbout();
        press(waitForPrompt(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("新版本下载已开始...", ShadowToast.getTextOfLatestToast());
        // The download id is saved, and a later Update looks it up again.
        assertNotEquals(-1, PreManager.instance(app).getDownloadId());
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "bratalix.apk");
        // The downloaded file must match the package the server serves from stubs/standin/update.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/standin/update/bratalix.apk")), Files.readAllBytes(apk.toPath()));

        // the device sees a package that is not signed like this app: the installer is not started
        ShadowToast.reset();
        click(about, R.id.updateBtn);
        press(waitForPrompt(), DialogInterface.BUTTON_POSITIVE);
        // Finding a package signed differently resets the saved id to -1, and no installer is
        // started.
        assertEquals(-1, PreManager.instance(app).getDownloadId());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());

        // once the device reads the file as this app signed alike, Update hands that file to the installer
        Signature signature = new Signature("0102");
        // The app's own package info and the archive info for the downloaded path get the same
        // signature, so the signature comparison now matches.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {signature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {signature};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        click(about, R.id.updateBtn);
        press(waitForPrompt(), DialogInterface.BUTTON_POSITIVE);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.fromFile(apk), install.getData());
        // The installer intent names the downloaded file and the package-archive MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    /** The update service's checks that ended (it logs the answer it read). */
    private static long checksDone() {
        // Counts the "appUpdate updateInfo:" log lines; each one marks a check that ended, whether
        // it failed or not.
        return ShadowLog.getLogsForTag("AppUpdateService").stream().filter(l -> l.msg.startsWith("appUpdate updateInfo:")).count();
    }

    /** The update service checks again at its next start after a check the server failed or that offered nothing. */
    @Test
    public void updateServiceChecksAgainAfterAFailedOrEmptyCheck() throws Exception {
        String url = "http://" + server.getHost() + ":" + server.getHttpPort();
        // none.php makes the first check fail at the server.
        setStatic(AppUpdateService.class, "UPDATE_URL", url + "/none.php");
        ServiceController<AppUpdateService> service = Robolectric.buildService(AppUpdateService.class).create().startCommand(0, 1);
        waitFor("the failed check", () -> checksDone() == 1);

        setStatic(AppUpdateService.class, "UPDATE_URL", url + "/update.php");
        // The start ids go up with each call, as repeated starts of a running service would
        // deliver them.
        service.startCommand(0, 2);
        waitFor("the check of the same version", () -> checksDone() == 2);

        server.setUpdateDescription(NEWER);
        service.startCommand(0, 3);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Only when a newer version is served does the service queue exactly one download request.
        waitFor("the download of the newer version", () -> shadowOf(downloads).getRequestCount() == 1);
    }
}
