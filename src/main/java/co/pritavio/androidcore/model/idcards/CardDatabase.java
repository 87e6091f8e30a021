/*
 * Builds the Room database card_database for the Card entity once per process and hands out only
 * its CardDAO. The first call creates it under a class lock with the migration from schema 1 to 2;
 * later calls return the same DAO.
 */
package co.pritavio.androidcore.model.idcards;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import co.pritavio.androidcore.PreferenceHelper;

/**
 * Singleton access to the databases
 */
@Database(entities = {Card.class}, version = 2)
public abstract class CardDatabase extends RoomDatabase {

    //Volatile makes it visible to all threads
    private static volatile CardDAO INSTANCE;

    // The volatile field is read without the lock, and only when it is null does a thread lock and
    // check again, so two concurrent first calls build one database.
    public static CardDAO getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (CardDatabase.class) {
                if (INSTANCE == null) {

                    // Adds user_id and fills it in every existing row with the id of
                    // PreferenceHelper's stored user, or an empty string when none is stored, so
                    // older cards match getAll for that user.
                    Migration migration = new Migration(1, 2) {
                        @Override
                        public void migrate(SupportSQLiteDatabase database) {
                            PreferenceHelper preferenceHelper = PreferenceHelper.getInstance(context);
                            String userId = preferenceHelper.getUser() == null ?
                                    "" : preferenceHelper.getUser().id;
                            database.execSQL("ALTER TABLE `Card` ADD COLUMN `user_id` TEXT");
                            database.execSQL("UPDATE `Card` SET `user_id` = ?", new Object[]{userId});
                        }
                    };

                    // The application context is passed so the database does not keep a reference
                    // to the caller's context.
                    RoomDatabase.Builder<CardDatabase> builder = Room.databaseBuilder(context.getApplicationContext(),
                            CardDatabase.class, "card_database");

                    builder.addMigrations(migration);
                    INSTANCE = builder
                            .allowMainThreadQueries() // Allow queries to happen in main thread
                            .build().cardDAO();
                }
            }
        }
        return INSTANCE;
    }

    public abstract CardDAO cardDAO();
}
