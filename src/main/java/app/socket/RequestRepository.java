/*
 * Tracks outgoing packages through three id-ordered queues: responses and requests waiting to be
 * sent, and sent requests waiting for an acknowledgement. The sender calls peekFirst, writes the
 * package, then calls removeCurrent, which drops the entry or moves an ack-requiring request to
 * the ack queue; takeMatching removes an acknowledged one. A single Handler-posted check fails
 * entries older than TIME_OUT and reports a status to packages that want one. When an ack never
 * arrives, it also asks the owning SocketCore to disconnect. The maps and curEntry are only
 * touched while holding the instance lock.
 */
package app.socket;

import android.os.Handler;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.message.ProtocolPackage;

import org.apache.log4j.Logger;

/**
 * 发送队列mRequestMap-->等待确认队列mTargetMap-->完成
 * 发送队列mResponseMap-->完成
 */
class RequestRepository {
    /**
     * One limit covers all three queues and is counted from when the entry was first queued;
     * moving a request to mTargetMap keeps its original timestamp.
     */
    private final int TIME_OUT = 10 * 1000; //10s  10s时间内没有收到对方ack数据，认为网络断开

    private final Executor threadPool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

    private final Logger logger = Logger.getLogger("RequestRepository");
    private SocketCore listener;

    /**
     * One counter feeds all three maps, so keys never collide across them and ascending key order
     * follows queueing order.
     */
    private int curId = 0;
    private final TreeMap<Integer, Pair<Long, ProtocolPackage>> mRequestMap = new TreeMap<>();
    private final TreeMap<Integer, Pair<Long, ProtocolPackage>> mTargetMap = new TreeMap<>();
    private final TreeMap<Integer, Pair<Long, ProtocolPackage>> mResponseMap = new TreeMap<>();

    /**
     * Entry returned by the last peekFirst, remembered so removeCurrent knows what was just sent.
     */
    private Map.Entry<Integer, Pair<Long, ProtocolPackage>> curEntry;

    /**
     * Built without a Looper argument, so it binds to the creating thread's Looper and the timeout
     * check runs there.
     */
    private final Handler timer = new Handler();
    /**
     * True while a check is posted, which keeps at most one check pending.
     */
    private AtomicBoolean timerStarted = new AtomicBoolean(false);

    RequestRepository(SocketCore listener) {
        this.listener = listener;
    }

    /**
     * Walks all queued entries in id order, fails each one older than TIME_OUT, and stops at the
     * first still-young entry, whose remaining time becomes the next delay.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (RequestRepository.this) {
                long curTime = System.currentTimeMillis();
                long nextCheckTime = 0;

                ArrayList<Integer> needRemoveIds = new ArrayList<>();
                TreeMap<Integer, Pair<Long, ProtocolPackage>> timeoutMap = new TreeMap<>();
                // Ids are unique across the maps, so merging loses nothing and yields one
                // id-ordered view.
                timeoutMap.putAll(mTargetMap);
                timeoutMap.putAll(mRequestMap);
                timeoutMap.putAll(mResponseMap);

                if (!timeoutMap.isEmpty()) {
                    for (int id : timeoutMap.keySet()) {
                        Pair<Long, ProtocolPackage> value = timeoutMap.get(id);

                        if ((curTime - value.first) >= TIME_OUT) {
                            needRemoveIds.add(id);
                        } else {
                            // For example, an entry stamped at 1000 and checked at 5000 leaves
                            // 1000 + 10000 - 5000 = 6000 ms; this is always positive here because
                            // the entry has not yet expired.
                            nextCheckTime = value.first + TIME_OUT - curTime;
                            break;
                        }
                    }
                }

                if (!needRemoveIds.isEmpty()) {
                    for (int id : needRemoveIds) {
                        ProtocolPackage callbackPackage = null;
                        NetworkStatus error;

                        // The response map is checked first, then the request map; an id found in
                        // neither must be waiting in mTargetMap.
                        if (mResponseMap.containsKey(id)) {
                            //mResponseMap超时，说明收到对方的ack或响应，但是自己发送后段网络不稳定
                            error = NetworkStatus.SelfNetworkDown;
                            callbackPackage = mResponseMap.remove(id).second;
                            logger.error("mResponseMap timeout SelfNetworkDown:");
                        } else {
                            if (!mRequestMap.containsKey(id)) {
                                //mTargetMap超时，说明自己发送已经完全发送，但是收不到对方的ack或者响应，TargetDown
                                error = NetworkStatus.TargetNetworkDown;
                                callbackPackage = mTargetMap.remove(id).second;
                            } else {
                                //mRequestMap超时，说明自己发送的时候网络不稳定，对方收不到
                                error = NetworkStatus.SelfNetworkDown;
                                callbackPackage = mRequestMap.remove(id).second;
                                logger.error("mRequestMap timeout SelfNetworkDown:");
                            }
                        }

                        if (callbackPackage != null) {
                            // Only packages that want an ack receive a status, and it is posted to
                            // the pool so the callback does not run inside this lock.
                            if (callbackPackage.isAckRequired()) {
                                final ProtocolPackage finalCallbackPackage = callbackPackage;
                                final NetworkStatus finalError = error;
                                threadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalCallbackPackage.setCallback(finalError);
                                    }
                                });
                            }

                            // A missing ack is treated as the peer being gone, so the whole link
                            // is torn down.
                            if (NetworkStatus.TargetNetworkDown == error) {
                                listener.disconnect();
                            }
                        }
                    }
                }

                if (nextCheckTime > 0) {
                    timer.postDelayed(timeoutRunnable, nextCheckTime);
                } else {
                    // Nothing young remains, so the flag is cleared and the next add arms a fresh
                    // check; getAndSet in scheduleTimeout lets only the caller that flips it back
                    // to true post that check.
                    timerStarted.set(false);
                }
            }
        }
    };

    private void scheduleTimeout() {
        if (!timerStarted.getAndSet(true)) {
            timer.postDelayed(timeoutRunnable, TIME_OUT);
        }
    }

    void addRequest(ProtocolPackage request) {
        synchronized (RequestRepository.this) {
            mRequestMap.put(curId++, new Pair<>(System.currentTimeMillis(), request));
            scheduleTimeout();
        }
    }

    void addResponse(ProtocolPackage response) {
        synchronized (RequestRepository.this) {
            mResponseMap.put(curId++, new Pair<>(System.currentTimeMillis(), response));
            scheduleTimeout();
        }
    }

    /*
    清空队列
     */
    void failAll() {
        // Responses are dropped without any callback. Unsent requests report SelfNetworkDown and
        // those awaiting an ack report TargetNetworkDown, with callbacks run synchronously on the
        // calling thread under the lock.
        synchronized (RequestRepository.this) {
            if (!mResponseMap.isEmpty()) {
                mResponseMap.clear();
            }

            if (!mRequestMap.isEmpty()) {
                Collection<Pair<Long, ProtocolPackage>> values = mRequestMap.values();
                for (Pair<Long, ProtocolPackage> value : values) {
                    if (value.second.isAckRequired()) {
                        value.second.setCallback(NetworkStatus.SelfNetworkDown);
                    }
                }
                mRequestMap.clear();
            }

            if (!mTargetMap.isEmpty()) {
                Collection<Pair<Long, ProtocolPackage>> values = mTargetMap.values();
                for (Pair<Long, ProtocolPackage> value : values) {
                    if (value.second.isAckRequired()) {
                        value.second.setCallback(NetworkStatus.TargetNetworkDown);
                    }
                }
                mTargetMap.clear();
            }

            //重置curEntry
            curEntry = null;
            // Ids restart only once every map is empty, so no new key can clash with an old one.
            curId = 0;
        }
    }


    /*
        遍历mTargetMap找到匹配的serialId
     */
    ProtocolPackage takeMatching(byte[] serialId) {
        synchronized (RequestRepository.this) {
            ProtocolPackage result = null;

            // Scans in id order and removes only the first matching package; with no match it
            // returns null and leaves the map unchanged.
            if (!mTargetMap.isEmpty()) {
                Iterator<Integer> iterator = mTargetMap.keySet().iterator();
                while (iterator.hasNext()) {
                    int key = iterator.next();
                    Pair<Long, ProtocolPackage> next = mTargetMap.get(key);

                    if (next.second.matchesId(serialId)) {
                        result = mTargetMap.remove(key).second;
                        break;
                    }
                }
            }

            return result;
        }
    }


    /*
        从mResponseMap或者mRequestMap中返回头部
     */
    ProtocolPackage peekFirst() {
        synchronized (RequestRepository.this) {
            curEntry = null;
            // Responses go ahead of requests. The entry stays queued until removeCurrent, so a
            // failed send leaves it in place for a later attempt.
            if (!mResponseMap.isEmpty()) {
                curEntry = mResponseMap.firstEntry();
            } else {
                if (!mRequestMap.isEmpty()) {
                    curEntry = mRequestMap.firstEntry();
                }
            }

            if (null != curEntry) {
                return curEntry.getValue().second;
            } else {
                return null;
            }
        }
    }

    boolean hasPending() {
        synchronized (RequestRepository.this) {
            // Counts only entries still to be sent; requests awaiting an ack do not count.
            return mResponseMap.size() > 0 || mRequestMap.size() > 0;
        }
    }


    void removeCurrent() {
        synchronized (RequestRepository.this) {
            if (null != curEntry) {
                // Removes the entry only if it is still the head of its map, so one already
                // dropped by a timeout or failAll in the meantime leaves the maps untouched.
                if (!mResponseMap.isEmpty() && mResponseMap.firstEntry().getValue().equals(curEntry.getValue())) {
                    mResponseMap.remove(curEntry.getKey());
                } else if (!mRequestMap.isEmpty() && mRequestMap.firstEntry().getValue().equals(curEntry.getValue())) {
                    mRequestMap.remove(curEntry.getKey());

                    // Requests needing an ack move to mTargetMap under the same key and timestamp;
                    // all others are finished once sent.
                    if (curEntry.getValue().second.isAckRequired()) {
                        mTargetMap.put(curEntry.getKey(), curEntry.getValue());
                    }
                }

                //重置curEntry
                curEntry = null;
            }
        }
    }

}
