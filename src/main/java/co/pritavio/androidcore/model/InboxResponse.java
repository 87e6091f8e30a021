/*
 * Serializable wrapper pairing a list of InboxMessage entries with their InboxPagination counts.
 * Its toString relies on the toString of both parts.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;
import java.util.ArrayList;

public class InboxResponse implements Serializable {
    public ArrayList<InboxMessage>  inbox_messages;
    public InboxPagination          pagination;

    @Override
    public String toString() {
        return "inbox messages: " + inbox_messages + ", pagination: " + pagination;
    }
}
