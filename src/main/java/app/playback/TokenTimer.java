package app.playback;

import android.content.Context;

public class TokenTimer extends PollingTimer{

    /**
     * token as 0, to detect all of token has been initialized
     */
    private int token = 0;

    public TokenTimer(Context context) {
        super(context);
    }

    /**
     * Zero never matches, so messages carrying the initial token are always rejected.
     */
    public boolean isCurrentToken(int messageToken) {
        return messageToken != 0 && messageToken == token;
    }

    public void setToken(int token) {
        this.token = token;
    }
}
