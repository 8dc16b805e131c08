package app.errorcorrection;

/**
 * QR error correction levels the app asks for; each is the zxing ErrorCorrectionLevel of the same name
 * (M recovers about 15% of the codewords).
 */
public enum ErrorLevel {
    M
}
