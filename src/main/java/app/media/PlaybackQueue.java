/*
 * Ordered list of playlist items with a cursor marking the one to play, plus a source URI and an
 * autoplay flag set at construction. getNextItem and getPreviousItem return null at the ends.
 * moveNext and movePrevious rely on them, so the cursor never steps outside the list. applyAction
 * records the last action and turns Seek, Next and Prev into a stored position or a cursor move.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

public final class PlaybackQueue {


    private List<PlaylistItem> items = new ArrayList<>();

    private int currentIndex = 0;

    private int initialIndex = 0;

    private RepeatMode repeatMode = RepeatMode.NORMAL;

    private PlaybackAction currentAction = PlaybackAction.None;

    private int seekPosition = 0;

    private boolean autoplay = false;

    private String uri;

    /**
     * The caller's list is stored, not copied, and the index is not checked; an out-of-range index
     * makes getCurrentItem throw IndexOutOfBoundsException.
     */
    public PlaybackQueue(List<PlaylistItem> items, int index, boolean autoplay, String uri) {
        this.items = items;
        resetIndex(index);
        this.autoplay = autoplay;
        this.uri = uri;
    }

    private void resetIndex(int index) {
        initialIndex = index;
        currentIndex = index;
    }

    public PlaylistItem getCurrentItem() {
        return items.get(currentIndex);
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public PlaylistItem getNextItem() {
        int index = currentIndex + 1;
        if (index <= items.size() - 1) return items.get(index);
        return null;
    }

    public PlaylistItem getPreviousItem() {
        int index = currentIndex - 1;
        if (index >= 0 && index <= items.size() - 1) return items.get(index);
        return null;
    }

    public String getUri() {
        return uri;
    }

    public boolean moveNext() {
        if (getNextItem() == null) return false;
        currentIndex++;
        return true;
    }

    public boolean movePrevious() {
        if (getPreviousItem() == null) return false;
        currentIndex--;
        return true;
    }

    /**
     * At either end, Next and Prev leave the cursor unchanged but still become the current action.
     * Play, Pause, Stop and SetUri are only recorded, and value is read only for Seek.
     */
    public void applyAction(PlaybackAction action, int value) {
        currentAction = action;
        switch (action) {
            case Seek:
                this.seekPosition = value;
                break;
            case Next:
                moveNext();
                break;
            case Prev:
                movePrevious();
                break;
            default:
                break;
        }

    }


    public enum PlaybackAction {

        None,

        Play,

        Pause,

        Stop,

        Seek,

        Next,

        Prev,

        SetUri
    }

    public enum RepeatMode {

        NORMAL,

        REPEAT_ONE,

        REPEAT_ALL,

        SHUFFLE_NORMAL,

        SHUFFLE_REPEAT_ONE,

        SHUFFLE_REPEAT_ALL
    }
}
