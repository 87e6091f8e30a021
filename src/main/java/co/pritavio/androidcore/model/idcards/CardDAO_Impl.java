/*
 * Carries out the CardDAO operations on a RoomDatabase for the Card table. The constructor builds
 * two reusable statement adapters, one for inserts and one for deletes by id. insert and delete
 * each run their adapter inside a transaction that is marked successful only after the statement
 * returns. getAll binds the user id into a pooled query and maps each cursor row onto a new Card,
 * then closes the cursor and releases the query whatever happens.
 */
package co.pritavio.androidcore.model.idcards;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CardDAO_Impl implements CardDAO {
    private final RoomDatabase db;

    private final EntityInsertionAdapter<Card> insertionAdapterOfCard;

    private final EntityDeletionOrUpdateAdapter<Card> deletionAdapterOfCard;

    public CardDAO_Impl(RoomDatabase db) {
        this.db = db;
        this.insertionAdapterOfCard = new EntityInsertionAdapter<Card>(db) {
            public String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a fresh rowid: a Card
                // with id 0 gets the next free id, while a Card with id 7 is stored as 7, and if
                // row 7 already exists ABORT makes the insert throw.
                return "INSERT OR ABORT INTO `Card` (`id`,`title`,`description`,`front_image_uri`,`back_image_uri`,`user_id`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, Card value) {
                // Parameter positions 1 to 6 must follow the column order in createQuery; each
                // nullable string binds SQL NULL rather than passing null to bindString.
                stmt.bindLong(1, value.id);
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.description == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.description);
                }
                if (value.frontImageUri == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.frontImageUri);
                }
                if (value.backImageUri == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.backImageUri);
                }
                if (value.userID == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.userID);
                }
            }
        };
        // Rows are matched on id alone, so no other field of the Card matters, and an id with no
        // row deletes nothing.
        this.deletionAdapterOfCard = new EntityDeletionOrUpdateAdapter<Card>(db) {
            public String createQuery() {
                return "DELETE FROM `Card` WHERE `id` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, Card value) {
                stmt.bindLong(1, value.id);
            }
        };
    }

    @Override
    public long insert(final Card card) {
        // If insertAndReturnId throws, for example on an ABORT conflict, setTransactionSuccessful
        // is skipped and endTransaction rolls the work back; on success the new row's rowid is
        // returned.
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            long _result = this.insertionAdapterOfCard.insertAndReturnId(card);
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public void delete(final Card card) {
        this.db.assertNotSuspendingTransaction();
        this.db.beginTransaction();
        try {
            this.deletionAdapterOfCard.handle(card);
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }

    @Override
    public List<Card> getAll(final String userID) {
        final String _sql = "SELECT * FROM `Card` WHERE `user_id` = ?";
        // Takes a one-argument statement from Room's shared pool; release in the finally block
        // hands it back.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null userID binds NULL, and because SQL's `= NULL` is never true, the result is then
        // an empty list, not the cards without a user.
        if (userID == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, userID);
        }
        this.db.assertNotSuspendingTransaction();
        // false returns the cursor as is rather than a copy, and null passes no cancellation
        // signal.
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop; a missing column
            // throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
            final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
            final int _cursorIndexOfFrontImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "front_image_uri");
            final int _cursorIndexOfBackImageUri = CursorUtil.getColumnIndexOrThrow(_cursor, "back_image_uri");
            final int _cursorIndexOfUserID = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            // Presized to the row count; with no matching rows the loop never runs and an empty
            // list comes back.
            final List<Card> _result = new ArrayList<Card>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final Card _item;
                _item = new Card();
                _item.id = _cursor.getInt(_cursorIndexOfId);
                if (_cursor.isNull(_cursorIndexOfTitle)) {
                    _item.title = null;
                } else {
                    _item.title = _cursor.getString(_cursorIndexOfTitle);
                }
                if (_cursor.isNull(_cursorIndexOfDescription)) {
                    _item.description = null;
                } else {
                    _item.description = _cursor.getString(_cursorIndexOfDescription);
                }
                if (_cursor.isNull(_cursorIndexOfFrontImageUri)) {
                    _item.frontImageUri = null;
                } else {
                    _item.frontImageUri = _cursor.getString(_cursorIndexOfFrontImageUri);
                }
                if (_cursor.isNull(_cursorIndexOfBackImageUri)) {
                    _item.backImageUri = null;
                } else {
                    _item.backImageUri = _cursor.getString(_cursorIndexOfBackImageUri);
                }
                if (_cursor.isNull(_cursorIndexOfUserID)) {
                    _item.userID = null;
                } else {
                    _item.userID = _cursor.getString(_cursorIndexOfUserID);
                }
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed before the statement is released, and both run even if mapping
            // a row throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Reports that this DAO needs no type converters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
