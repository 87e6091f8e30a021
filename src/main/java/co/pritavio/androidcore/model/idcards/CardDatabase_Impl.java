/*
 * Opens the Card database through Room's open helper and hands out one CardDAO_Impl per database
 * instance. createOpenHelper wires up a delegate whose callbacks create the table, drop it on
 * destructive migration, check the schema and forward lifecycle events to the callbacks registered
 * on the builder; the two hash strings passed with it let Room tell whether a file matches this
 * schema. The invalidation tracker watches the Card table so that query observers learn of
 * changes, and clearAllTables empties the table inside a transaction.
 */
package co.pritavio.androidcore.model.idcards;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.Delegate;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.room.util.TableInfo.ForeignKey;
import androidx.room.util.TableInfo.Index;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Callback;
import androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration;

import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The database class Room's processor generates for CardDatabase; Room.databaseBuilder() loads it
 * by name (CardDatabase + "_Impl"). Schema version 2: the Card table as CardDAO_Impl reads and
 * writes it, with the user_id column that CardDatabase's migration adds to version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CardDatabase_Impl extends CardDatabase {
  // Created lazily by cardDAO under double-checked locking; volatile, so a thread that sees it
  // non-null also sees a fully built object.
  private volatile CardDAO _cardDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version Room compares with the file's own; an older file goes through
    // migration before it is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS lets this run on a file that already has the table; the column list has to
        // agree with what onValidateSchema expects.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Card` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT, `description` TEXT, `front_image_uri` TEXT, `back_image_uri` TEXT, `user_id` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity in the single master row; on every open Room compares it with
        // the identity hash passed below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1a62c08b46f8c7d7bc094a4dc1e00d2e')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Card`");
        // Builder callbacks are told after the table has been dropped, so they can react to the
        // lost data.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * Compares the Card table found in the file (after a migration, or on opening a file
       * without Room's identity) with the one the entity describes; a mismatch makes Room throw
       * instead of opening the database.
       */
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsCard = new HashMap<String, TableInfo.Column>(6);
        // Column arguments are name, type, not-null, position in the primary key, default value
        // and origin; only id is not null, and it is the first and only key column.
        _columnsCard.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("description", new TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("front_image_uri", new TableInfo.Column("front_image_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("back_image_uri", new TableInfo.Column("back_image_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCard.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCard = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCard = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCard = new TableInfo("Card", _columnsCard, _foreignKeysCard, _indicesCard);
        // Reads the table as it exists in the file, so an extra, missing or retyped column makes
        // the two descriptions differ.
        final TableInfo _existingCard = TableInfo.read(_db, "Card");
        if (! _infoCard.equals(_existingCard)) {
          return new RoomOpenHelper.ValidationResult(false, "Card(co.pritavio.androidcore.model.idcards.Card).\n"
                  + " Expected:\n" + _infoCard + "\n"
                  + " Found:\n" + _existingCard);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "1a62c08b46f8c7d7bc094a4dc1e00d2e", "2a9b5d423fa67254c9f2d4a39bd15f11");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no views or shadow tables, so only Card is tracked; this name must match the
    // entity's table name.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Card");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Card`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run only after the transaction has ended, because VACUUM cannot
      // run inside one; the inTransaction check skips it while a caller's outer transaction is
      // still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lets Room check that the type converters CardDAO_Impl asks for were supplied to the builder.
    _typeConvertersMap.put(CardDAO.class, CardDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public CardDAO cardDAO() {
    // Fast path without locking once the DAO exists.
    if (_cardDAO != null) {
      return _cardDAO;
    } else {
      synchronized(this) {
        // Checked again under the lock, so two threads racing past the first check still share one
        // instance.
        if(_cardDAO == null) {
          _cardDAO = new CardDAO_Impl(this);
        }
        return _cardDAO;
      }
    }
  }
}
