/*
 * Reassembles incoming frame packets into whole frames and hands them, lowest frame index first,
 * to the owning MirrorService. The packets of each frame collect in a FrameBuffer, keyed by frame
 * index in a TreeMap, so the lowest pending index is always first. Before start, packets are
 * buffered only once a Config frame has arrived, or straight away when hasCodecInfo is false.
 * After start, each packet may deliver the earliest pending frame. The expected order is prepare,
 * then packets, then start, and every entry point synchronizes on the pool.
 */
package com.obtazo.swiftlink.mirror.tv.mirror;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;


import org.apache.log4j.Logger;

class MirrorFramePool {
    private TreeMap<Integer, FrameBuffer> pendingFrames = new TreeMap<>();
    /**
     * Counts frames delivered since prepare. It is passed on with each frame and drives the gap
     * check.
     */
    private int nextIndex = 0;
    private int lastIndex = -1;
    /**
     * When false, a jump of more than two frames discards all pending frames.
     */
    private boolean dropStale = true;
    private MirrorService service;
    private boolean started = false;
    private boolean configReceived = false;
    private boolean hasCodecInfo = true;
    private Logger logger = Logger.getLogger("MirrorFramePool");

    MirrorFramePool(MirrorService service) {
        this.service = service;
    }

    void prepare(boolean dropStale) {
        synchronized (this) {
            logger.info("prepare frame pool");
            this.dropStale = dropStale;
            nextIndex = 0;
            lastIndex = -1;
            pendingFrames.clear();
            started = false;
        }
    }

    void putFrameData(ScreenMirrorProto.FrameDataEntity frameDataEntity) {
        synchronized (this) {
            try {
                int frameIdx = frameDataEntity.getFrameIndex();
                if (started) {
                    // Cleared on each packet after start. Once that has happened, after the next
                    // prepare the pool again waits for a Config frame before buffering, unless
                    // hasCodecInfo is false.
                    configReceived = false;
                    // Example: with nextIndex 5 and dropStale false, a packet of frame 9 gives 9 -
                    // 5 = 4 > 2, so pending frames are cleared and nextIndex becomes 9. Frames 6
                    // and 7 cause no drop.
                    boolean needDrop = !dropStale && frameIdx - nextIndex > 2;
                    if (needDrop) {
                        pendingFrames.clear();
                        nextIndex = frameIdx;
                    }

                    addToPendingFrame(frameIdx, frameDataEntity);

                    // Deliver the earliest pending frame once it is complete
                    Integer nextBlockIndex = pendingFrames.keySet().iterator().next();
                    FrameBuffer nextBlock = pendingFrames.get(nextBlockIndex);
                    if (nextBlock.isComplete()) {
                        MirrorFrame encodedFrame = new MirrorFrame(nextBlock.getData(),
                                nextBlock.getDataType(), nextIndex, nextBlockIndex, nextBlock.getPresentationTime());
                        service.notifyMirrorInfoListeners(encodedFrame);
                        pendingFrames.remove(nextBlockIndex);

                        // At most one frame is delivered per incoming packet.
                        nextIndex++;
                    } else {
                        logger.info("Other...");
                    }
                } else {
                    // Without codec info the frames are whole images and no Config frame comes.
                    if (!hasCodecInfo || frameDataEntity.getDataType() == ScreenMirrorProto.FrameDataType.Config) {
                        configReceived = true;
                    }
                    // Packets that arrive before the Config frame are discarded, not buffered.
                    if (configReceived) {
                        addToPendingFrame(frameIdx, frameDataEntity);
                    }
                }
            } catch (Exception e) {
                logger.error("putFrameData Exception:" + e.toString());
            }
        }
    }

    /** Adds the packet to its frame's buffer; the frame's first packet starts the buffer. */
    private void addToPendingFrame(int frameIdx, ScreenMirrorProto.FrameDataEntity frameDataEntity) {
        // Packets of a frame can come in any order. The first one to arrive creates the buffer and
        // fixes its type, packet total and presentation time.
        FrameBuffer buffer = pendingFrames.get(frameIdx);
        if (buffer != null) {
            buffer.addPacket(frameDataEntity);
        } else {
            pendingFrames.put(frameIdx, new FrameBuffer(frameDataEntity));
        }
    }

    void setHasCodecInfo(boolean hasCodecInfo) {
        synchronized (this) {
            this.hasCodecInfo = hasCodecInfo;
        }
    }

    void start() {
        logger.info("start");
        synchronized (this) {
            started = true;
        }
    }

    private class FrameBuffer {
        private int packageTotal;
        private HashMap<Integer, byte[]> packets;
        private int maxPackageIndex;
        private byte[] data;
        private long presentationTime;
        private ScreenMirrorProto.FrameDataType dataType;
        LinkedHashSet<Integer> packageIndices = new LinkedHashSet<>();
        /**
         * A single-packet frame keeps its bytes directly and leaves packets null, which isComplete
         * treats as complete.
         */
        FrameBuffer(ScreenMirrorProto.FrameDataEntity data) {
            this.dataType = data.getDataType();
            this.packageTotal = data.getPackageTotal();
            this.presentationTime = data.getPresentationTime();
            this.maxPackageIndex = data.getPackageIndex();
            if (packageTotal == 1) {
                this.data = data.getData().toByteArray();
            } else {
                this.packets = new HashMap<Integer, byte[]>();
                // Indexes outside 0..packageTotal-1 are ignored, so they can never complete a
                // frame.
                if (isValidPackageIndex(data.getPackageIndex())) {
                    packets.put(data.getPackageIndex(), data.getData().toByteArray());
                }
                if (packets.size() == packageTotal) {
                    assemble();
                }
            }
        }

        private boolean isValidPackageIndex(int packageIndex) {
            return packageIndex >= 0 && packageIndex < packageTotal;
        }

        private void assemble() {
            long length = 0;
            // Runs only when all indexes 0..packageTotal-1 are present, so packets.get(i) is never
            // null here. Sizes are added in a long; a total above Integer.MAX_VALUE leaves data
            // null, so the frame never reports complete.
            for (int i = 0; i < packageTotal; i++) {
                length += packets.get(i).length;
            }
            if (length > Integer.MAX_VALUE) {
                return;
            }
            byte[] frame = new byte[(int) length];
            int startIndex = 0;
            // Copies packets in index order, whatever their arrival order. For example, sizes
            // 1000, 1000 and 400 give a 2400-byte frame with the third packet at offset 2000.
            for (int i = 0; i < packageTotal; i++) {
                byte[] src = packets.get(i);
                System.arraycopy(src, 0, frame, startIndex, src.length);
                startIndex += src.length;
            }
            data = frame;
        }

        byte[] getData() {
            return data;
        }

        ScreenMirrorProto.FrameDataType getDataType() {
            return dataType;
        }

        long getPresentationTime() {
            return presentationTime;
        }

        boolean isComplete() {
            return packets == null || (packets.size() == packageTotal && data != null);
        }

        void addPacket(ScreenMirrorProto.FrameDataEntity packet) {
            int packageIndex = packet.getPackageIndex();
            // Duplicate indexes are ignored, so a resent packet neither overwrites data nor counts
            // twice toward packageTotal.
            if (packets != null && isValidPackageIndex(packageIndex) && !packets.containsKey(packageIndex)) {
                packets.put(packageIndex, packet.getData().toByteArray());
                if (packageIndex > maxPackageIndex) {
                    maxPackageIndex = packageIndex;
                }
                if (packets.size() == packageTotal) {
                    assemble();
                }
            }
        }
    }
}
