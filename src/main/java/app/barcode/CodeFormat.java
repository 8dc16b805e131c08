package app.barcode;

/**
 * Barcode formats the app encodes; each is the zxing BarcodeFormat of the same name.
 */
public enum CodeFormat {
    QR_CODE
}
