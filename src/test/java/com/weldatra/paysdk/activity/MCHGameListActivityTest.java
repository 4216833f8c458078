/*
 * Tests the game list screen against GamesServer. A code 200 answer builds one row per game, with
 * tag slots filled or hidden, and a later code 500 answer leaves the shown rows in place. A tap on
 * the download button saves the file once into the app's external files folder, and a second tap
 * only toasts. Each test starts the activity, then uses runUntil to drive the looper and any
 * FileDownloader service until the list or the progress reaches the awaited state.
 */
package com.weldatra.paysdk.activity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MCHGameListActivityTest {
    private static final String LIST = "/api/more_games/game_list";

    @Rule
    public GamesServer games = new GamesServer();

    /**
     * Builds one game's JSON. Every game shares the 12M size and the files server's icon, and an
     * empty down gives a row with no download address.
     */
    private String game(String name, String tags, String down) {
        return "{\"game_name\":\"" + name + "\",\"game_size\":\"12M\",\"tag_name\":\"" + tags
                + "\",\"icon\":\"" + games.url("/icon.png") + "\",\"down\":\"" + down + "\"}";
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheGamesOfCode200AndKeepsThemOnOtherCodes() throws Exception {
        games.answer(LIST, "{\"code\":\"200\",\"data\":[" + game("Alpha", "rpg,card,pvp", "")
                + "," + game("Beta", "puzzle", "") + "]}");
        ActivityController<MCHGameListActivity> controller =
                Robolectric.buildActivity(MCHGameListActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.lv_games);
        // Rows appear only after the load's response reaches the main looper, so the count is
        // polled.
        GamesServer.runUntil(() -> list.getCount() == 2);

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alpha", text(row, R.id.tv_game_name));
        assertEquals("12M", text(row, R.id.tv_size));
        assertEquals("rpg,card,pvp", text(row, R.id.tv_tag_name));
        // With three tags the third slot holds the last one, pvp, and is visible.
        assertEquals("pvp", text(row, R.id.tv_tag_three));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_tag_three).getVisibility());
        // The row reused for a game with one tag hides the slots it does not fill.
        row = list.getAdapter().getView(1, row, list);
        assertEquals("Beta", text(row, R.id.tv_game_name));
        assertEquals("puzzle", text(row, R.id.tv_tag_one));
        assertEquals(View.GONE, row.findViewById(R.id.tv_tag_two).getVisibility());

        games.answer(LIST, "{\"code\":\"500\",\"data\":[]}");
        int requests = games.server.getRequestCount();
        // Pausing, stopping and restarting makes the activity ask for the list again, which the
        // request count then shows.
        controller.pause().stop().restart();
        GamesServer.runUntil(() -> games.server.getRequestCount() > requests);
        // The sleep and idle give the late response time to reach the list; still two rows means
        // the code 500 answer was ignored.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getCount());
    }

    @Test
    public void downloadsTheGameOnceThenSaysItIsDownloaded() throws Exception {
        games.answer("/files/alpha.apk", "apk bytes");
        games.answer(LIST, "{\"code\":\"200\",\"data\":[" + game("Alpha", "", games.url("/files/alpha.apk")) + "]}");
        MCHGameListActivity activity = Robolectric.buildActivity(MCHGameListActivity.class).setup().get();
        GamesServer.runUntil(() -> activity.listView.getCount() == 1);

        View button = activity.listView.getAdapter().getView(0, null, activity.listView)
                .findViewById(R.id.bt_download);
        button.performClick();
        // Progress 100 in the first game's data marks the download as finished.
        GamesServer.runUntil(() -> activity.datas.get(0).getProgress() == 100);
        // The saved file takes its name from the last part of the download address.
        File file = new File(activity.getExternalFilesDir(""), "alpha.apk");
        assertArrayEquals("apk bytes".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));

        button.performClick();
        // The second tap only shows a toast and starts no new download.
        assertEquals("已经下载过了", ShadowToast.getTextOfLatestToast());
    }
}
