/*
 * Gives protocol packages a lazily built, cached PackageEntity: subclasses supply the type and
 * payload through createPayload, and toProtoEntity wraps them with a fresh random id on the first
 * call.
 */
package app.message;

import android.util.Pair;

import app.util.CommonUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import com.obtazo.swiftlink.mirror.socket.PackageProto;

import java.util.Arrays;

/**
 * The base class of protocol messages
 *
 */
public abstract class AbstractPackage implements ProtocolPackage {
    /**
     * The content of the protocol package.
     */
    protected PackageProto.PackageEntity entity;

    @Override
    public MessageLite toProtoEntity() {
        // Built once; later calls return the cached entity, so the id stays fixed and
        // createPayload is not called again.
        if (null == entity) {
            Pair<PackageProto.EntityType, MessageLite> payload = createPayload();
            PackageProto.PackageEntity.Builder builder = PackageProto.PackageEntity.newBuilder();
            builder.setId(ByteString.copyFrom(CommonUtils.generateUuidBytes()));
            builder.setType(payload.first);
            // A null payload leaves the content unset.
            if (null != payload.second) {
                builder.setContent(payload.second.toByteString());
            }
            entity = builder.build();
        }
        return entity;
    }

    @Override
    public boolean matchesId(byte[] id) {
        // False until toProtoEntity has built the entity, because the id exists only from then on.
        return null != entity
                && Arrays.equals(entity.getId().toByteArray(), id);
    }

    protected abstract Pair<PackageProto.EntityType, MessageLite> createPayload();

    @Override
    public String toString() {
        // Calling toProtoEntity here builds the entity and assigns its id if that has not happened
        // yet.
        final PackageProto.PackageEntity entity = (PackageProto.PackageEntity) toProtoEntity();
        return "Id:" + CommonUtils.bytesToUuidString(entity.getId().toByteArray())
                + " Type:" + entity.getType()
                + "\n";
    }
}
