/*
 * Logs a failed store-page launch with the exception's text through RateMeDialog's shared logger.
 */
package com.obtazo.swiftlink.mirror.tv.ui.dialog;

class RateMeFailureListener {
    public void onFailure(Exception e) {
        RateMeDialog.mLogger.info("showGooglePlayRating fail, e:" + e.toString());
    }
}
