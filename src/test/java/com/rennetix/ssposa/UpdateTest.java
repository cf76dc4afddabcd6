/*
 * Drives the self-update path. Each test serves one APK under a given version from a temporary
 * folder and lets MainActivity find it. It then accepts the prompt and runs UpdateService with the
 * intent MainActivity started. An APK signed like the release fixture ends in an install intent
 * for the downloaded copy, while one signed otherwise is deleted and a failure toast appears.
 */
package com.rennetix.ssposa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.rennetix.ssposa.classes.AutoUpdate;
import com.rennetix.ssposa.classes.UpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private final Application app = (Application) Host.context();
    private File folder;
    private UpdateServer server;

    /** The host's part: storage and install permissions, mounted storage, this app's signing key. */
    @Before
    public void device() throws Exception {
        folder = Files.createTempDirectory("updates").toFile();
        server = new UpdateServer(3000, folder);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // This app's signatures are set to those of ssposa-release.apk, so that fixture passes the
        // signature check and ssposa-other.apk does not.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                app.getPackageManager().getPackageArchiveInfo(new File("src/test/resources/update/ssposa-release.apk").getAbsolutePath(),
                        PackageManager.GET_SIGNATURES).signatures;
        AutoUpdate.UpCheckState(false);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Offers version n from the update server, accepts it and runs the service that it starts. */
    private File update(String fixture, int n) throws Exception {
        // The download lands here. Deleting it first keeps a copy from an earlier run out of the
        // result, and the served file gets the same name.
        File apk = new File("sdcard/Rennetix/ssposa/ssposa-r" + n + ".apk");
        apk.delete();
        Files.copy(new File("src/test/resources/update/" + fixture).toPath(), new File(folder, apk.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runUntil(() -> Host.alert().equals("发现新版本, 是否现在更新?"));
        Host.clickAlert(DialogInterface.BUTTON_POSITIVE);
        Intent start = shadowOf(main).getNextStartedService();
        // The service intent carries the offered version and a download address ending in /files/
        // plus the APK's name.
        assertEquals(n, start.getIntExtra("serverVersion", 0));
        assertEquals("http://update-api.example:3000/files/" + apk.getName(), start.getStringExtra("updateAddress"));
        Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
        return apk;
    }

    @Test
    public void newerVersionIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        File apk = update("ssposa-release.apk", 2);
        // peek leaves the intent in place, so getNextStartedActivity below returns the same
        // install intent.
        Host.runUntil(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction());
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install data is a file provider content URI: the root path followed by the APK's
        // canonical path.
        assertEquals("content://com.rennetix.ssposa.fileprovider/root" + apk.getCanonicalPath(), install.getData().toString());
        // mismatch gives -1 only when the download and the served file are equal byte for byte.
        assertEquals(-1, Files.mismatch(apk.toPath(), new File(folder, apk.getName()).toPath()));
    }

    @Test
    public void downloadSignedByAnotherKeyIsDeletedAndFails() throws Exception {
        File apk = update("ssposa-other.apk", 3);
        // Version 3 comes with the other key, so the download ends in the failure toast and the
        // file is removed.
        Host.runUntil(() -> "下载失败！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(apk.exists());
    }
}
