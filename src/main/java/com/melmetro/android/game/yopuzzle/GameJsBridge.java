/*
 * Exposes @JavascriptInterface methods to WebView script: settings reads and writes through
 * AppSettings, package and device facts, asset files as Base64, and game events turned into
 * Handler messages for the UI. Selection methods check their arguments, pack them into a GameState
 * with an AlbumInfo and sometimes CustomSettings, and post it as the Message obj. Other events
 * send empty messages. setUIHandler must be called first, because every message-sending method
 * returns silently while uiHandler is null.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.melmetro.android.game.yopuzzle.util.Base64Encoder;
import com.melmetro.android.game.yopuzzle.util.Installation;

import java.io.IOException;
import java.io.InputStream;

public class GameJsBridge {

    private Context context;
    private Handler uiHandler;
    private AppSettings localConfig;

    public GameJsBridge(Context context) {
        super();
        this.context = context;

        this.uiHandler = null;

        localConfig = AppSettings.getInstance(this.context);
    }

    /**
     * The cfg_ methods pass key and value straight to AppSettings without any checks, so script
     * picks the key names.
     */
    @JavascriptInterface
    public int cfg_get_int(String key, int defValue) {
        return localConfig.getInt(key, defValue);
    }

    @JavascriptInterface
    public String cfg_get_str(String key, String defValue) {
        return localConfig.getString(key, defValue);
    }

    @JavascriptInterface
    public void cfg_set_bool(String key, boolean value) {
        localConfig.setBoolean(key, value);
    }

    @JavascriptInterface
    public void cfg_set_int(String key, int value) {
        localConfig.setInt(key, value);
    }

    @JavascriptInterface
    public void cfg_set_long(String key, long value) {
        localConfig.setLong(key, value);
    }

    @JavascriptInterface
    public void cfg_set_str(String key, String value) {
        localConfig.setString(key, value);
    }

    @JavascriptInterface
    public void challenge_master( String albumId, String cacheKey, int size, int topic, int mode, int rows, int cols, int cropMethod, int cutType, int cutPath, int cutSetting ) {
        // Accepts only a size of at least 1, topic 1 to 8 and mode 0 to 2, and mode 2 also needs
        // rows and cols of at least 1; for example, topic 9 or mode 3 returns with nothing sent.
        if (uiHandler == null ||
                size < 1 ||
                topic <= 0 || topic >= 9 ||
                mode <= -1 || mode >= 3 ||
                (mode == 2 && (rows < 1 || cols < 1))) {
            return;
        }
        CustomSettings set = new CustomSettings(topic, mode, rows, cols, cropMethod, cutType, cutPath, cutSetting);
        // The AlbumInfo takes 2 as its fourth argument and null as its last, and the GameState
        // mode is always 1; the mode argument reaches the UI only inside CustomSettings.
        AlbumInfo album = new AlbumInfo(albumId, cacheKey, size, 2, null);
        GameState gs = new GameState();
        gs.customSettings = set;
        gs.album = album;
        gs.mode = 1;
        Message msg = new Message();
        msg.what = 9;
        msg.obj = gs;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public String get_device_id() {
        return Installation.getInstallationId(context);
    }

    @JavascriptInterface
    public String get_file_base64(String srcPath) {
        // Reads the asset at srcPath into one buffer sized by available() and Base64-encodes it;
        // an IOException, such as from a missing asset, is swallowed and null is returned.
        String base64 = null;
        try {
            InputStream inputStream = context.getAssets().open(srcPath);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            base64 = Base64Encoder.encode(buffer);
        }
        catch (IOException e) {
        }
        return base64;
    }

    @JavascriptInterface
    public String get_img_data_url(String imgPath) {
        String base64 = get_file_base64(imgPath);
        // The header always says image/jpg whatever the asset holds; a null from get_file_base64
        // stays null rather than becoming a bare prefix.
        return (base64 != null) ? "data:image/jpg;base64," + base64 : null;
    }

    @JavascriptInterface
    public String get_pkg_name() {
        return context.getPackageName();
    }

    @JavascriptInterface
    public int get_platform() {
        return 0;
    }

    @JavascriptInterface
    public int get_price() {
        return 0;
    }

    @JavascriptInterface
    public int get_ver_code() {
        String packageName = context.getPackageName();
        // Any exception from the package lookup is swallowed, and -1 is returned instead of a
        // version code.
        int verCode = -1;
        try{
            verCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch(Exception e) {
        }
        return verCode;
    }

    @JavascriptInterface
    public void on_signin() {
        // This and the other pure event methods (on_signout, review_game, share_game, show_iad,
        // show_rad) post only a message id with no data, and drop the event when no handler is
        // set.
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(11);
    }

    @JavascriptInterface
    public void on_signout() {
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(12);
    }

    @JavascriptInterface
    public void review_game() {
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(7);
    }

    @JavascriptInterface
    public void selected_album(String id, String cacheKey, int count) {
        // id and cacheKey must both be non-empty; id must then parse as a decimal integer, and a
        // NumberFormatException from parseInt is not caught here.
        if (uiHandler == null || id == null || id.length() == 0 ||
                cacheKey == null || cacheKey.length() == 0) {
            return;
        }
        int albumIdVal = Integer.parseInt(id);
        // Ids below -4 are refused, and ids of 0 or more also need a positive count; ids -4 to -1
        // pass with any count.
        if (albumIdVal < -4) {
            return;
        }
        if (albumIdVal >= 0 && count <= 0) {
            return;
        }

        // Ids of 0 or more keep kind 2 and message 4. Id -4 gives kind 4 with message 15, and -3
        // gives kind 3 with message 16. Id -2 gives kind 1 and -1 gives kind 0, both with message
        // 4.
        int albumKind = 2;
        int msgId = 4;
        switch (albumIdVal) {
            case -4:
                msgId = 15;
                albumKind = 4;
                break;
            case -3:
                albumKind = 3;
                msgId = 16;
                break;
            case -2:
                albumKind = 1;
                break;
            case -1:
                albumKind = 0;
                break;
        }
        AlbumInfo album = new AlbumInfo(id, cacheKey, count, albumKind, null);
        GameState gs = new GameState();
        gs.album = album;
        gs.mode = 0;
        Message msg = new Message();
        msg.what = msgId;
        msg.obj = gs;
        uiHandler.sendMessage(msg);
    }

    @JavascriptInterface
    public void selected_bottle(String filePath, String cacheKey, int size, int rows, int cols, int cropMethod, int cutType, int cutPath, int cutSetting) {
        // Accepts size 1 to 8 with rows and cols of at least 1; size takes the first
        // CustomSettings slot, where challenge_master passes topic, and the mode slot is fixed at
        // 2.
        if (uiHandler == null || size < 1 || size == 0 || size >= 9 || rows < 1 || cols < 1) {
            return;
        }
        CustomSettings set = new CustomSettings(size, 2, rows, cols, cropMethod, cutType, cutPath, cutSetting);
        AlbumInfo album = new AlbumInfo();
        // filePath becomes the album id and cacheKey its title; the state goes out as message 10
        // with mode 2.
        album.id = filePath;
        album.title = cacheKey;
        album.sourceType = 5;
        GameState gs = new GameState();
        gs.customSettings = set;
        gs.album = album;
        gs.mode = 2;
        Message msg = new Message();
        msg.what = 10;
        msg.obj = gs;
        uiHandler.sendMessage(msg);
    }

    /**
     * Not exposed to script. It overwrites sourceType on the caller's AlbumInfo with 3 and passes level
     * as the state index.
     */
    public void selected_external_gallery(AlbumInfo album, int level) {
        if (uiHandler == null) {
            return;
        }
        album.sourceType = 3;
        GameState gs = new GameState();
        gs.album = album;
        gs.mode = 0;
        gs.index = level;
        Message msg = new Message();
        msg.what = 4;
        msg.obj = gs;
        uiHandler.sendMessage(msg);
    }

    public void setUIHandler(Handler uiHandler) {
        this.uiHandler = uiHandler;
    }

    @JavascriptInterface
    public void share_game() {
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(19);
    }

    @JavascriptInterface
    public void show_iad(int safeAreaHeight) {
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(82);
    }

    @JavascriptInterface
    public void show_rad(int safeAreaHeight) {
        if (uiHandler != null)
            uiHandler.sendEmptyMessage(81);
    }

    @JavascriptInterface
    public void show_toast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
