/*
 * Robolectric tests drive each kind of album source and the game screens built on them. setUp
 * mounts external storage, starts a stub image server and points the app's server_url at it. Most
 * tests ask a source for a level through load, which runs the main looper until a reply arrives.
 * They then check the Bitmap through from, which reads the shadow's description of where the
 * bitmap was decoded from. UI tests build the YoPuzzle activity, select albums through the
 * WebView's bridge object, and press buttons and grid items, running the looper after each step.
 */
package com.melmetro.android.game.yopuzzle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.melmetro.android.game.yopuzzle.album.AlbumSource;
import com.melmetro.android.game.yopuzzle.album.FavoriteSource;
import com.melmetro.android.game.yopuzzle.board.PuzzleView;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AlbumSourcesTest {
    /**
     * Files the stub server serves. Tests also read them directly to compare bytes and to decode
     * the expected images.
     */
    private static final File IMAGES = new File("stubs/server/images");
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started fresh for each test, because the web album test stops it partway through.
        server = StubServer.start(0, IMAGES);
        AppSettings.getInstance(ctx).setString("server_url", server.baseUrl());
        new AlbumUrls(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts loading a level at 480x800 and waits (10 s at most) for the first answer after 0. */
    static Message load(AlbumSource source, int level) {
        final List<Message> got = new ArrayList<Message>();
        source.startLoading(level, 480, 800, collect(got));
        // 500 rounds of 20 ms give the 10 s limit. Messages with what 0 are skipped, so the first
        // other answer is returned, whether success or failure.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got) {
                if (m.what != 0) return m;
            }
            sleep(20);
        }
        fail("no load answer");
        return null;
    }

    /** A main-thread handler that keeps a copy of each message in got. */
    static Handler collect(final List<Message> got) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The looper recycles a message once handleMessage returns, so a copy is kept
                // instead of m itself.
                got.add(Message.obtain(m));
            }
        };
    }

    /**
     * Turns the checked InterruptedException into an unchecked one, so polling loops and lambdas
     * can call this.
     */
    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A single-method interface, so waitFor can take lambdas.
     */
    interface Check {
        boolean ok();
    }

    /** Runs the main looper until check holds (10 s at most). */
    static void waitFor(Check check) {
        // Uses the same 500 x 20 ms budget as load.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check.ok()) return;
            sleep(20);
        }
        fail("timed out");
    }

    static GameJsBridge bridge(YoPuzzle a) {
        // The page's JavaScript interface registered as "bridge". Tests call it directly to select
        // albums as the page would.
        return (GameJsBridge) shadowOf((WebView) a.findViewById(R.id.web_view)).getJavascriptInterface("bridge");
    }

    static PuzzleGameView gameView(YoPuzzle a) {
        // The content root's first child is the activity's layout, and the game view is one of its
        // direct children. Null when no child is a PuzzleGameView.
        ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof PuzzleGameView) return (PuzzleGameView) root.getChildAt(i);
        }
        return null;
    }

    /** The board of the game page once its picture is in place. */
    static PuzzleView board(YoPuzzle a) {
        final PuzzleGameView gv = gameView(a);
        // The level counts as loaded only once the game view is shown, its first child is a
        // PuzzleView, and that view holds a bitmap.
        waitFor(() -> gv.isShown() && gv.getChildAt(0) instanceof PuzzleView
                && ((PuzzleView) gv.getChildAt(0)).getBitmap() != null);
        return (PuzzleView) gv.getChildAt(0);
    }

    static void tap(View v) {
        // A down and an up 10 ms apart at the same point make a tap. Idling afterwards runs the
        // click that the view posts.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses the positive (true) or negative button of the latest dialog. */
    static String answer(boolean yes) {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, because the click dismisses the dialog.
        String text = shadowOf(d).getMessage().toString();
        d.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    static String from(Message m) {
        // what 1 is the success answer, with the Bitmap in obj.
        assertEquals(1, m.what);
        return shadowOf((Bitmap) m.obj).getDescription();
    }

    @Test
    public void bundledAlbumGivesThemePictures() {
        // Id -1 with type 0 selects the bundled album. Its pictures are named theme resources, as
        // the descriptions checked below show.
        AlbumSource source = AlbumSource.create(ctx, new AlbumInfo("-1", "bundled", 56, 0, null));
        assertEquals(56, source.getLevelCount());
        assertTrue(from(load(source, 1)).contains("theme_cake"));
        assertTrue(from(load(source, 56)).contains("theme_level56"));
    }

    @Test
    public void webAlbumDownloadsCachesAndPreloadsLevels() throws Exception {
        AlbumSource source = AlbumSource.create(ctx, new AlbumInfo("0", "animals", 4, 2, null));
        // A 480x800 request yields 480x640 here, so the picture is not stretched to the requested
        // size.
        Bitmap first = (Bitmap) load(source, 1).obj;
        assertEquals(480, first.getWidth());
        assertEquals(640, first.getHeight());
        // Preloading continues after level 1 is delivered. The test waits up to 10 s for all four
        // levels to be cached.
        for (int i = 0; i < 500 && !source.isFullyCached(); i++) sleep(20);
        assertEquals(4, source.getCachedCount());
        File cache = new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/albums/cache");
        assertTrue(new File(cache, ".nomedia").exists());
        // The cached level 3 matches the server's file byte for byte, even though it is stored
        // under a .webp name.
        assertArrayEquals(Files.readAllBytes(new File(IMAGES, "albums/animals/03-fish.png").toPath()),
                Files.readAllBytes(new File(cache, "animals/3.webp").toPath()));

        // An album the server does not have answers with what 2 instead of a bitmap.
        assertEquals(2, load(AlbumSource.create(ctx, new AlbumInfo("1", "nosuch", 3, 2, null)), 1).what);
        // With the server gone, a new source for the same album must read level 2 from its cache
        // file.
        server.stop();
        String cached = from(load(AlbumSource.create(ctx, new AlbumInfo("0", "animals", 4, 2, null)), 2));
        assertTrue(cached, cached.contains("animals/2.webp"));
    }

    @Test
    public void bottleLoadsItsSingleImageFromTheServer() {
        // Type 5 takes a server path as its id and reports one level, whatever count the album
        // info gives.
        AlbumSource source = AlbumSource.create(ctx, new AlbumInfo("bottle/calm.png", "calm", 0, 5, null));
        assertEquals(1, source.getLevelCount());
        Bitmap bmp = (Bitmap) load(source, 1).obj;
        assertEquals(480, bmp.getWidth());
        assertEquals(640, bmp.getHeight());
        // A missing server file answers with what 2.
        assertEquals(2, load(AlbumSource.create(ctx, new AlbumInfo("bottle/none.png", "none", 0, 5, null)), 1).what);
    }

    @Test
    @Config(shadows = Wallpapers.class)
    public void levelDonePanelSavesPictureAndSetsWallpaper() {
        YoPuzzle a = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        // Selects the bundled album, and board then waits until the level's picture is in place.
        bridge(a).selected_album("-1", "bundled", 56);
        PuzzleView board = board(a);
        PuzzleGameView gv = gameView(a);
        // Ending the game and then tapping the game view opens the level-done panel with its
        // buttons.
        board.finishGame();
        tap(gv);
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // a layout pass
        for (int id : new int[] {R.id.BtnNextLevel, R.id.BtnSavePicture, R.id.BtnSetWallpaper, R.id.BtnMainMenu}) {
            Button b = gv.findViewById(id); // every word shows whole
            // A button's first text line wider than its width minus padding means the label is
            // cut.
            assertTrue(b.getText() + " cut", b.getLayout().getLineWidth(0) <= b.getWidth() - b.getTotalPaddingLeft() - b.getTotalPaddingRight());
        }
        gv.findViewById(R.id.BtnSavePicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String prefix = a.getString(R.string.save_sd_success);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith(prefix));
        // The toast text after the success prefix is the saved file's path.
        File saved = new File(toast.substring(prefix.length()));
        assertTrue(saved.exists());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "YoPuzzle2/favorites"), saved.getParentFile());
        // Saving leaves the panel open, with the next-level button still visible.
        assertEquals(View.VISIBLE, gv.findViewById(R.id.BtnNextLevel).getVisibility());
        // Id -2 with type 1 selects favorites, which must now list exactly the one saved picture.
        AlbumSource favorites = AlbumSource.create(a, new AlbumInfo("-2", "favorites", 1, 1, null));
        assertEquals(1, favorites.getLevelCount());
        Message fav = load(favorites, 1);
        assertTrue(from(fav).contains(saved.getName()));
        Bitmap picture = board.getBitmap(), loaded = (Bitmap) fav.obj;
        // Only the aspect ratio is compared, within 0.01, so the saved size need not match the
        // board's bitmap.
        assertEquals((float) picture.getWidth() / picture.getHeight(), (float) loaded.getWidth() / loaded.getHeight(), 0.01f);

        // The shadow's fields are static and keep their values, so refuse is set before each
        // press.
        Wallpapers.refuse = false;
        gv.findViewById(R.id.BtnSetWallpaper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Setting the wallpaper asks for confirmation first. answer confirms and returns the
        // dialog's message.
        assertEquals(a.getString(R.string.confirm_wallpaper), answer(true));
        assertEquals(a.getString(R.string.wallpaper_success), ShadowToast.getTextOfLatestToast());
        // The identical bitmap object from the board must reach WallpaperManager.
        assertTrue(board.getBitmap() == Wallpapers.image);
        Wallpapers.refuse = true;
        gv.findViewById(R.id.BtnSetWallpaper).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answer(true);
        // An IOException from setBitmap turns into the failure toast, and the panel stays open.
        assertEquals(a.getString(R.string.wallpaper_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, gv.findViewById(R.id.BtnNextLevel).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        gv.findViewById(R.id.BtnSavePicture).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.save_sd_failed), ShadowToast.getTextOfLatestToast());
        // With storage unmounted, the favorites source answers with what 8 instead of a picture.
        assertEquals(8, load(new FavoriteSource(a), 1).what);
        bridge(a).selected_album("-2", "favorites", 1); // no pictures: the game page says so
        // Gives the page one second of looper time to load and show its tip.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        TextView tips = gv.findViewById(R.id.LoadErrorTips);
        assertTrue(tips.isShown());
        assertEquals(a.getString(R.string.text_no_picture), tips.getText().toString());
    }

    /** A level asked for while the loader preloads it is still delivered by that loader. */
    @Test
    public void levelAskedForWhilePreloadingIsDelivered() throws Exception {
        // preloading signals that the preload of level 2 has begun. asked holds that preload in
        // place until the test has requested level 2.
        final CountDownLatch preloading = new CountDownLatch(1), asked = new CountDownLatch(1);
        final String[] files = {"01-cat.png", "02-dog.png", "03-fish.png"};
        AlbumSource source = new AlbumSource() {
            @Override
            public Bitmap loadBitmap(int level, BitmapFactory.Options options) {
                // Only the first bounds pass for level 2 blocks, because the count is then 0, so
                // the later decodes of that level run straight through.
                if (level == 2 && options.inJustDecodeBounds && preloading.getCount() > 0) {
                    preloading.countDown();
                    try {
                        asked.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                // Levels 1 to 3 map to the three server files by position.
                return BitmapFactory.decodeFile(new File(IMAGES, "albums/animals/" + files[level - 1]).getPath(), options);
            }

            @Override
            public boolean isLevelCached(int level) {
                // No level is ever cached, so every level goes through loadBitmap.
                return false;
            }

            @Override
            public String getSourceKey() {
                return "animals";
            }

            @Override
            public boolean isPreloadEnabled() {
                return true;
            }

            @Override
            public int getLevelCount() {
                return files.length;
            }
        };
        assertTrue(from(load(source, 1)).contains(files[0]));
        // After delivering level 1, the loader moves on to preload level 2 and blocks there.
        assertTrue(preloading.await(10, TimeUnit.SECONDS));
        final List<Message> got = new ArrayList<Message>();
        // Level 2 is requested while its preload is still held mid-decode.
        source.startLoading(2, 480, 800, collect(got));
        asked.countDown();
        // Two messages must arrive, and the second must be level 2's picture, so the request was
        // not lost to the running preload.
        waitFor(() -> got.size() == 2);
        assertTrue(from(got.get(1)).contains(files[1]));
    }

    @Test
    public void galleryPhotoStartsGameOnItsAlbumAtItsLevel() throws Exception {
        // Registers Media under the MediaStore authority, so the app's image queries reach this
        // table.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        File dir = Files.createTempDirectory("photos").toFile();
        // Three Pets photos and one Food photo, inserted in this order, so within Pets the _id
        // order is cat, dog, fish.
        String[][] rows = {{"Pets", "animals/01-cat.png"}, {"Food", "fruit/01-apple.png"}, {"Pets", "animals/02-dog.png"},
                {"Pets", "animals/03-fish.png"}};
        for (String[] row : rows) {
            File photo = new File(dir, new File(row[1]).getName());
            Files.copy(new File(IMAGES, "albums/" + row[1]).toPath(), photo.toPath());
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, row[0]);
            v.put(MediaStore.Images.Media.DATA, photo.getPath());
            ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        }
        YoPuzzle a = Robolectric.buildActivity(YoPuzzle.class).setup().get();
        bridge(a).selected_album("-3", "gallery", 1);
        final GridView grid = a.findViewById(R.id.user_gallery_grid);
        // The gallery first shows a grid of two buckets.
        waitFor(() -> grid.getAdapter().getCount() == 2);
        assertTrue(grid.isShown());
        assertEquals("Food", title(grid, 0));
        assertEquals("Pets", title(grid, 1));
        Media.gate = new CountDownLatch(1); // the photo list is filled on the UI thread, each entry with the grid's refresh
        grid.performItemClick(null, 1, 1);
        assertTrue(Media.queried.await(10, TimeUnit.SECONDS)); // the photo query holds the list task
        // The grid's own count must equal its adapter's count while the query is held.
        assertEquals(grid.getCount(), grid.getAdapter().getCount());
        Media.gate.countDown();
        // Once released, the bucket lists a back entry plus its three photos.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        assertEquals(a.getString(R.string.text_back), title(grid, 0));
        // The back entry returns the grid to the two buckets.
        grid.performItemClick(null, 0, 0);
        waitFor(() -> grid.getAdapter().getCount() == 2 && title(grid, 1).equals("Pets"));
        // gate is already at 0, so this second Pets query does not wait.
        grid.performItemClick(null, 1, 1);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        // Position 3 is the third photo in _id order, the fish, and the game must start with that
        // file.
        grid.performItemClick(null, 3, 3);
        String picture = shadowOf(board(a).getBitmap()).getDescription();
        assertTrue(picture, picture.contains(new File(dir, "03-fish.png").getPath()));
    }

    static String title(GridView grid, int position) {
        // Builds a fresh item view for the position in order to read its title.
        View item = grid.getAdapter().getView(position, null, grid);
        return ((TextView) item.findViewById(R.id.album_title)).getText().toString();
    }

    /**
     * Robolectric 4.18.1's own WallpaperManager shadow names android.app.wallpaper.WallpaperDescription,
     * which the SDK 35 jar lacks, so it cannot load; this one keeps the image the app sets, or
     * refuses it as a device may.
     */
    @Implements(WallpaperManager.class)
    public static class Wallpapers {
        /**
         * Static, so these values carry over from one test to the next within a run.
         */
        static Bitmap image;
        static boolean refuse;

        @Implementation
        protected int setBitmap(Bitmap bitmap, Rect crop, boolean backup, int which) throws IOException {
            if (refuse) throw new IOException("refused");
            image = bitmap;
            return 1;
        }
    }

    /** MediaStore stand-in for the test: an in-memory table of images. */
    public static class Media extends ContentProvider {
        /** When set, a query counts down queried and then waits for it. */
        static CountDownLatch gate, queried = new CountDownLatch(1);
        /**
         * Its columns use the names of MediaStore's _data and bucket_display_name, so the app's
         * projections, selections and sort order pass through unchanged.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that starts empty for each provider
            // instance.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, bucket_display_name TEXT, _data TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // With gate set, each query first counts down queried and then waits up to 10 s.
            // queried is created once, and once gate reaches 0 the wait ends at once.
            if (gate != null) {
                queried.countDown();
                try {
                    gate.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The uri is ignored, and every query reads the single images table.
            return db.query("images", projection, selection, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Returns the given uri with the new row id appended.
            return Uri.withAppendedPath(uri, "" + db.insert("images", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
