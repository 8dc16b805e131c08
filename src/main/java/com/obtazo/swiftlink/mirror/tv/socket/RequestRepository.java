/*
 * Queues outgoing packets for the socket sender and tracks sent requests until their answers
 * arrive or time runs out. Responses and requests wait in two maps and share one rising key
 * counter, so a smaller key always means an earlier entry. getRequest picks the next item without
 * removing it, and onSendSuccessful then removes it, moving it to the sent map if it needs a
 * response. getAndRemoveSentRequestById matches an incoming reply to its request. One timeout
 * runnable, posted on the Handler, sweeps all three maps and fails expired entries; every method
 * locks on this instance.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import android.os.Handler;
import android.util.Pair;

import com.obtazo.swiftlink.mirror.tv.socket.impl.RequestProcessor;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

class RequestRepository {

    /**
     * Requests waiting to be sent, keyed by the shared counter so firstEntry is the oldest.
     */
    private final TreeMap<Integer, Pair<Long, RequestProcessor>> mRequestMap;

    /**
     * Requests already written that still wait for a reply matched by getAndRemoveSentRequestById.
     */
    private final TreeMap<Integer, Pair<Long, RequestProcessor>> mSentRequestMap;

    private final TreeMap<Integer, Pair<Long, RequestProcessor>> mResponseMap;

    private final int TIME_OUT = 10 * 1000;

    private final Handler mHandler;

    private final Executor mTimeoutExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private final Logger mLogger = Logger.getLogger(RequestRepository.class);

    private int mRequestIndex = 0;

    /**
     * Entry handed out by the latest getRequest, kept so onSendSuccessful knows which item went
     * out.
     */
    private Map.Entry<Integer, Pair<Long, RequestProcessor>> mSendingRequest;

    /**
     * True while a timeout check is posted, so at most one runnable is pending on the Handler.
     */
    private AtomicBoolean mPosted = new AtomicBoolean(false);

    private SocketCore mMirrorSocketCore;

    RequestRepository(SocketCore mirrorSocketCore) {
        mRequestMap = new TreeMap<>();
        mSentRequestMap = new TreeMap<>();
        mResponseMap = new TreeMap<>();
        // The no-argument Handler binds to the constructing thread's Looper, so the timeout
        // runnable runs on that thread.
        mHandler = new Handler();
        mMirrorSocketCore = mirrorSocketCore;

    }

    void addResponse(RequestProcessor response) {
        synchronized (this) {
            mResponseMap.put(mRequestIndex++, new Pair<>(System.currentTimeMillis(), response));
            startToCheckTimeout();
        }
    }

    void addRequest(RequestProcessor request) {
        synchronized (this) {
            mRequestMap.put(mRequestIndex++, new Pair<>(System.currentTimeMillis(), request));
            startToCheckTimeout();
        }
    }

    /**
     * Responses go before requests, and within each map the lowest key goes first; the entry stays
     * queued until onSendSuccessful.
     */
    RequestProcessor getRequest() {
        synchronized (this) {
            mSendingRequest = null;
            if (!mResponseMap.isEmpty()) {
                mSendingRequest = mResponseMap.firstEntry();
            } else if (!mRequestMap.isEmpty()) {
                mSendingRequest = mRequestMap.firstEntry();
            }
            return mSendingRequest != null ? mSendingRequest.getValue().second : null;
        }
    }

    boolean hasAvailableRequest() {
        synchronized (this) {
            return mResponseMap.size() > 0 || mRequestMap.size() > 0;
        }

    }

    void onSendSuccessful() {
        synchronized (this) {
            if (mSendingRequest != null) {
                // Pair.equals compares both timestamp and processor, which confirms the head is
                // still the item handed out, since a timeout sweep or clear may have removed it
                // during the send.
                if (!mResponseMap.isEmpty() && mResponseMap.firstEntry().getValue().equals(mSendingRequest.getValue())) {
                    mResponseMap.remove(mSendingRequest.getKey());
                } else if (!mRequestMap.isEmpty() && mRequestMap.firstEntry().getValue().equals(mSendingRequest.getValue())) {
                    mRequestMap.remove(mSendingRequest.getKey());
                    // A request that needs no response is dropped after sending; only the others
                    // wait in the sent map.
                    if (mSendingRequest.getValue().second.needResponse()) {
                        mSentRequestMap.put(mSendingRequest.getKey(), mSendingRequest.getValue());
                    }
                }

                mSendingRequest = null;
            }
        }
    }

    /**
     * Linear scan in key order; the oldest sent request whose isCorrespondingResponse accepts the
     * id is removed and returned, or null if none does.
     */
    RequestProcessor getAndRemoveSentRequestById(byte[] id) {

        synchronized (this) {
            RequestProcessor result = null;
            if (!mSentRequestMap.isEmpty()) {
                for (Integer key : mSentRequestMap.keySet()) {
                    if (mSentRequestMap.get(key).second.isCorrespondingResponse(id)) {
                        result = mSentRequestMap.remove(key).second;
                        break;
                    }
                }
            }
            return result;
        }
    }

    /**
     * Pending responses are dropped without callbacks, unsent requests fail with SelfNetworkDown,
     * sent ones fail with TargetNetworkDown, and the key counter restarts at 0.
     */
    void clear() {
        synchronized (this) {
            if (!mResponseMap.isEmpty()) {
                mResponseMap.clear();
            }

            if (!mRequestMap.isEmpty()) {
                for (Pair<Long, RequestProcessor> value : mRequestMap.values()) {
                    if (value.second.needResponse()) {
                        value.second.onFailed(SocketError.SelfNetworkDown);
                    }
                }
                mRequestMap.clear();
            }

            if (!mSentRequestMap.isEmpty()) {
                for (Pair<Long, RequestProcessor> value : mSentRequestMap.values()) {
                    if (value.second.needResponse()) {
                        value.second.onFailed(SocketError.TargetNetworkDown);
                    }
                }
                mSentRequestMap.clear();
            }

            mSendingRequest = null;
            mRequestIndex = 0;
        }
    }

    /**
     * Only the first caller since the last sweep posts the runnable; later adds rely on that sweep
     * to reschedule.
     */
    private void startToCheckTimeout() {
        if (!mPosted.getAndSet(true)) {
            mHandler.postDelayed(mTimeOutRunnable, TIME_OUT);
        }
    }

    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (RequestRepository.this) {
                long now = System.currentTimeMillis();
                long nextCheckTime = 0;
                ArrayList<Integer> needRemoveKeys = new ArrayList<>();

                // Keys are unique across the three maps, so merging loses nothing and orders all
                // entries by age together.
                TreeMap<Integer, Pair<Long, RequestProcessor>> checkMap = new TreeMap<>();
                checkMap.putAll(mSentRequestMap);
                checkMap.putAll(mRequestMap);
                checkMap.putAll(mResponseMap);

                if (!checkMap.isEmpty()) {
                    Set<Integer> keys = checkMap.keySet();
                    // keys follow insertion order, so the first entry not yet expired sets the next check
                    for (Integer key : keys) {
                        Pair<Long, RequestProcessor> pair = checkMap.get(key);
                        if (now - pair.first >= TIME_OUT) {
                            needRemoveKeys.add(key);
                        } else {
                            // For example, an entry stamped 1000 and checked at 6000 has waited
                            // 5000 ms, so the next sweep is posted 1000 + 10000 - 6000 = 5000 ms
                            // later.
                            nextCheckTime = pair.first + TIME_OUT - now;
                            break;
                        }
                    }
                }

                if (!needRemoveKeys.isEmpty()) {
                    for (final Integer key : needRemoveKeys) {
                        SocketError error;
                        final RequestProcessor request;
                        // Unsent items count as a local network failure, while a sent request with
                        // no reply counts as the target being down.
                        if (mResponseMap.containsKey(key)) {
                            error = SocketError.SelfNetworkDown;
                            request = mResponseMap.remove(key).second;
                            mLogger.error("mResponseMap timeout SelfNetworkDown:");
                        } else if (mRequestMap.containsKey(key)) {
                            error = SocketError.SelfNetworkDown;
                            request = mRequestMap.remove(key).second;
                            mLogger.error("mRequestMap timeout SelfNetworkDown:");
                        } else {
                            error = SocketError.TargetNetworkDown;
                            request = mSentRequestMap.remove(key).second;
                        }

                        if (request != null) {
                            if (request.needResponse()) {
                                // onFailed runs on the executor so callbacks do not run on the
                                // Handler thread while this lock is held.
                                mTimeoutExecutor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        request.onFailed(error);
                                    }
                                });
                            }

                            // An unanswered sent request drops the whole connection through the
                            // socket core.
                            if (SocketError.TargetNetworkDown == error) {
                                mMirrorSocketCore.disconnect();
                            }
                        }
                    }
                }

                // When nothing unexpired remains, the flag is cleared so the next add posts a
                // fresh sweep.
                if (nextCheckTime > 0) {
                    mHandler.postDelayed(mTimeOutRunnable, nextCheckTime);
                } else {
                    mPosted.set(false);
                }
            }
        }
    };
}
