/*
 * Serializable counts for an inbox page, giving the total number of messages and how many are
 * unread.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;

public class InboxPagination implements Serializable {
    public int                      count;
    public int                      unread_count;

    @Override
    public String toString() {
        return "count: " + count + ", unread_count: " + unread_count;
    }
}
