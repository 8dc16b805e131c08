/*
 * Process-wide fan-out for raw audio chunks: players register themselves, and
 * reportAudioDataReceived hands each chunk array to every registered listener in turn, on the
 * caller's thread. The copy-on-write set lets listeners register or unregister while a report is
 * running; that report keeps iterating over the set as it was when it began.
 */
package com.obtazo.swiftlink.mirror.tv.mirror.audio;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArraySet;

public class RawDataProviderManager
{
    private static RawDataProviderManager mInstance;
    private final CopyOnWriteArraySet<IRawDataProvider> mAudioDataReceiveListeners = new CopyOnWriteArraySet<IRawDataProvider>();

    private RawDataProviderManager()
    {}

    public static RawDataProviderManager getInstance()
    {
        if (mInstance == null)
        {
            synchronized (RawDataProviderManager.class)
            {
                if (mInstance == null)
                {
                    mInstance = new RawDataProviderManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Register audio data receive listener
     * @param listener
     */
    public void registerAudioDataReceiveListener(IRawDataProvider listener)
    {
        // Null is ignored, and a listener already present is not added twice.
        if (listener != null
                && ! mAudioDataReceiveListeners.contains(listener))
        {
            mAudioDataReceiveListeners.add(listener);
        }
    }

    /**
     * Unregister audio data receive listener
     * @param listener
     */
    public void unregisterAudioDataReceiveListener(IRawDataProvider listener)
    {
        if (listener != null)
        {
            mAudioDataReceiveListeners.remove(listener);
        }
    }

    public void reportAudioDataReceived( byte[] bytes )
    {
        Iterator<IRawDataProvider> iterator = mAudioDataReceiveListeners.iterator();
        while (iterator.hasNext())
        {
            // The same array instance goes to every listener, so a listener that keeps it, such as
            // RawDataPlayer's queue, shares it with the others.
            iterator.next().onAudioDataReceived(bytes);
        }
    }


}
