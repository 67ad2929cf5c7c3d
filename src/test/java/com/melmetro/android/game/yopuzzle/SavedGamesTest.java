/*
 * Checks saved games both through the activity and through PuzzleGame alone, using
 * AlbumSourcesTest helpers for the bridge, the board and dialog answers. The first test plays a
 * bundled album, leaves with Back and "yes" to write a save and its thumbnail, then lists it
 * beside a planted non-save file, reads its info dialog, resumes it with the same pieces and
 * deletes it. The second saves a PuzzleGame with set fields and board JSON, loads it into a new
 * instance and compares every field. It then checks that empty, foreign, truncated and missing
 * files all fail to load.
 */
package com.melmetro.android.game.yopuzzle;

import static com.melmetro.android.game.yopuzzle.AlbumSourcesTest.answer;
import static com.melmetro.android.game.yopuzzle.AlbumSourcesTest.board;
import static com.melmetro.android.game.yopuzzle.AlbumSourcesTest.bridge;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.album.AlbumSource;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SavedGamesTest {

    /**
     * Runs every task already posted to the main looper.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Back on the game page, then "yes": the game is saved and the first page comes back. It first
     * lets the pieces' fly-in (1.5 s at most) end: Robolectric's legacy canvas cannot draw a piece
     * that lies partly outside it, which the thumbnail would need.
     */
    static void leaveGame(YoPuzzle a) {
        AlbumSourcesTest.sleep(2000);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        // answer(true) confirms the dialog and returns its message, which must be the
        // return-to-menu prompt.
        assertEquals(a.getString(R.string.dlg_return_to_main_menu), answer(true));
        assertTrue(a.findViewById(R.id.BtnSavedGames).isShown());
    }

    static View openSavedGames(YoPuzzle a, int count) {
        a.findViewById(R.id.BtnSavedGames).performClick();
        idle();
        GridView grid = a.findViewById(R.id.gridview_saved_games);
        assertTrue(grid.isShown());
        assertEquals(count, grid.getAdapter().getCount());
        // Builds the view for row 0 with no recycled view, or returns null when the list is empty.
        return count == 0 ? null : grid.getAdapter().getView(0, null, grid);
    }

    @Test
    public void savedGameListsResumesWithItsPiecesAndDeletes() throws Exception {
        YoPuzzle a = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        // A .yo file that is not a save; the list still counts one game, so it is not listed.
        Files.write(new File(a.getFilesDir(), "broken.yo").toPath(), "not a save".getBytes());
        ((Gallery) a.findViewById(R.id.game_gallery)).setSelection(3);
        a.findViewById(R.id.BtnStartPlay).performClick();
        idle();
        // Album "-1" is the bundled album with 56 levels.
        bridge(a).selected_album("-1", "bundled", 56);
        // The pieces are recorded before leaving so the resumed board can be compared with them.
        String pieces = board(a).toJson().getJSONArray("Pieces").toString();
        leaveGame(a);

        View row = openSavedGames(a, 1);
        String title = ((TextView) row.findViewById(R.id.album_title)).getText().toString();
        String[] lines = title.split("\n");
        assertEquals(a.getString(R.string.text_game) + a.getResources().getStringArray(R.array.game_type)[2], lines[0]);
        assertEquals(a.getString(R.string.text_theme) + "bundled", lines[2]);
        assertTrue(title, lines[3].startsWith(a.getString(R.string.text_level) + "1 "));
        assertNotNull(((ImageView) row.findViewById(R.id.album_icon)).getDrawable());
        assertEquals(View.GONE, a.findViewById(R.id.text_view).getVisibility());
        // The save is the .yo file other than the planted one; its thumbnail is named after it
        // with "*.png" added.
        String save = Arrays.stream(a.getFilesDir().list()).filter(n -> n.endsWith(".yo") && !n.equals("broken.yo"))
                .findFirst().get();
        assertTrue(new File(a.getFilesDir(), save + "*.png").exists());

        row.findViewById(R.id.btn_info).performClick();
        idle();
        // The info dialog lists total score 0, time 0, level 1 of 56 and all 56 levels cached;
        // answer(false) dismisses it.
        assertEquals(a.getString(R.string.text_total) + "0\n" + a.getString(R.string.text_time) + "0\n"
                + a.getString(R.string.text_level) + "1 / 56\n" + a.getString(R.string.text_cache) + "56 / 56", answer(false));
        GridView grid = a.findViewById(R.id.gridview_saved_games);
        // Clicking the row resumes the saved game.
        grid.performItemClick(row, 0, 0);
        idle();
        assertEquals(pieces, board(a).toJson().getJSONArray("Pieces").toString());

        leaveGame(a);
        row = openSavedGames(a, 1);
        row.findViewById(R.id.btn_info).performClick();
        idle();
        // "Yes" in the info dialog leads to a delete confirmation, whose message the second answer
        // returns.
        answer(true);
        assertEquals(a.getString(R.string.dlg_delete_msg), answer(true));
        // The grid found earlier is reused; its adapter now holds no rows and the empty-list text
        // shows.
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.text_view).getVisibility());
        assertFalse(new File(a.getFilesDir(), save).exists());
        assertFalse(new File(a.getFilesDir(), save + "*.png").exists());
    }

    @Test
    public void saveLoadRoundTripAndDamagedFiles() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        PuzzleGame game = new PuzzleGame(ctx);
        // AlbumInfo gives id "7", title animals, 4 levels and source type 2; CustomSettings' last
        // six values become rows 4, cols 5, shape 3, rotation 1, style 2 and distortion 7, as read
        // back below.
        game.init(6, 2, 1, new AlbumInfo("7", "animals", 4, 2, null), new CustomSettings(6, 2, 4, 5, 3, 1, 2, 7));
        game.currentLevel = 3;
        game.totalScore = 250;
        game.totalTime = 95;
        game.levelTime = 60;
        game.background = 2;
        JSONObject board = new JSONObject("{Shape:1,Style:2,Rows:4,Cols:5,Distortion:7,Rotation:1,Cut:0,Pieces:[[{r:0,c:1}]]}");
        // save returns 0 when the file was written.
        assertEquals(0, game.save(board));
        String text = new String(Files.readAllBytes(new File(game.filePath).toPath()));
        // The file holds only Base64 alphabet characters, not plain JSON.
        assertTrue(text.matches("[A-Za-z0-9+/=]+"));

        PuzzleGame back = new PuzzleGame(ctx);
        assertTrue(back.load(game.filePath));
        assertEquals(2, back.album.sourceType);
        assertEquals("7", back.album.id);
        assertEquals("animals", back.album.title);
        assertEquals(4, back.album.levelCount);
        // An album source rebuilt from the loaded album info has the same key and level count.
        AlbumSource source = AlbumSource.create(ctx, back.album);
        assertEquals("animals", source.getSourceKey());
        assertEquals(4, source.getLevelCount());
        assertEquals(Arrays.asList(6, 2, 3, 250, 95, 60, 2), Arrays.asList(back.game, back.gameMode, back.currentLevel,
                back.totalScore, back.totalTime, back.levelTime, back.background));
        CustomSettings cs = back.customSettings;
        assertEquals(Arrays.asList(4, 5, 3, 1, 2, 7), Arrays.asList(cs.rows, cs.cols, cs.shape, cs.rotation, cs.style, cs.distortion));
        assertTrue(back.piecesLoaded);
        // The board's rows, columns, distortion and rotation are read back from the saved board
        // JSON.
        assertEquals(Arrays.asList(4, 5, 7, 1), Arrays.asList(back.rows, back.cols, back.distortion, back.rotation));
        assertEquals(new JSONArray("[[{r:0,c:1}]]").toString(), back.pieces.toString());

        // These cover an empty file, plain text, half the save, its first 40 characters, and
        // encoded JSON that breaks off after its first key.
        String[] damaged = {"", "not a save", text.substring(0, text.length() / 2), text.substring(0, 40),
                AlbumUrls.encode("{\"AlbumInfo\":"), };
        for (String bad : damaged) {
            File f = new File(ctx.getFilesDir(), "bad.yo");
            Files.write(f.toPath(), bad.getBytes());
            assertFalse(bad, new PuzzleGame(ctx).load(f.getPath()));
        }
        // A file that does not exist also makes load return false.
        assertFalse(new PuzzleGame(ctx).load(new File(ctx.getFilesDir(), "none.yo").getPath()));
    }
}
