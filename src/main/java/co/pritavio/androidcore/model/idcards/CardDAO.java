/*
 * Room data access for stored cards: insert one, aborting on conflict and returning its row id,
 * delete one, or list one user's cards.
 */
package co.pritavio.androidcore.model.idcards;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface CardDAO {
    @Insert(onConflict = OnConflictStrategy.ABORT)
    long insert(Card card);

    @Delete
    void delete(Card card);

    @Query("SELECT * FROM `Card` WHERE `user_id` = :userID")
    List<Card> getAll(String userID);
}
