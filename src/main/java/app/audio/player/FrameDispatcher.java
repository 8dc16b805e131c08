/*
 * Fans out raw audio byte arrays from one shared dispatcher to every registered
 * AudioFrameListener. Producers call dispatch, and listeners such as players add and remove
 * themselves with register and unregister.
 */
package app.audio.player;

import java.util.concurrent.CopyOnWriteArraySet;

public class FrameDispatcher {
    private static FrameDispatcher instance;
    private final CopyOnWriteArraySet<AudioFrameListener> listeners = new CopyOnWriteArraySet<>();

    private FrameDispatcher() {
    }

    public static FrameDispatcher getInstance() {
        if (instance == null) {
            synchronized (FrameDispatcher.class) {
                if (instance == null) {
                    instance = new FrameDispatcher();
                }
            }
        }
        return instance;
    }

    public void register(AudioFrameListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Runs on the caller's thread and hands the same array instance to each listener in turn, so a
     * slow listener delays the others.
     */
    public void dispatch(byte[] audioBytes) {
        for (AudioFrameListener listener : listeners) {
            listener.onAudioData(audioBytes);
        }
    }

    public void unregister(AudioFrameListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

}
