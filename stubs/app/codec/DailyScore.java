// coreA-stub
// Stand-in for ZXing's Data Matrix EncoderContext, merged into the app by the shrinker.
// Only the members the app code names; nothing in the app runs this path.
package app.codec;

public class DailyScore {
    public String msg;
    public int pos;
    public int newEncoding;
    public int skipAtEnd;
    public StringBuilder codewords;
    public Symbol symbolInfo;

    public char getCurrentChar() {
        throw new UnsupportedOperationException();
    }

    public boolean hasMoreCharacters() {
        throw new UnsupportedOperationException();
    }

    public void updateSymbolInfo(int length) {
        throw new UnsupportedOperationException();
    }

    public void writeCodeword(char codeword) {
        throw new UnsupportedOperationException();
    }

    /** Stand-in for ZXing's Data Matrix SymbolInfo. */
    public static class Symbol {
        public int dataCapacity;
    }
}
