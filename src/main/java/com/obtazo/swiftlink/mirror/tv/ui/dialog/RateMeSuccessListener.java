/*
 * Logs a fixed success message through RateMeDialog's shared logger; the Void argument is ignored.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

class RateMeSuccessListener {
    public void onSuccess(Void aVoid) {
        RateMeDialog.mLogger.info("showGooglePlayRating success");
    }
}
