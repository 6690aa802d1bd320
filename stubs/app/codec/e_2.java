// coreA-stub
// Stand-in for ZXing's Data Matrix EncoderContext, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.codec;

public class e_2 {
    public String a;
    public StringBuilder c;
    public int d;
    public int e;
    public Symbol f;

    public static char a() {
        throw new UnsupportedOperationException();
    }

    public boolean b() {
        throw new UnsupportedOperationException();
    }

    public s3.q_2 c(int length) {
        throw new UnsupportedOperationException();
    }

    public s3.q_2 d(char codeword) {
        throw new UnsupportedOperationException();
    }

    /** Stand-in for ZXing's Data Matrix SymbolInfo. */
    public static class Symbol {
        public int b;
    }
}
