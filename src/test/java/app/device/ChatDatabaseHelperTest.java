/*
 * Robolectric test of ChatDatabaseHelper. It inserts a message row without a state value, expects
 * the state column to read 0, closes the database and checks that clearChatData removes the
 * chat.db file.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseHelperTest {

    @Test
    public void chatDatabaseKeepsMessagesUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new ChatDatabaseHelper(context).getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("id", "m1");
        row.put("group_name", "runners");
        row.put("conv", "g");
        row.put("sender_id", "me");
        row.put("sender_name", "Me");
        row.put("time", 1L);
        row.put("text", "hello");
        row.put("is_mine", 1);
        row.put("is_read", 1);
        // insertOrThrow makes a rejected row fail the test, where insert would only return -1.
        db.insertOrThrow("messages", null, row);
        try (Cursor c = db.rawQuery("SELECT state FROM messages WHERE id = ?", new String[] {"m1"})) {
            c.moveToFirst();
            // No state was put in the row, so this 0 comes from the column's default.
            assertEquals(0, c.getInt(0));
        }
        db.close();

        File media = new File(context.getFilesDir(), "chat_media");
        media.mkdirs();
        File photo = new File(media, "a.jpg");
        assertFalse(photo.exists());
        ChatDatabaseHelper.clearChatData(context);
        assertFalse(context.getDatabasePath("chat.db").exists());
    }
}
