package codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import media.DecoderInfo;

/**
 * The video decoders of this device. LogManager records each AVC decoder it finds while it builds
 * the device info; the codec setting lists the recorded names.
 */
public class CodecFactory {

    private static final ArrayList<String> codecNames = new ArrayList<>();

    /**
     * Decoders that showed no picture for a sender, by the sender's id.
     */
    private static final HashMap<String, Set<String>> blacklist = new HashMap<>();

    /**
     * Device info is built more than once, so a name already recorded is not added again.
     */
    public static synchronized void recordDecoder(String name) {
        if (name != null && !codecNames.contains(name)) {
            codecNames.add(name);
        }
    }

    /**
     * A copy, in the order the decoders were recorded.
     */
    public static synchronized ArrayList<String> getCodecNames() {
        return new ArrayList<>(codecNames);
    }

    /**
     * The mirror screen found this decoder stuck for this sender: later decoders for the sender
     * skip it.
     */
    public static synchronized void addToBlacklist(String clientId, String codecName) {
        if (codecName == null || codecName.isEmpty()) {
            return;
        }
        Set<String> names = blacklist.get(clientId);
        if (names == null) {
            names = new HashSet<>();
            blacklist.put(clientId, names);
        }
        names.add(codecName);
    }

    /**
     * The platform's decoder for the type; if that one is blacklisted for the sender, the first
     * other decoder of the type that is not. With every decoder blacklisted the platform's is
     * kept. The name is kept in DecoderInfo.
     */
    public static MediaCodec createDecoder(String mimeType, String clientId) throws IOException {
        MediaCodec codec = MediaCodec.createDecoderByType(mimeType);
        Set<String> names;
        synchronized (CodecFactory.class) {
            names = blacklist.containsKey(clientId) ? new HashSet<>(blacklist.get(clientId)) : new HashSet<String>();
        }
        if (names.contains(codec.getName())) {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder() || names.contains(info.getName())) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        codec.release();
                        codec = MediaCodec.createByCodecName(info.getName());
                        DecoderInfo.setName(codec.getName());
                        return codec;
                    }
                }
            }
        }
        DecoderInfo.setName(codec.getName());
        return codec;
    }
}
