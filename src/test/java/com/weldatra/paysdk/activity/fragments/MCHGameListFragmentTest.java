/*
 * Tests the more-games fragment inside a plain activity, with GamesServer serving the type=1 list
 * and the APK files. Packages faked through Robolectric's package manager make a row's button
 * offer to open instead of to download, and broken JSON keeps the rows and toasts. A tap downloads
 * through FileDownloader into the gameapks folder, records the package in the native preferences
 * and starts an install intent through the FileProvider, even when the fragment was removed
 * meanwhile. A later tap installs again, an empty address is refused, and an installed game opens
 * only after a confirm dialog, and only when it has a launcher activity.
 */
package com.weldatra.paysdk.activity.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldatra.paysdk.GamesServer;
import com.weldatra.paysdk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MCHGameListFragmentTest {
    private static final String LIST = "/api/more_games/game_list?type=1";

    @Rule
    public GamesServer games = new GamesServer();

    private ActivityController<Activity> controller;
    private Activity host;
    private ListView list;

    /**
     * An empty down gives a row with no address to download from.
     */
    private static String game(String name, String baoName, String down) {
        return "{\"game_name\":\"" + name + "\",\"bao_name\":\"" + baoName + "\",\"down\":\"" + down + "\"}";
    }

    /** The game's part: a plain activity adds the fragment, which loads the list. */
    private void hostFragment(String... games) throws Exception {
        // The list is answered before the fragment is added, since adding it starts the load.
        this.games.answer(LIST, "{\"code\":\"200\",\"data\":[" + String.join(",", games) + "]}");
        controller = Robolectric.buildActivity(Activity.class).setup();
        host = controller.get();
        // commitNow adds the fragment at once, so its list view can be found on the next line.
        host.getFragmentManager().beginTransaction()
                .add(android.R.id.content, new MCHGameListFragment()).commitNow();
        list = host.findViewById(R.id.lv_games);
        // Waits until every game passed in has a row.
        GamesServer.runUntil(() -> list.getCount() == games.length);
    }

    /**
     * Builds a fresh row each time, so the button text follows the current data rather than an old
     * view.
     */
    private TextView button(int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.bt_download);
    }

    /** The host's part: a package with a launcher activity. */
    private static void install(String packageName) {
        // A MAIN action with the LAUNCHER category marks the .Main activity as the package's entry
        // point.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    @Test
    public void installedGamesShowOpenAndBrokenJsonKeepsTheRows() throws Exception {
        install("com.example.alpha");
        hostFragment(game("Alpha", "com.example.alpha", ""), game("Beta", "com.example.beta", ""));
        // Alpha's installed package gives the open label; Beta, not installed, gets the download
        // label.
        assertEquals("打开", button(0).getText().toString());
        assertEquals("下载", button(1).getText().toString());

        // Invalid JSON on the next load must leave both rows and show the server error toast.
        games.answer(LIST, "{not json");
        controller.pause().stop().restart();
        GamesServer.runUntil(() -> "服务器debug中, 联系后台".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, list.getCount());
    }

    @Test
    public void downloadsThenInstallsAndRefusesAnEmptyAddress() throws Exception {
        // 64 KB sent 8 KB per 100 ms takes about 0.8 seconds, long enough for a percent label to
        // show mid-download.
        byte[] apk = new byte[64 * 1024];
        // The server names the file otherwise; the install still finds it.
        games.responses.put("/files/alpha.apk", new MockResponse().setBody(new Buffer().write(apk))
                .addHeader("Content-Disposition", "attachment; filename=\"alpha-1.0.apk\"")
                .throttleBody(8 * 1024, 100, TimeUnit.MILLISECONDS));
        hostFragment(game("Alpha", "com.example.alpha", games.url("/files/alpha.apk")),
                game("Beta", "com.example.beta", ""));

        button(0).performClick();
        // A label ending in % shows progress is drawn while the body is still arriving.
        GamesServer.runUntil(() -> button(0).getText().toString().endsWith("%"));
        GamesServer.runUntil(() -> "下载好了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("下载完成", button(0).getText().toString());
        // The native preferences hold the package name as true once the download ends.
        assertTrue(host.getSharedPreferences("native", Context.MODE_PRIVATE).getBoolean("com.example.alpha", false));
        // The file is saved as alpha.apk, from the address, and not under the alpha-1.0.apk name
        // in the header.
        File file = new File(host.getExternalFilesDir("gameapks"), "alpha.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        Intent install = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The content URI carries the file_provider authority and the gameapks path, so the
        // installer reads the file through the provider, with the read grant checked next.
        assertEquals("content://com.weldatra.paysdk.file_provider/gameapks/alpha.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        button(0).performClick();
        assertEquals("已经下载过了,无需重复下载", ShadowToast.getTextOfLatestToast());
        // The second tap starts the same install again instead of downloading.
        assertEquals(install.getData(), shadowOf(host).getNextStartedActivity().getData());

        button(1).performClick();
        assertEquals("地址为空, 不可下载", ShadowToast.getTextOfLatestToast());
        // No activity starts for the empty address.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatEndsAfterTheFragmentIsLeftIsStillKeptAndInstalled() throws Exception {
        // Two bytes per 100 ms makes the nine-byte body last about half a second, so the fragment
        // is gone before it ends.
        games.responses.put("/files/alpha.apk", new MockResponse().setBody("apk bytes")
                .throttleBody(2, 100, TimeUnit.MILLISECONDS));
        hostFragment(game("Alpha", "com.example.alpha", games.url("/files/alpha.apk")));
        button(0).performClick();
        host.getFragmentManager().beginTransaction()
                .remove(host.getFragmentManager().findFragmentById(android.R.id.content)).commitNow();

        // The preference flag, set after the fragment's removal, shows the completion still ran.
        GamesServer.runUntil(() -> host.getSharedPreferences("native", Context.MODE_PRIVATE)
                .getBoolean("com.example.alpha", false));
        // The idle lets the install intent posted to the main looper start.
        shadowOf(getMainLooper()).idle();
        assertEquals("content://com.weldatra.paysdk.file_provider/gameapks/alpha.apk",
                shadowOf(host).getNextStartedActivity().getData().toString());
    }

    @Test
    public void opensAnInstalledGameAfterAsking() throws Exception {
        install("com.example.alpha");
        // Installed, but with no launcher activity to open.
        PackageInfo beta = new PackageInfo();
        // A PackageInfo with no activities counts as installed but has nothing to launch.
        beta.packageName = "com.example.beta";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(beta);
        hostFragment(game("Alpha", "com.example.alpha", ""), game("Beta", "com.example.beta", ""));

        button(1).performClick();
        // Confirming for Beta starts nothing, since it has no launcher activity to open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());

        button(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog asks whether to open the app before anything starts.
        assertEquals("是否打开此软件", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Alpha opens at the launcher activity that install registered.
        assertEquals(new ComponentName("com.example.alpha", "com.example.alpha.Main"),
                shadowOf(host).getNextStartedActivity().getComponent());
    }
}
