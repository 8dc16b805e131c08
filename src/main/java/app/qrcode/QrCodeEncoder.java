package app.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

import app.barcode.CodeFormat;
import app.barcode.EncodeException;
import app.barcode.EncodeHint;
import app.bits.BitGrid;
import app.errorcorrection.ErrorLevel;

/**
 * Renders text as a QR code of the requested pixel size, with zxing's QR encoder doing the work.
 */
public final class QrCodeEncoder {

    public BitGrid encode(String contents, CodeFormat format, int width, int height, Map<EncodeHint, ?> hints)
            throws EncodeException {
        Map<EncodeHintType, Object> zxingHints = new EnumMap<>(EncodeHintType.class);
        if (hints != null) {
            for (Map.Entry<EncodeHint, ?> hint : hints.entrySet()) {
                Object value = hint.getValue();
                if (value instanceof ErrorLevel) {
                    value = ErrorCorrectionLevel.valueOf(((ErrorLevel) value).name());
                }
                zxingHints.put(EncodeHintType.valueOf(hint.getKey().name()), value);
            }
        }
        try {
            return new BitGrid(new QRCodeWriter().encode(contents, BarcodeFormat.valueOf(format.name()),
                    width, height, zxingHints));
        } catch (WriterException e) {
            throw new EncodeException(e);
        }
    }
}
