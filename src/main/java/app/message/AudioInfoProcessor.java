/*
 * Parses an incoming audio-info package and only logs it; it never produces a reply package.
 */
package app.message;

import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.apache.log4j.Logger;

public class AudioInfoProcessor implements PackageProcessor {

    private static Logger logger = Logger.getLogger("ScreenMirrorDataProcessor");

    @Override
    public ProtocolPackage process(PackageProto.PackageEntity tcpEntity, boolean isSecure) {
        // A parse failure is logged and swallowed, and the result is null either way; isSecure is
        // not used.
        try {
            ScreenMirrorProto.AudioInfoEntity audioInfo = ScreenMirrorProto.AudioInfoEntity.parseFrom(tcpEntity.getContent());
            logger.debug("Receive audioInfoEntity: " + audioInfo.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logger.error("Fail to parse AudioInfoEntity:" + e.toString());
        }
        return null;
    }
}
