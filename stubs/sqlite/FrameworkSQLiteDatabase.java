// kotlin-stub
// Stand-in for androidx.sqlite's FrameworkSQLiteDatabase, the SupportSQLiteDatabase wrapper around
// a framework SQLiteDatabase: the library (sqlite-framework 2.3) declares it internal, so Kotlin code
// cannot name it. Only the members app/core/AppUtils.kt uses (getOrCreateDatabase).
package sqlite;

import android.database.sqlite.SQLiteDatabase;

public final class FrameworkSQLiteDatabase {
    public final SQLiteDatabase delegate;

    public FrameworkSQLiteDatabase(SQLiteDatabase delegate) {
        this.delegate = delegate;
    }
}
