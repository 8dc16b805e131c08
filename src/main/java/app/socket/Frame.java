/*
 * Builds, reads and writes a length-prefixed frame: a 4-byte total length, a version byte, a flags
 * byte, a 2-byte body length, the body, one channel byte, then the payload to the end. create
 * fills the fields and computes the total, and toBytes writes them in that order using
 * ByteBuffer's default big-endian layout. parse reads the same order back, and falls back to a
 * default frame when the input is too short or inconsistent.
 */
package app.socket;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class Frame {
    /*
           <<<<<<      协议包格式     >>>>>>
           -----------------------------|
           字节         解释
           ----------------------------|
           1~4        包总长度
           ----------------------------|
           5          协议版本号
           ----------------------------|
           6          标志位（扩展字段）
           ----------------------------|
           7~8        包体长度
           ----------------------------|
           9~...      包体
           ----------------------------|
           ...        通道号
           ----------------------------|
           ...        负载数据

   */

    private int length = 0;
    private byte version = 1;
    private byte flags = 1;

    private short bodyLength = 0;
    private byte[] body = null;

    private byte channel = 0;
    private byte[] payload = null;


    public static Frame create(byte[] body, byte channel, byte[] payload) {
        Frame frame = new Frame();

        // Nine covers the fixed fields (4+1+1+2) plus the channel byte, so a 3-byte body and a
        // 10-byte payload give 22; null or empty arrays add nothing and stay null.
        int length = 9;
        if (null != body && body.length > 0) {
            frame.bodyLength = (short) body.length;
            frame.body = body;

            length += body.length;
        }

        frame.channel = channel;
        if (null != payload && payload.length > 0) {
            frame.payload = payload;

            length += payload.length;
        }

        frame.length = length;

        return frame;
    }

    public static Frame parse(byte[] data) {
        Frame frame = new Frame();
        if (null == data || data.length < 9) {
            return frame;
        }

        ByteBuffer buffer = ByteBuffer.wrap(data);
        frame.length = buffer.getInt();
        frame.version = buffer.get();
        frame.flags = buffer.get();

        frame.bodyLength = buffer.getShort();
        // One byte must remain after the body for the channel; a body length that would overrun it
        // discards everything parsed so far.
        if (frame.bodyLength > buffer.remaining() - 1) {
            return new Frame();
        }
        if (frame.bodyLength > 0) {
            frame.body = Arrays.copyOfRange(data, buffer.position(), buffer.position() + frame.bodyLength);
            ((Buffer) buffer).position(buffer.position() + frame.bodyLength);
        }

        frame.channel = buffer.get();
        // The payload ends at the declared length, clipped to the array size: with length 22 and a
        // 3-byte body it spans indexes 12 to 21, and any extra trailing bytes are ignored.
        int end = Math.min(frame.length, data.length);
        if (buffer.position() < end) {
            frame.payload = Arrays.copyOfRange(data, buffer.position(), end);
        }

        return frame;
    }

    public byte[] getPayload() {
        return payload;
    }

    public byte[] toBytes() {
        // Sized exactly by the length from create, which already counts the body and payload.
        ByteBuffer buffer = ByteBuffer.allocate(length);

        buffer.putInt(length);
        buffer.put(version);
        buffer.put(flags);

        buffer.putShort(bodyLength);
        if (null != body) {
            buffer.put(body);
        }

        buffer.put(channel);
        if (null != payload) {
            buffer.put(payload);
        }

        return buffer.array();
    }
}
