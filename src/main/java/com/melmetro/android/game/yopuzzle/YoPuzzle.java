/*
 * Builds every page once in onCreate inside one FrameLayout and keeps them in pages; showPage then
 * hides all of them, shows one, and chooses menu or game music. Panels post messages to handler,
 * and onMessage turns them into page changes, portal loads, dialogs, intents and game starts.
 * startGame and playGame create the PuzzleGame and PuzzleActions that the game view plays and that
 * onPause and onResume save and reload. page records the visible page, so the lifecycle and the
 * back key act on the game only while it is shown.
 */
package com.melmetro.android.game.yopuzzle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.vending.licensing.LicenseChecker;
import com.melmetro.android.game.yopuzzle.album.AlbumSource;
import com.melmetro.android.game.yopuzzle.panel.GalleryView;
import com.melmetro.android.game.yopuzzle.panel.GameSelectPanel;
import com.melmetro.android.game.yopuzzle.panel.NavigationBar;
import com.melmetro.android.game.yopuzzle.panel.PathView;
import com.melmetro.android.game.yopuzzle.panel.SavedGamesView;
import com.melmetro.android.game.yopuzzle.panel.TourHelpPanel;
import com.melmetro.android.game.yopuzzle.util.DeviceUtil;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

/**
 * The one Activity: it creates every panel with its own handler and shows one page at a time.
 * Message 1 names the page in arg1 (0 game select, 3 custom games, 8 tour); the other pages are
 * opened by their own messages.
 */
public class YoPuzzle extends Activity {
    /**
     * These are keys into pages, not positions; PAGE_ALBUMS and PAGE_CUSTOM map to the same web
     * page view.
     */
    public static final int PAGE_SELECT = 0;
    public static final int PAGE_ALBUMS = 2;
    public static final int PAGE_CUSTOM = 3;
    public static final int PAGE_TOUR = 8;
    public static final int PAGE_SAVED = 9;
    public static final int PAGE_GALLERY = 10;
    public static final int PAGE_SEARCH = 11;
    public static final int PAGE_GAME = 12;

    private final SparseArray<View> pages = new SparseArray<View>();
    /**
     * Stays -1 only until the first showPage in onCreate.
     */
    private int page = -1;
    /**
     * Type and mode chosen last on game select; album games started by message 4 use them, and the
     * portal URL carries gameType.
     */
    private int gameType = 1;
    private int gameMode = 0;

    private AppSettings settings;
    private SoundManager sound;
    private TourHelpPanel tourPanel;
    private SavedGamesView savedGames;
    private GalleryView galleryView;
    private PathView pathView;
    private WebView webView;
    private GameJsBridge bridge;
    private PuzzleGameView gameView;
    private PuzzleActions actions;

    /**
     * Bound to the main looper, so every message runs onMessage on the UI thread whichever thread
     * sent it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onMessage(msg);
        }
    };

    /**
     * Sends what, arg1 and arg2 to h with no object.
     */
    public static void postMessage(Handler h, int what, int arg1, int arg2) {
        // obtainMessage takes a Message from the global pool rather than allocating a new one.
        h.sendMessage(h.obtainMessage(what, arg1, arg2));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Stored before any panel is built, so the static sizes are ready when the panels are
        // created.
        DeviceUtil.screenWidth = dm.widthPixels;
        DeviceUtil.screenHeight = dm.heightPixels;
        DeviceUtil.density = dm.density;

        settings = AppSettings.getInstance(this);
        // Counts each onCreate; setLong also reloads the settings fields.
        settings.setLong("launchCount", settings.launchCount + 1);
        sound = SoundManager.getInstance(this);
        sound.setSoundEnabled(settings.soundEnabled);
        sound.setMusicEnabled(settings.musicEnabled);
        // Loads the static base URL before any panel can resolve or fetch.
        new AlbumUrls(this);
        // Favourites, the web album cache and the device gallery use the shared storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The grant result is not awaited; setup continues at once.
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        View select = addPage(root, PAGE_SELECT, R.layout.game_select);
        new GameSelectPanel(this, select, handler);
        select.findViewById(R.id.BtnSavedGames).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sound.playClickSound();
                showPage(PAGE_SAVED);
            }
        });
        tourPanel = new TourHelpPanel(this, addPage(root, PAGE_TOUR, R.layout.tour_help), handler);
        savedGames = new SavedGamesView(this, addPage(root, PAGE_SAVED, R.layout.saved_games), handler);
        addPage(root, PAGE_GALLERY, R.layout.user_gallery);
        new ImageSearchController(this, addPage(root, PAGE_SEARCH, R.layout.image_search), handler);

        View web = addPage(root, PAGE_ALBUMS, R.layout.web_page);
        // The same view goes under a second key, so showing either id shows the web page; showPage
        // adds the path preview only for PAGE_CUSTOM.
        pages.put(PAGE_CUSTOM, web);
        ((ViewGroup) web.findViewById(R.id.nav_container)).addView(new NavigationBar(this, handler).getView());
        pathView = new PathView(this);
        pathView.setGrid(FeatureGate.DEFAULT_GRID_SIZE, FeatureGate.DEFAULT_GRID_SIZE, 0, 0);
        ((ViewGroup) web.findViewById(R.id.path_container)).addView(pathView);
        webView = web.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        bridge = new GameJsBridge(this);
        bridge.setUIHandler(handler);
        // Pages loaded into webView can call bridge's exposed methods through the JavaScript name
        // "bridge".
        webView.addJavascriptInterface(bridge, "bridge");

        gameView = new PuzzleGameView(this, handler);
        // Added straight to root and registered under PAGE_GAME, so showPage hides and shows it
        // like the inflated pages.
        root.addView(gameView);
        pages.put(PAGE_GAME, gameView);

        showPage(PAGE_SELECT);
        // Messages 13 and 14 on this handler show the not-licensed dialog, which closes the
        // Activity when dismissed.
        new LicenseChecker(this).checkAccess(new LicenseCallback(this, handler));
    }

    private View addPage(ViewGroup root, int id, int layout) {
        View v = getLayoutInflater().inflate(layout, root, false);
        root.addView(v);
        pages.put(id, v);
        return v;
    }

    /**
     * Game music on the game page, menu music on the others.
     */
    private static int musicFor(int p) {
        // Track 2 plays on the game page and track 1 on every other page.
        return p == PAGE_GAME ? 2 : 1;
    }

    private void showPage(int p) {
        int music = musicFor(p);
        // Moving between menu pages keeps the current track playing instead of restarting it.
        if (sound.getCurrentMusicId() != music) {
            sound.playMusic(music);
        }
        page = p;
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).setVisibility(View.GONE);
        }
        // Hiding every page first and then showing p works even though one view sits under two
        // keys.
        pages.get(p).setVisibility(View.VISIBLE);
        pathView.setVisibility(p == PAGE_CUSTOM ? View.VISIBLE : View.GONE);
        if (p == PAGE_SAVED) {
            savedGames.refresh();
        }
    }

    /**
     * Loads a page of the portal into the web page and shows it.
     */
    private void showPortal(String path, int p) {
        // Example: path "custom" with gameType 1 gives resolve("custom?game=1", null), that is
        // baseUrl + "custom?game=1".
        webView.loadUrl(AlbumUrls.resolve(path + "?game=" + gameType, null));
        showPage(p);
    }

    private void onMessage(Message msg) {
        switch (msg.what) {
        case 0:
            // obj is the CustomSettings chosen on the select page; only its type and mode are
            // kept, for album games started by message 4.
            CustomSettings chosen = (CustomSettings) msg.obj;
            gameType = chosen.gameType;
            gameMode = chosen.gameMode;
            showPortal("portal", PAGE_ALBUMS);
            break;
        case 1:
            // arg2 carries the tour number for PAGE_TOUR and the game type for PAGE_CUSTOM; any
            // other arg1 is shown directly and must be a registered page id.
            if (msg.arg1 == PAGE_TOUR) {
                tourPanel.setTour(msg.arg2);
                showPage(PAGE_TOUR);
            } else if (msg.arg1 == PAGE_CUSTOM) {
                gameType = msg.arg2;
                showPortal("custom", PAGE_CUSTOM);
            } else {
                showPage(msg.arg1);
            }
            break;
        case 3:
        case 7:
            // store_url is a format string filled with the package name; if no app handles the
            // intent, openIntent drops the request.
            openIntent(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(getString(R.string.store_url), getPackageName()))));
            break;
        case 4:
            startGame((GameState) msg.obj, gameType, gameMode);
            break;
        case 5:
            showPage(PAGE_SELECT);
            break;
        case 6:
            showSoundDialog();
            break;
        case 8:
            String version = "";
            try {
                // On any failure the version stays empty and the dialog still shows.
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {
            }
            new AlertDialog.Builder(this).setTitle(R.string.text_about)
                    .setMessage(getString(R.string.text_version, getString(R.string.app_name), version))
                    .setPositiveButton(android.R.string.ok, null).show();
            break;
        case 9:
            GameState challenge = (GameState) msg.obj;
            // A challenge uses its own saved type and mode, not the ones chosen last.
            startGame(challenge, challenge.customSettings.gameType, challenge.customSettings.gameMode);
            break;
        case 10:
            GameState bottle = (GameState) msg.obj;
            // A drift bottle keeps its own type but always plays in mode 2.
            startGame(bottle, bottle.customSettings.gameType, 2);
            break;
        case 11:
        case 12:
        case 20:
            webView.reload();
            break;
        case 13:
        case 14:
            // The dialog cannot be cancelled and finish runs on dismiss, so pressing OK ends the
            // Activity.
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.msg_not_licensed)
                    .setCancelable(false).setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
            break;
        case 15:
            showPage(PAGE_SEARCH);
            break;
        case 16:
            if (galleryView != null) {
                // The previous GalleryView is destroyed before a new one is built over the same
                // page view.
                galleryView.onDestroy();
            }
            galleryView = new GalleryView(this, pages.get(PAGE_GALLERY), bridge);
            showPage(PAGE_GALLERY);
            break;
        case 17:
            PuzzleGame saved = (PuzzleGame) msg.obj;
            // Resumes a saved game, rebuilding the AlbumSource from the saved album.
            playGame(saved, AlbumSource.create(this, saved.album));
            break;
        case 18:
            String path = (String) msg.obj;
            new PuzzleGame(this).deleteFiles(path);
            // Clearing filePath keeps onResume from reloading the files just deleted.
            if (gameView.isSameImage(path)) {
                actions.state.filePath = null;
            }
            // Refreshed so that the deleted entry disappears from the list.
            savedGames.refresh();
            break;
        case 19:
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
            openIntent(Intent.createChooser(share, getString(R.string.app_name)));
            break;
        case 80:
        case 81:
        case 82:
            // Ad points: no ad service here, so nothing is shown.
            break;
        }
    }

    private void openIntent(Intent intent) {
        try {
            // A missing handler app is not treated as an error; the action simply does nothing.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }

    private void startGame(GameState gs, int type, int mode) {
        PuzzleGame game = new PuzzleGame(this);
        game.init(type, mode, gs.mode, gs.album, gs.customSettings);
        // A positive index chooses the level. Otherwise an image-search album resumes at its
        // searcher's level, and if neither applies the level set by init stays.
        if (gs.index > 0) {
            game.currentLevel = gs.index;
        } else if (gs.album.searcher != null) {
            game.currentLevel = gs.album.searcher.level;
        }
        playGame(game, AlbumSource.create(this, gs.album));
    }

    private void playGame(PuzzleGame game, AlbumSource source) {
        // levelCount is set first, so it is in place when startLevel runs; actions is kept for
        // onResume and for message 18.
        game.levelCount = source.getLevelCount();
        actions = new PuzzleActions(this, game, source);
        game.startLevel();
        gameView.setGameData(actions);
        showPage(PAGE_GAME);
    }

    private void showSoundDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        addCheckBox(box, R.string.text_sound, settings.soundEnabled, false);
        addCheckBox(box, R.string.text_music, settings.musicEnabled, true);
        new AlertDialog.Builder(this).setTitle(R.string.settings).setView(box)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * One switch of the sound dialog; the choice is kept in AppSettings.
     */
    private void addCheckBox(LinearLayout box, int text, boolean checked, final boolean music) {
        CheckBox cb = new CheckBox(this);
        cb.setText(text);
        cb.setChecked(checked);
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean on) {
                if (music) {
                    settings.setBoolean("musicEnabled", on);
                    sound.setMusicEnabled(on);
                    if (on) {
                        // Turning music on starts the track for the page now shown; turning it off
                        // releases the player.
                        sound.playMusic(musicFor(page));
                    } else {
                        sound.releaseMusic();
                    }
                } else {
                    settings.setBoolean("soundEnabled", on);
                    sound.setSoundEnabled(on);
                }
            }
        });
        box.addView(cb);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a running game is saved and paused; music is paused on every page.
        if (page == PAGE_GAME) {
            gameView.saveGame();
            gameView.onPause();
        }
        sound.pauseMusic();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page == PAGE_GAME) {
            PuzzleGame game = actions.state;
            // A game with files on disk is reloaded from them before its level restarts; without
            // files, the level restarts from the game in memory.
            if (game.filePath != null) {
                game.load(game.filePath);
            }
            game.startLevel();
            gameView.setGameData(actions);
            gameView.resumeGame();
        }
        sound.resumeMusic();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (galleryView != null) {
            // Releases the gallery panel only if one was ever opened.
            galleryView.onDestroy();
        }
        sound.releaseMusic();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && page == PAGE_GAME) {
            // Back inside a game is left to the game view.
            return gameView.onKeyDown(keyCode, event);
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && page != PAGE_SELECT) {
            // On any other page, back returns to game select; on game select the default handling
            // applies.
            showPage(PAGE_SELECT);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
