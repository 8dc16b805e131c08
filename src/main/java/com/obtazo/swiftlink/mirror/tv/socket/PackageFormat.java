/*
 * Builds and parses a binary package laid out as a 4-byte total length, a socket version byte, an
 * extension version byte, a 2-byte extension length, the extension bytes, an encryption type byte
 * and then the payload. create sums the sizes into the total length, toByteArray writes the fields
 * in that order into a buffer of exactly that size, and parse reads them back. Multi-byte fields
 * are big-endian, the ByteBuffer default.
 */
package com.obtazo.swiftlink.mirror.tv.socket;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PackageFormat {
    /**
     * 60,000 bytes for a whole package, header and extension included.
     */
    static final int MAX_UDP_PACKAGE_LENGTH = 60 * 1000;
    /**
     * The fixed fields: 4 + 1 + 1 + 2 + 1 = 9 bytes.
     */
    private static final int MIN_PACKAGE_LENGTH = 9;
    private static final byte SOCKET_VERSION = 1;
    private static final  byte EXTENSION_VERSION = 1;

    private int mTotalLength = 0;
    private byte mSocketVersion = SOCKET_VERSION;
    private byte mExtensionVersion = EXTENSION_VERSION;
    private short mExtensionLength = 0;
    private byte[] mExtensionData = null;
    private byte mEncryptType = 0;
    private byte[] mData = null;

    public int getTotalLength() {
        return mTotalLength;
    }

    public byte getSocketVersion() {
        return mSocketVersion;
    }

    public byte getExtensionVersion() {
        return mExtensionVersion;
    }

    public short getExtensionLength() {
        return mExtensionLength;
    }

    public byte[] getExtensionData() {
        return mExtensionData;
    }

    public byte getEncryptType() {
        return mEncryptType;
    }

    public byte[] getData() {
        return mData;
    }

    public byte[] toByteArray() {
        // Example: create with a 3-byte extension and 10 data bytes gives 22; bytes 0-3 hold 22,
        // 6-7 hold 3, 8-10 the extension, 11 the encrypt type and 12-21 the data.
        ByteBuffer byteBuffer = ByteBuffer.allocate(mTotalLength);
        byteBuffer.putInt(mTotalLength);

        byteBuffer.put(mSocketVersion);

        byteBuffer.put(mExtensionVersion);

        byteBuffer.putShort(mExtensionLength);
        if (null != mExtensionData)
            byteBuffer.put(mExtensionData);

        byteBuffer.put(mEncryptType);

        if (null != mData)
            byteBuffer.put(mData);

        return byteBuffer.array();
    }

    public static PackageFormat parse(byte[] buffer) {

        PackageFormat packageFormat = new PackageFormat();
        ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);

        packageFormat.mTotalLength = byteBuffer.getInt();
        packageFormat.mSocketVersion = byteBuffer.get();
        packageFormat.mExtensionVersion = byteBuffer.get();
        packageFormat.mExtensionLength = byteBuffer.getShort();
        if (packageFormat.mExtensionLength > 0) {
            // The extension must leave at least one byte for the encryption type. Example: a
            // 12-byte buffer has 4 bytes left after the first 8, so a length of 4 is rejected and
            // 3 is accepted.
            if (packageFormat.mExtensionLength >= byteBuffer.remaining()) {
                throw new IllegalArgumentException("Invalid extension length:" + packageFormat.mExtensionLength);
            }
            packageFormat.mExtensionData = Arrays.copyOfRange(buffer, byteBuffer.position(), byteBuffer.position() + packageFormat.mExtensionLength);
            byteBuffer.position(byteBuffer.position() + packageFormat.mExtensionLength);
        }
        packageFormat.mEncryptType = byteBuffer.get();
        // Data ends at the declared total or the end of the buffer, whichever comes first, so
        // extra trailing bytes are ignored; with nothing left, mData stays null.
        int dataEnd = Math.min(packageFormat.mTotalLength, buffer.length);
        if (byteBuffer.position() < dataEnd) {
            packageFormat.mData = Arrays.copyOfRange(buffer, byteBuffer.position(), dataEnd);
        }

        return packageFormat;
    }

    /**
     * Null or empty extension or data leave the matching field null and add nothing to the length.
     */
    public static PackageFormat create(byte[] extensionData, byte encryptType, byte[] data) {

        PackageFormat packageFormat = new PackageFormat();

        int totalLength = MIN_PACKAGE_LENGTH;

        if (null != extensionData && extensionData.length > 0) {
            packageFormat.mExtensionLength = (short) extensionData.length;
            packageFormat.mExtensionData = extensionData;
            totalLength = totalLength + extensionData.length;
        }

        packageFormat.mEncryptType = encryptType;

        if (null != data && data.length > 0) {
            packageFormat.mData = data;
            totalLength = totalLength + data.length;
        }

        packageFormat.mTotalLength = totalLength;

        return packageFormat;
    }

    /**
     * Payload room left in one UDP package once the fixed fields and the extension are counted.
     */
    public static int getMaxUdpDataLength(int extensionDataLength) {
        // Example: a 100-byte extension leaves 59,891.
        return MAX_UDP_PACKAGE_LENGTH - MIN_PACKAGE_LENGTH - extensionDataLength;
    }
}
