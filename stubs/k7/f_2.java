// coreA-stub, shaped by r2core
// Stand-in for ZXing's Data Matrix decoder Version: b/c symbol rows/columns, d/e data region
// rows/columns; h lists the 30 versions, read from ZXing itself.
package k7;

import com.google.zxing.datamatrix.decoder.Version;

import java.util.ArrayList;

public class f_2 {
    public static final f_2[] h = all();

    public final int b;
    public final int c;
    public final int d;
    public final int e;

    public f_2(Version version) {
        this.b = version.getSymbolSizeRows();
        this.c = version.getSymbolSizeColumns();
        this.d = version.getDataRegionSizeRows();
        this.e = version.getDataRegionSizeColumns();
    }

    private static f_2[] all() {
        ArrayList<f_2> versions = new ArrayList<>();
        for (int rows = 8; rows <= 144; rows += 2) {
            for (int columns = 10; columns <= 144; columns += 2) {
                try {
                    versions.add(new f_2(Version.getVersionForDimensions(rows, columns)));
                } catch (com.google.zxing.FormatException ignored) {
                    // no version of this size
                }
            }
        }
        return versions.toArray(new f_2[0]);
    }
}
