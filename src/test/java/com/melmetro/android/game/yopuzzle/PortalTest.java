/*
 * Drives the portal web page of the YoPuzzle activity against a local StubServer. Each test starts
 * its own server on a free port and writes its URL into settings before the activity is built. A
 * test taps a game-select button, reads the loaded page's HTML, picks out one bridge.name(args)
 * link with a regex and calls the matching @JavascriptInterface method on the registered bridge by
 * reflection. It then reads the activity's private actions and gameView fields to check which
 * album source, level and view resulted. Pictures, searches and uploads finish on worker threads,
 * so checks poll a condition while stepping the main looper one frame at a time.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.melmetro.android.game.yopuzzle.album.BottleSource;
import com.melmetro.android.game.yopuzzle.album.NetSource;
import com.melmetro.android.game.yopuzzle.album.WebSource;
import com.melmetro.android.game.yopuzzle.board.PuzzleView;
import com.melmetro.android.game.yopuzzle.util.Installation;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/**
 * The portal page and its bridge, image search, high scores and drift-bottle messages, against the
 * server stand-in. Bridge calls are parsed from the stand-in's pages and made as the page's links do.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    /**
     * Group 1 is the method name and group 2 is the raw argument text up to the first ')'; for
     * example "bridge.f('a',2)" gives "f" and "'a',2".
     */
    private static final Pattern CALL = Pattern.compile("bridge\\.(\\w+)\\(([^)]*)\\)");
    private static final int GAME = 3; // gallery position 3: Scramble

    private StubServer server;
    private YoPuzzle activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port, which baseUrl() then reports; images are
        // served from stubs/server/images.
        server = StubServer.start(0, new File("stubs/server/images"));
        // This is set before the activity is built, because openPage expects every portal URL to
        // begin with this base URL.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setString("server_url", server.baseUrl());
        // setup() runs the activity through create, start and resume, so its views can be found
        // and clicked.
        activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        ((Gallery) activity.findViewById(R.id.game_gallery)).setSelection(3);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so each one is stopped here.
        server.stop();
    }

    @Test
    public void portalLinksStartTheGamesTheyName() throws Exception {
        String portal = openPage(R.id.BtnStartPlay, "portal?game=" + GAME);
        // The link for album '0' is called with the page's own arguments, which leads to a
        // WebSource album titled animals with 4 levels.
        call(find(portal, "selected_album('0'"));
        PuzzleActions a = actions();
        assertTrue(a.catalog instanceof WebSource);
        assertEquals("animals", a.state.album.title);
        assertEquals(4, a.catalog.getLevelCount());
        assertEquals(GAME, a.state.game);
        assertEquals(0, a.state.kind);
        assertTrue(gameView().isShown());
        // Level 1 is fetched on a worker thread, so the cache is only checked after the picture
        // has reached the board.
        awaitPicture();
        assertTrue(a.catalog.isLevelCached(1));
        // For portal albums the skip button stays hidden; image-search results show it, as checked
        // later in imageSearchPagesAndPlaysTheResults.
        assertEquals(View.GONE, activity.findViewById(R.id.BtnSkipLevel).getVisibility());

        String custom = openPage(R.id.BtnCustomGame, "custom?game=" + GAME);
        String challenge = find(custom, "challenge_master('1'");
        call(challenge.replace(",2,3,3,", ",2,0,3,")); // rows 0 in custom mode: dropped
        // The same PuzzleActions instance means the call with 0 rows started no new game.
        assertSame(a, actions());
        call(challenge);
        a = actions();
        assertEquals("fruit", a.state.album.title);
        assertEquals(1, a.state.kind);
        assertEquals(2, a.state.gameMode);
        assertEquals(3, a.state.customSettings.rows);
        assertTrue(gameView().isShown());
        awaitPicture();

        // The custom page is reopened so the web view shows again; its HTML from the earlier fetch
        // is reused for the bottle link.
        openPage(R.id.BtnCustomGame, "custom?game=" + GAME);
        call(find(custom, "selected_bottle('bottle/calm.png'"));
        a = actions();
        assertTrue(a.catalog instanceof BottleSource);
        assertTrue(a.isCustomMode());
        // The album title is the bottle's message path, calm.json, which goes with the picture
        // calm.png.
        assertEquals("bottle/calm.json", a.state.album.title);
        awaitPicture();
    }

    @Test
    public void bridgeServicesAnswerThePage() throws Exception {
        GameJsBridge bridge = bridge();
        bridge.cfg_set_int("level", 7);
        bridge.cfg_set_str("name", "Ann");
        assertEquals(7, bridge.cfg_get_int("level", 0));
        assertEquals("Ann", bridge.cfg_get_str("name", null));
        assertEquals(Installation.getInstallationId(activity), bridge.get_device_id());
        // An image path the app cannot find gives null instead of a data URL.
        assertNull(bridge.get_img_data_url("no/such.png"));
        assertEquals(activity.getPackageName(), bridge.get_pkg_name());
        assertEquals(1, bridge.get_ver_code());
        bridge.show_toast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        bridge.review_game();
        // Anything the bridge call posted to the main looper is run before the started activity is
        // checked.
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        bridge.on_signin();
        bridge.on_signout();
        idle();
        // Sign-in and sign-out each reload the page once, which makes 2 reloads.
        assertEquals(2, shadowOf((WebView) activity.findViewById(R.id.web_view)).getReloadInvocations());
        bridge.share_game();
        idle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        // Sharing starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void imageSearchPagesAndPlaysTheResults() throws Exception {
        // The link for album '-4' opens the image-search grid instead of a game.
        call(find(openPage(R.id.BtnStartPlay, "portal?game=" + GAME), "selected_album('-4'"));
        GridView grid = activity.findViewById(R.id.grid_thumb);
        assertTrue(grid.isShown());
        SearchImageAdapter adapter = (SearchImageAdapter) grid.getAdapter();

        // all 9 images match: a page of 8 fills the grid, its end is in view, so the page of 1 follows
        // the searcher waits at its first image while the page settles; that image then reaches
        // the adapter only with the grid's refresh, on the UI thread
        Object searcher = BoardsTest.get(BoardsTest.get(BoardsTest.get(grid, "mOnScrollListener"), "this$0"), "searcher");
        // While the test holds the searcher's monitor, the search is started and posted work is
        // run.
        synchronized (searcher) {
            search(".PNG");
            idle();
        }
        // After the monitor is released, this polls for up to 10 s (500 × 20 ms) until the
        // searcher posts to the main looper, so the grid is compared with the adapter before that
        // post runs.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        assertEquals(grid.getCount(), adapter.getCount());
        awaitResults(adapter, 9);
        assertNotNull(((SearchImageAdapter.ImageItem) adapter.getItem(8)).bitmap);
        // A search that finds results shows no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        search("zebra"); // nothing matches
        awaitResults(adapter, 0);
        // An empty result shows the no-more-results toast.
        assertEquals(activity.getString(R.string.no_more_search_result), ShadowToast.getTextOfLatestToast());

        search("png"); // a new search pages again
        awaitResults(adapter, 9);

        // Position 5 is zero-based, so the game starts at level 6, which is the sixth result.
        grid.performItemClick(null, 5, adapter.getItemId(5));
        idle();
        PuzzleActions a = actions();
        assertTrue(a.catalog instanceof NetSource);
        assertEquals(9, a.catalog.getLevelCount());
        assertEquals(6, a.state.currentLevel); // fruit/2, the sixth result
        assertTrue(gameView().isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.BtnSkipLevel).getVisibility());
        awaitPicture();
        // Skip level loads the next result's picture; on the last result it stays
        PuzzleView board = (PuzzleView) gameView().getChildAt(0);
        // Levels 7 to 10 make four clicks: the first three reach levels 7, 8 and 9; on the fourth,
        // min(10, 9) keeps the level at 9, but the board still gets a new bitmap object, so the
        // wait ends.
        for (int level = 7; level <= 10; level++) {
            Bitmap shown = board.getBitmap();
            activity.findViewById(R.id.BtnSkipLevel).performClick();
            // The bitmaps are compared by reference, so any reload counts as a change.
            await(() -> board.getBitmap() != shown);
            assertEquals(Math.min(level, 9), a.state.currentLevel);
        }
    }

    @Test
    public void scoreIsAcceptedOrRefusedAtTheLastLevel() throws Exception {
        // The link for album '1' (fruit) is kept so playToLastLevel can start the same album
        // twice.
        String fruit = find(openPage(R.id.BtnStartPlay, "portal?game=" + GAME), "selected_album('1'");
        View panel = playToLastLevel(fruit);
        ViewFlipper flipper = panel.findViewById(R.id.MasterFlipper);
        EditText name = panel.findViewById(R.id.EnterMasterName);
        View submit = panel.findViewById(R.id.BtnSubmit);
        assertTrue(name.isShown());
        // A name of only spaces and a short padded name are each refused with their own toast, and
        // the flipper stays on child 0.
        name.setText(" ");
        submit.performClick();
        assertEquals(activity.getString(R.string.text_no_name), ShadowToast.getTextOfLatestToast());
        name.setText(" ab ");
        submit.performClick();
        assertEquals(activity.getString(R.string.text_invalid_name), ShadowToast.getTextOfLatestToast());
        assertEquals(0, flipper.getDisplayedChild());
        name.setText("Player One");
        submit.performClick();
        assertFalse(submit.isShown());
        // Child 2 of the flipper shows once the server has accepted the score.
        await(() -> flipper.getDisplayedChild() == 2);
        List<String> scores = server.scores();
        assertEquals(1, scores.size());
        // The score is posted as a form-encoded body starting with album, game and mode; on
        // failure the assertion message shows the whole body.
        assertTrue(scores.get(0), scores.get(0).startsWith("album=1&game=" + GAME + "&mode=0&"));
        // The space in the name is sent encoded as '+'.
        assertTrue(scores.get(0).contains("&name=Player+One&"));

        // an account name is sent at once; the stand-in refuses one over 30 characters
        shadowOf(AccountManager.get(activity)).addAccount(
                new Account("a.rather.long.player.name@example.com", "com.google"));
        // With an account registered, no name is typed: the account name is posted, refused, and
        // the flipper turns to child 3 while the server still holds one score.
        openPage(R.id.BtnStartPlay, "portal?game=" + GAME);
        panel = playToLastLevel(fruit);
        ViewFlipper refused = panel.findViewById(R.id.MasterFlipper);
        await(() -> refused.getDisplayedChild() == 3);
        assertEquals(1, server.scores().size());
        // the refused page takes another name
        EditText other = panel.findViewById(R.id.EnterMasterName);
        assertTrue(other.isShown());
        other.setText("Player Two");
        panel.findViewById(R.id.BtnSubmit).performClick();
        // The refused page accepts a new name, which becomes the second stored score.
        await(() -> refused.getDisplayedChild() == 2);
        assertTrue(server.scores().get(1).contains("&name=Player+Two&"));
    }

    @Test
    public void solvedBottleShowsItsMessage() throws Exception {
        String custom = openPage(R.id.BtnCustomGame, "custom?game=" + GAME);
        String sea = find(custom, "selected_bottle('bottle/sea.png'");
        call(sea);
        awaitPicture();
        // The puzzle is completed directly; the bottle's message is fetched afterwards, so it is
        // not yet visible.
        gameView().onPuzzleComplete();
        TextView text = activity.findViewById(R.id.TextBottleMsg);
        assertFalse(text.isShown());
        await(text::isShown);
        assertEquals("Hello from the sea", text.getText().toString());

        // a bottle whose message is missing: the failed fetch shows its toast
        openPage(R.id.BtnCustomGame, "custom?game=" + GAME);
        // Only the message path in the link's arguments is changed, so the picture still loads but
        // the message fetch fails.
        call(sea.replace("sea.json", "lost.json"));
        awaitPicture();
        gameView().onPuzzleComplete();
        await(() -> activity.getString(R.string.dlg_dbottle_msg_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    // ---- helpers ----

    /** Taps a game-select button that opens the portal, checks the page loaded and returns its HTML. */
    private String openPage(int button, String path) {
        activity.findViewById(button).performClick();
        idle();
        WebView web = activity.findViewById(R.id.web_view);
        assertTrue(web.isShown());
        // The URL must be exactly the base URL plus the path; a different query or host fails
        // here.
        assertEquals(server.baseUrl() + path, shadowOf(web).getLastLoadedUrl());
        // The page's HTML is fetched again over HTTP from the server, so the test reads the same
        // page the web view loaded.
        return AlbumUrls.fetch(shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Returns the first whole link whose text begins with "bridge." plus the given prefix, and
     * fails with an AssertionError naming the prefix when none does.
     */
    private static String find(String html, String start) {
        Matcher m = CALL.matcher(html);
        while (m.find()) {
            if (m.group().startsWith("bridge." + start)) return m.group();
        }
        throw new AssertionError("no link " + start);
    }

    /** Calls the bridge as the page's link does, with the link's arguments. */
    private void call(String js) throws Exception {
        Matcher m = CALL.matcher(js);
        // matches() requires the string to be exactly one bridge call with nothing around it.
        assertTrue(m.matches());
        // The arguments are split on commas and each piece is trimmed below.
        String[] args = m.group(2).split(",");
        Object bridge = bridge();
        for (Method method : bridge.getClass().getMethods()) {
            // Each public method with this name that carries @JavascriptInterface is invoked with
            // the same arguments.
            if (method.getName().equals(m.group(1)) && method.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String v = args[i].trim();
                    // int parameters are parsed as numbers; any other argument loses its first and
                    // last characters, the quotes, so "'fruit'" becomes "fruit".
                    values[i] = types[i] == int.class ? (Object) Integer.parseInt(v) : v.substring(1, v.length() - 1);
                }
                method.invoke(bridge, values);
            }
        }
        // Runs what the bridge call posted, such as switching views.
        idle();
    }

    private GameJsBridge bridge() {
        // The interface registered under "bridge" is the object the page's links call.
        return (GameJsBridge) shadowOf((WebView) activity.findViewById(R.id.web_view)).getJavascriptInterface("bridge");
    }

    private void search(String keyword) {
        ((EditText) activity.findViewById(R.id.ed_keyword)).setText(keyword);
        activity.findViewById(R.id.btn_search_image).performClick();
    }

    private static void awaitResults(SearchImageAdapter adapter, int n) {
        // For a count of n > 0, the last item must also be present, so a list that has grown but
        // is not yet filled does not end the wait.
        await(() -> adapter.getCount() == n && (n == 0 || adapter.getItem(n - 1) != null));
    }

    /** Starts the album of the link, solves its levels and lifts a finger to show the result panel. */
    private View playToLastLevel(String link) throws Exception {
        call(link);
        awaitPicture();
        PuzzleGameView view = gameView();
        // onPuzzleComplete is called once per level of the running album.
        for (int level = 1; level <= actions().catalog.getLevelCount(); level++) {
            view.onPuzzleComplete();
        }
        // A finger lifted at (10, 10) after the last level brings up the result panel.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        View panel = activity.findViewById(R.id.MasterFlipper);
        assertTrue(panel.isShown());
        // The panel is the flipper's parent, which holds the name field and the submit button.
        return (View) panel.getParent();
    }

    private void awaitPicture() {
        // Child 0 of the game view is the board; a non-null bitmap means the level's picture has
        // loaded.
        await(() -> ((PuzzleView) gameView().getChildAt(0)).getBitmap() != null);
    }

    private PuzzleActions actions() throws Exception {
        return (PuzzleActions) field("actions");
    }

    private PuzzleGameView gameView() {
        try {
            return (PuzzleGameView) field("gameView");
        } catch (Exception e) {
            // The checked exception is wrapped so gameView() can be used inside lambdas.
            throw new AssertionError(e);
        }
    }

    private Object field(String name) throws Exception {
        Field f = YoPuzzle.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(activity);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what is due and one frame (layout passes run on frames). */
    private static void frame() {
        // Advancing 16 ms is about one frame at 60 Hz, enough for one layout pass.
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
    }

    /** Waits up to 10 s for worker threads, running what they post to the main looper. */
    private static void await(BooleanSupplier done) {
        // 500 rounds of 20 ms give a 10 s limit; each round first runs one frame of posted work.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            frame();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs what arrived after the final check, and then the condition must hold or
        // the test fails.
        idle();
        assertTrue(done.getAsBoolean());
    }
}
