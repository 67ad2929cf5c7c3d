/*
 * Server helpers that share one static base URL. The constructor reads the URL from AppSettings;
 * resolve builds addresses from it, fetch and submitScore send their HTTP exchange through
 * request, and encode/decode handle save-file text. An AlbumUrls must be constructed before
 * resolve, fetch or submitScore are used, because they read baseUrl without loading it. The
 * network calls block, so they belong off the UI thread.
 */
package com.melmetro.android.game.yopuzzle;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import com.melmetro.android.game.yopuzzle.util.StorageUtils;
import com.melmetro.android.game.yopuzzleKidsTurn.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds every server URL from the base URL in the setting "server_url" (default R.string.server_url),
 * talks to the server, and encodes save files.
 */
public class AlbumUrls {
    /**
     * Shared by every instance and every static call; each constructor overwrites it with the
     * current setting.
     */
    private static String baseUrl;

    /**
     * (Re)reads the server base URL that the static methods use.
     */
    public AlbumUrls(Context context) {
        baseUrl = AppSettings.getInstance(context).getString("server_url", context.getString(R.string.server_url));
    }

    /**
     * Base64 (no line breaks) of the UTF-8 bytes of text.
     */
    public static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * The text whose encode() is code, or null when code is not such an encoding.
     */
    public static String decode(String code) {
        try {
            String text = new String(Base64.decode(code, Base64.NO_WRAP), StandardCharsets.UTF_8);
            // Re-encoding must give back exactly code, so input that is invalid UTF-8 or
            // non-canonical Base64 yields null; for any text t, decode(encode(t)) returns t.
            return encode(text).equals(code) ? text : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * An absolute path is kept as it is; a level names the level image of album path, otherwise
     * path is a file on the server.
     */
    public static String resolve(String path, String level) {
        // Any path starting with "http" (so also "https") is used unchanged. Otherwise path
        // "animals" with level "3" gives baseUrl + "albums/animals/3", and "score" with level null
        // gives baseUrl + "score". A level is appended even to an absolute path.
        String url = path.startsWith("http") ? path : baseUrl + (level != null ? "albums/" + path : path);
        return level != null ? url + "/" + level : url;
    }

    /**
     * Blocking GET of resolve(path, null); the body, or null on any failure.
     */
    public static String fetch(String path) {
        return request(resolve(path, null), null);
    }

    /**
     * Blocking form POST of a score; true only when the server accepted it.
     */
    public boolean submitScore(String albumId, int game, int gameMode, int totalScore, int totalTime, String playerName,
            int rows, int cols, int shape, int rotation, int style, int distortion) {
        try {
            String form = "album=" + URLEncoder.encode(albumId, "UTF-8") + "&game=" + game + "&mode=" + gameMode
                    + "&score=" + totalScore + "&time=" + totalTime + "&name=" + URLEncoder.encode(playerName, "UTF-8")
                    + "&rows=" + rows + "&cols=" + cols + "&shape=" + shape + "&rotation=" + rotation
                    + "&style=" + style + "&distortion=" + distortion;
            String resp = request(baseUrl + "score", form);
            // Any exception lands in the catch and gives false, such as a body that is not JSON or
            // has no "err".
            return resp != null && new JSONObject(resp).getInt("err") == 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The name of the device's first Google account, or null when there is none.
     */
    public static String getAccountName(Context context) {
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        return accounts.length > 0 ? accounts[0].name : null;
    }

    /**
     * GET, or POST of form when it is not null; the UTF-8 body of a 200 answer, else null.
     */
    private static String request(String url, String form) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Connecting and reading each get 15 seconds, so a stalled server ends in the null
            // result.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (form != null) {
                // Writing a body makes HttpURLConnection send a POST; without a form the request
                // stays a GET.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            // Non-200 answers and network failures both give null, so callers cannot tell them
            // apart.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            StorageUtils.copyStream(in, body);
            in.close();
            return body.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            // Runs on every path, including the early return and exceptions.
            if (conn != null) conn.disconnect();
        }
    }
}
