/*
 * Robolectric tests that drive the YoPuzzle activity through its screens: the game gallery, a
 * type's tour, the web portal and its JavaScript bridge, the puzzle board, the settings and
 * licence dialogs, pausing and the back key. Each test builds activities with setup(), acts
 * through clicks, key events or direct calls on the object registered as "bridge", and runs the
 * main looper after each step so that queued work is done before it asserts. The AppSettings and
 * SoundManager singletons are cleared around every test, and private fields such as actions, state
 * and gameView are read by reflection.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.melmetro.android.game.yopuzzle.board.PuzzleView;
import com.melmetro.android.game.yopuzzle.panel.GameSelectPanel;
import com.melmetro.android.game.yopuzzle.board.ScrambleView;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class YoPuzzleTest {

    /** The settings and sound singletons outlive a test: each test starts from fresh ones; the music plays. */
    @Before
    @After
    public void freshSingletons() throws Exception {
        set(AppSettings.class, "instance", null);
        set(SoundManager.class, "instance", null);
        // Every media source gets a length of 60000 ms and a preparing delay of 0 ms, so the
        // players the activity creates have a known length and prepare with no wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @Test
    public void startsOnTheGameSelectPage() {
        // Zeroed first, so the check below proves that this activity's setup wrote the width and
        // an earlier test did not.
        DeviceUtil.screenWidth = 0;
        YoPuzzle activity = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        View select = activity.findViewById(R.id.game_gallery);
        assertTrue(select.isShown());
        // The gallery holds 8 game types, the same count that chooseType searches.
        assertEquals(8, ((Gallery) select).getAdapter().getCount());
        assertEquals(3, activity.getResources().getStringArray(R.array.game_mode).length);
        assertTrue(activity.findViewById(R.id.RbKidMode).isShown());
        assertFalse(activity.findViewById(R.id.web_view).isShown());
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, DeviceUtil.screenWidth);
        // Preferences start empty in each Robolectric test, so one setup counts exactly one
        // launch.
        assertEquals(1, activity.getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("launchCount", 0));
        // Music 1 plays on the select page; a game board switches it to 2, and turning music off
        // gives 0, as later tests check.
        assertEquals(1, SoundManager.getInstance(activity).getCurrentMusicId());
    }

    @Test
    public void tourOfTheChosenTypeShowsItsFramesThenReturns() {
        YoPuzzle a = start();
        chooseType(a, 3);
        click(a, R.id.BtnTour);
        ImageSwitcher tour = (ImageSwitcher) a.findViewById(R.id.game_help_imgswitcher);
        assertTrue(tour.isShown());
        assertFalse(a.findViewById(R.id.game_gallery).isShown());
        // Type 3's tour begins at tour_freeswap01, and each tap on the switcher shows the next
        // frame.
        assertEquals(R.drawable.tour_freeswap01, frame(tour));
        click(tour);
        click(tour);
        // Two taps later the frame is two resource ids on, which assumes that the tour's frames
        // have consecutive ids.
        assertEquals(R.drawable.tour_freeswap01 + 2, frame(tour));
        // A tap on the third and last frame closes the tour and brings the gallery back.
        click(tour);
        assertFalse(tour.isShown());
        assertTrue(a.findViewById(R.id.game_gallery).isShown());
    }

    @Test
    public void startThenAlbumChoiceOpensTheGameOfTheChosenTypeAndMode() throws Exception {
        // Written before the activity starts, so it is in place for the portal URL. Robolectric's
        // WebView only records the URL, so nothing needs to listen on that port.
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setString("server_url", "http://127.0.0.1:9/");
        YoPuzzle a = start();
        chooseType(a, 3);
        click(a, R.id.RbKidMode);
        click(a, R.id.BtnStartPlay);
        WebView web = (WebView) a.findViewById(R.id.web_view);
        assertTrue(web.isShown());
        // The portal URL is the server_url setting followed by portal?game= and the chosen type.
        assertEquals("http://127.0.0.1:9/portal?game=3", shadowOf(web).getLastLoadedUrl());
        // The page scripts reach the activity through the interface named bridge; the bridge
        // helper fetches it from here.
        assertNotNull(shadowOf(web).getJavascriptInterface("bridge"));

        PuzzleView board = chooseBundledAlbum(a);
        assertTrue(board instanceof ScrambleView);
        assertTrue(board.isShown());
        assertFalse(web.isShown());
        // The running game's state, read from the activity's private actions field.
        PuzzleGame game = (PuzzleGame) get(get(a, "actions"), "state");
        assertEquals(3, game.game);
        // Mode 1 comes from the RbKidMode button clicked above, and levelCount 56 comes from the
        // count passed to selected_album.
        assertEquals(1, game.gameMode);
        assertEquals(56, game.levelCount);
        assertEquals(2, SoundManager.getInstance(a).getCurrentMusicId());
    }

    @Test
    public void theFourthStartWithoutALicenceShowsTheLicenceMessageAndClosingItEnds() {
        // The licensing stub refuses every check, yet the first three starts show no dialog; the
        // message waits for the fourth launch, counted in the launchCount preference that these
        // activities share.
        for (int i = 0; i < 3; i++) {
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        YoPuzzle a = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.msg_not_licensed), shadowOf(dialog).getMessage().toString());
        assertFalse(a.isFinishing());
        // Confirming the message finishes the activity once the looper has run the click's work.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void theSettingsDialogTurnsSoundAndMusicOff() throws Exception {
        YoPuzzle a = start();
        click(a, R.id.BtnStartPlay);
        click(a, R.id.btn_setting);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup box = (ViewGroup) shadowOf(dialog).getView();
        // The dialog's view holds the sound box at index 0 and the music box at index 1.
        CheckBox sound = (CheckBox) box.getChildAt(0);
        CheckBox music = (CheckBox) box.getChildAt(1);
        assertTrue(sound.isChecked() && music.isChecked());
        sound.performClick();
        music.performClick();
        AppSettings settings = AppSettings.getInstance(a);
        // Unchecking takes effect at once, with no confirm button: the settings fields, the stored
        // preference and SoundManager's private flags all turn false, and the music id drops to 0.
        assertFalse(settings.soundEnabled || settings.musicEnabled);
        assertFalse(a.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("soundEnabled", true));
        SoundManager sm = SoundManager.getInstance(a);
        assertEquals(false, get(sm, "soundEnabled"));
        assertEquals(false, get(sm, "musicEnabled"));
        assertEquals(0, sm.getCurrentMusicId());
    }

    @Test
    public void pauseSavesAndReleasesTheBoardAndResumeRebuildsIt() throws Exception {
        // The controller is kept so that this same activity can be paused and resumed.
        ActivityController<YoPuzzle> c = Robolectric.buildActivity(YoPuzzle.class).setup();
        YoPuzzle a = c.get();
        chooseType(a, 3);
        click(a, R.id.BtnStartPlay);
        PuzzleView board = chooseBundledAlbum(a);
        String pieces = board.toJson().toString();
        // The board has more than one piece, so a matching JSON after resume is a real check of
        // the restored layout.
        assertTrue(board.toJson().getJSONArray("Pieces").length() > 1);
        PuzzleGameView gameView = (PuzzleGameView) board.getParent();
        c.pause();
        // Pausing takes the board out of the game view and writes the game to the file named by
        // the state's filePath.
        assertFalse(gameView.getChildAt(0) instanceof PuzzleView);
        File saved = new File(((PuzzleGame) get(get(a, "actions"), "state")).filePath);
        assertTrue(saved.exists());
        c.resume();
        // Resume builds a new board whose picture arrives later, so the helper polls for it.
        PuzzleView rebuilt = waitForPicture(gameView);
        assertNotSame(board, rebuilt);
        assertEquals(pieces, rebuilt.toJson().toString());
    }

    @Test
    public void customOpensPageThreeAndBackReturnsToTheFirstPageThenEnds() {
        YoPuzzle a = start();
        chooseType(a, 5);
        click(a, R.id.RbCustomMode);
        click(a, R.id.BtnCustomGame);
        WebView web = (WebView) a.findViewById(R.id.web_view);
        // The first child of path_container is shown with the custom page, and back hides it
        // again.
        View path = ((ViewGroup) a.findViewById(R.id.path_container)).getChildAt(0);
        assertTrue(web.isShown() && path.isShown());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("custom?game=5"));
        // The first back returns to the gallery without finishing; the second, pressed on the
        // gallery, finishes the activity.
        back(a);
        assertTrue(a.findViewById(R.id.game_gallery).isShown());
        assertFalse(web.isShown() || path.isShown() || a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());
    }

    @Test
    public void navigationBarReloadsShowsInfoAndCloses() {
        YoPuzzle a = start();
        click(a, R.id.BtnStartPlay);
        WebView web = (WebView) a.findViewById(R.id.web_view);
        // One reload from the refresh button and one each from the sign-in and sign-out callbacks
        // make three; the bridge calls come from the test thread, and idle runs any work they
        // queue.
        click(a, R.id.btn_refresh);
        bridge(a).on_signin();
        bridge(a).on_signout();
        idle();
        assertEquals(3, shadowOf(web).getReloadInvocations());
        click(a, R.id.btn_info);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("YoPuzzle version 1.0", shadowOf(about).getMessage().toString());
        about.dismiss();
        click(a, R.id.btn_close);
        assertTrue(a.findViewById(R.id.game_gallery).isShown());
        assertFalse(web.isShown());
    }

    @Test
    public void rateAndShareFromThePageStartTheirIntents() {
        YoPuzzle a = start();
        click(a, R.id.BtnStartPlay);
        GameJsBridge bridge = bridge(a);
        bridge.review_game();
        idle();
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + a.getPackageName(), rate.getDataString());
        // getNextStartedActivity hands out the started intents one at a time, in the order they
        // were started, so this is the share chooser.
        bridge.share_game();
        idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(a.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ---- helpers ----

    private static YoPuzzle start() {
        // setup() runs create, start and resume and makes the activity visible, so its views
        // report as shown.
        return Robolectric.buildActivity(YoPuzzle.class).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper so far, so work posted by a click or a
        // callback is done before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View v) {
        // performClick returns true only when a click listener ran, so a view with no listener
        // fails here.
        assertTrue(v.performClick());
        idle();
    }

    private static void click(YoPuzzle a, int id) {
        click(a.findViewById(id));
    }

    private static void back(YoPuzzle a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Selects the gallery item of the given game type, as a swipe of the gallery would. */
    private static void chooseType(YoPuzzle a, int type) {
        Gallery g = (Gallery) a.findViewById(R.id.game_gallery);
        // Checks all 8 positions for the one whose game type id matches; when none matches, the
        // selection stays as it was.
        for (int i = 0; i < 8; i++) {
            if (GameSelectPanel.gameTypeIds[i] == type) {
                g.setSelection(i);
            }
        }
        idle();
    }

    private static int frame(ImageSwitcher s) {
        return shadowOf(((ImageView) s.getCurrentView()).getDrawable()).getCreatedFromResId();
    }

    private static GameJsBridge bridge(YoPuzzle a) {
        return (GameJsBridge) shadowOf((WebView) a.findViewById(R.id.web_view)).getJavascriptInterface("bridge");
    }

    /** Picks the bundled album as the portal page would and waits for its first picture. */
    private static PuzzleView chooseBundledAlbum(YoPuzzle a) throws Exception {
        // The same call that a portal link makes for the bundled entry: key -1, name bundled, 56
        // pictures.
        bridge(a).selected_album("-1", "bundled", 56);
        idle();
        return waitForPicture((PuzzleGameView) get(a, "gameView"));
    }

    private static PuzzleView waitForPicture(PuzzleGameView v) throws InterruptedException {
        // Up to 200 rounds of 50 ms of real sleep plus 100 ms of looper time, about 10 s in all:
        // the sleep gives other threads real time, and the idle runs what reaches the main looper.
        for (int i = 0; i < 200; i++) {
            View b = v.getChildAt(0);
            if (b instanceof PuzzleView && ((PuzzleView) b).getBitmap() != null) {
                return (PuzzleView) b;
            }
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100);
        }
        throw new AssertionError("no picture");
    }

    private static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class and not at its superclasses, so
        // the field must be declared there.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
