// coreA-stub
// Stand-in for ZXing's BarcodeFormat, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package barcode;

public enum BarcodeFormat {
    AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417, QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
}
