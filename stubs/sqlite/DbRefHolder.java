// kotlin-stub
// Stand-in for androidx.sqlite's FrameworkSQLiteOpenHelper.DBRefHolder, which the library keeps
// package-private: the holder of the wrapper around the open framework database.
package sqlite;

public final class DbRefHolder {
    public FrameworkSQLiteDatabase db;

    public DbRefHolder(FrameworkSQLiteDatabase db) {
        this.db = db;
    }
}
