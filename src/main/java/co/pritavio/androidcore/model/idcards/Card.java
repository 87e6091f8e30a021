/*
 * Room entity and Parcelable for a stored ID card. Room builds rows through the no-argument
 * constructor and the public fields, while app code uses the five-argument constructor, which
 * leaves id at 0 so the database assigns one on insert. The parcel constructor and writeToParcel
 * must keep the same field order: id first, then the five strings.
 */
package co.pritavio.androidcore.model.idcards;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * An ID card the user keeps on the device: a title, a description and photos of both sides, owned
 * by a user id ("guest" for guests). Parcelable so the list and the details screen can pass it.
 */
@Entity(tableName = "Card")
public class Card implements Parcelable {
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int                      id;

    @ColumnInfo(name = "title")
    public String                   title;

    @ColumnInfo(name = "description")
    public String                   description;

    @ColumnInfo(name = "front_image_uri")
    public String                   frontImageUri;

    @ColumnInfo(name = "back_image_uri")
    public String                   backImageUri;

    @ColumnInfo(name = "user_id")
    public String                   userID;

    public Card() {
    }

    @Ignore
    public Card(String title, String description, String frontImageUri, String backImageUri, String userID) {
        this.title = title;
        this.description = description;
        this.frontImageUri = frontImageUri;
        this.backImageUri = backImageUri;
        this.userID = userID;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a new field has to be added at
     * the same position in both, or every later field is read into the wrong member.
     */
    @Ignore
    protected Card(Parcel in) {
        id = in.readInt();
        title = in.readString();
        description = in.readString();
        frontImageUri = in.readString();
        backImageUri = in.readString();
        userID = in.readString();
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(frontImageUri);
        dest.writeString(backImageUri);
        dest.writeString(userID);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    /**
     * Used by the platform to rebuild single cards and arrays of cards from a parcel.
     */
    public static final Creator<Card> CREATOR = new Creator<Card>() {
        @Override
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        @Override
        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
}
