// coreA-stub, shaped by r2core
// Stand-in for Room's RoomSQLiteQuery (d = acquire, f = bindString, i = release), used by
// app.core.ContentHelper's WorkTag query; hands on to the real RoomSQLiteQuery.
package x3;

import androidx.room.RoomSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

public final class r_2 implements SupportSQLiteQuery {
    public final RoomSQLiteQuery query;

    private r_2(RoomSQLiteQuery query) {
        this.query = query;
    }

    public static r_2 d(int argumentCount, String sql) {
        return new r_2(RoomSQLiteQuery.acquire(sql, argumentCount));
    }

    public void f(int index, String value) {
        query.bindString(index, value);
    }

    public void i() {
        query.release();
    }

    @Override
    public String getSql() {
        return query.getSql();
    }

    @Override
    public int getArgCount() {
        return query.getArgCount();
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        query.bindTo(statement);
    }
}
