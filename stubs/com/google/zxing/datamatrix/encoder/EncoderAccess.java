// r2core-stub
// Opens two package-private helpers of ZXing's Data Matrix HighLevelEncoder (zxing core) to the
// encoder parts the shrinker merged into app.codec.CodecHub (called through app.util.AppUtil).
package com.google.zxing.datamatrix.encoder;

public final class EncoderAccess {
    private EncoderAccess() {
    }

    public static int lookAheadTest(CharSequence msg, int startpos, int currentMode) {
        return HighLevelEncoder.lookAheadTest(msg, startpos, currentMode);
    }

    public static void illegalCharacter(char c) {
        HighLevelEncoder.illegalCharacter(c);
    }
}
