package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.mirror.entity.ScreenMirrorProto;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mirror.RestartCodecRequest;

/**
 * Rules of the mirroring protocol's packages and processors (J6): how feedback answers are typed,
 * that a package keeps one id, and that the audio-info processor only reads and never answers.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageRulesTest {

    private static PackageProto.FeedbackEntity feedbackOf(ProtocolPackage pkg) throws Exception {
        PackageProto.PackageEntity entity = (PackageProto.PackageEntity) pkg.toProtoEntity();
        assertEquals(PackageProto.EntityType.Feedback, entity.getType());
        return PackageProto.FeedbackEntity.parseFrom(entity.getContent());
    }

    @Test
    public void feedbackTypeFollowsErrorAndResult() throws Exception {
        ByteString id = ByteString.copyFromUtf8("request-1");

        PackageProto.FeedbackEntity refused = feedbackOf(new FeedbackPackage(id, PackageProto.FeedbackError.InvalidOperation));
        assertEquals(PackageProto.FeedbackType.Refuse, refused.getType());
        assertEquals(PackageProto.FeedbackError.InvalidOperation, refused.getError());
        assertEquals(id, refused.getRequestId());

        assertEquals(PackageProto.FeedbackType.Received,
                feedbackOf(new FeedbackPackage(id, PackageProto.FeedbackError.Ok)).getType());

        PackageProto.FeedbackEntity data = feedbackOf(new FeedbackPackage(id, new byte[]{7, 8}));
        assertEquals(PackageProto.FeedbackType.Data, data.getType());
        assertEquals(ByteString.copyFrom(new byte[]{7, 8}), data.getResult());
        // An empty result stays unset.
        assertTrue(feedbackOf(new FeedbackPackage(id, new byte[0])).getResult().isEmpty());
    }

    @Test
    public void packageIdIsFixedOnFirstBuild() {
        RestartCodecRequest request = new RestartCodecRequest();
        assertFalse(request.matchesId(new byte[16]));
        PackageProto.PackageEntity entity = (PackageProto.PackageEntity) request.toProtoEntity();
        assertSame(entity, request.toProtoEntity());
        assertEquals(16, entity.getId().size());
        assertTrue(request.matchesId(entity.getId().toByteArray()));
        // Requests carry no content and want no ack.
        assertEquals(PackageProto.EntityType.RestartCodec, entity.getType());
        assertTrue(entity.getContent().isEmpty());
        assertFalse(request.isAckRequired());
    }

    @Test
    public void audioInfoProcessorNeverAnswers() {
        ScreenMirrorProto.AudioInfoEntity info = ScreenMirrorProto.AudioInfoEntity.newBuilder()
                .setType(ScreenMirrorProto.ClientType.PC).setSampleRate(48000).setChannels(2).build();
        PackageProto.PackageEntity good = PackageProto.PackageEntity.newBuilder()
                .setType(PackageProto.EntityType.EntityType_AudioFormatData).setContent(info.toByteString()).build();
        PackageProto.PackageEntity bad = good.toBuilder().setContent(ByteString.copyFrom(new byte[]{(byte) 0xff})).build();
        assertNull(new AudioInfoProcessor().process(good, true));
        assertNull(new AudioInfoProcessor().process(bad, true));
    }
}
