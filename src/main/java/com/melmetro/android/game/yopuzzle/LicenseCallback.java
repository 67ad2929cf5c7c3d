/*
 * Records the outcome of a license check in licenseStatus and responseCode, with a LicenseStore
 * keeping the time of the last success and a count of startups since then. a resets that count, b
 * adds one and may send 13 or 14, and c always sends 13.
 */
package com.melmetro.android.game.yopuzzle;

import android.content.Context;
import android.os.Handler;

import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.melmetro.android.game.yopuzzle.util.LicenseStore;

public class LicenseCallback implements LicenseCheckerCallback {

    public int licenseStatus = 0;
    public int responseCode = 0;

    private LicenseStore store;
    private final Handler handler;

    public LicenseCallback(Context context, Handler handler) {
        this.store = new LicenseStore(context);
        this.handler = handler;
    }

    @Override
    public void a(int i) {
        responseCode = i;
        licenseStatus = 0;

        // remember the successful check and reset the startup counter
        store.setLastVerified(System.currentTimeMillis());
        store.setStartupCount(0);
        store.save();
    }

    @Override
    public void b(int i) {
        responseCode = i;
        licenseStatus = 2;

        long ms = store.getLastVerified();
        int count = store.getStartupCount() + 1;
        store.setStartupCount(count);
        store.save();
        // With no stored success, the fourth and later counted startups send 13. With a stored
        // success, more than 20 startups or over 48 hours (48*3600*1000 ms) since it set status 1
        // and send 14; a success 50 hours ago triggers this on the next call.
        if (ms <= 0) {
            if (count > 3) {
                handler.sendEmptyMessage(13);
            }
        } else if (count > 20 || (System.currentTimeMillis() - ms) > 48 * 3600L * 1000) {
            // give user 2 day period since the last successful check.
            // each successful license check will set startupCount to zero.
            licenseStatus = 1;
            handler.sendEmptyMessage(14);
        }
    }

    @Override
    public void c(int i) {
        responseCode = i;
        licenseStatus = 3;
        handler.sendEmptyMessage(13);
    }

}
