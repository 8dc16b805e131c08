/*
 * Takes received package entities, checks that each one's content parses as a frame data message,
 * and hands it to a processor chosen by its entity type. Processing runs on one worker thread, so
 * packages are processed in the order they were submitted. Content that fails to parse is dropped
 * after printing the stack trace.
 */
package app.socket;

import com.google.protobuf.InvalidProtocolBufferException;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;
import com.obtazo.swiftlink.mirror.tv.mirror.MirrorService;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import app.message.PackageListener;
import app.message.PackageProcessor;

public class AudioFrameReceiver implements PackageListener {
    private Logger logger = Logger.getLogger("AudioFramePool");
    private MirrorService mirrorService;
    /**
     * A single thread keeps processing in arrival order and off the calling thread.
     */
    private final Executor executor = Executors.newFixedThreadPool(1);

    public AudioFrameReceiver(MirrorService mirrorService) {
        this.mirrorService = mirrorService;
    }

    @Override
    public void onPackageReceived(final PackageProto.PackageEntity packageEntity, final boolean isNeedDispatch) {

        PackageProto.EntityType type = packageEntity.getType();
        try {
            // Parsed only to validate the frame content
            ScreenMirrorProto.FrameDataEntity.parseFrom(packageEntity.getContent());

            final PackageProcessor processor = EntityFactory.create(type);
            // A null processor means the type has none, so the package is only logged.
            if (processor != null) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        processor.process(packageEntity, isNeedDispatch);
                    }
                });
            } else {
                logger.error("Invalid received processor type:" + type);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
        }
    }
}
