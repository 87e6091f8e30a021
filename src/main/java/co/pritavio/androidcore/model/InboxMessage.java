/*
 * Serializable inbox entry whose identity rests only on id. Both equals and hashCode ignore every
 * other field, so two copies of one message with different read_status count as the same in sets
 * and maps.
 */
package co.pritavio.androidcore.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class InboxMessage implements Serializable {
    public String                   id;
    public String                   type;
    public String                   title;
    public String                   body;
    public boolean                  read_status;
    public Date                     created_at;
    public Map<String,String>       metadata;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id: ").append(id).append(", ");
        builder.append("read_status: ").append(read_status).append(", ");
        builder.append("title: ").append(title).append(", ");
        builder.append("body: ").append(body).append(", ");
        builder.append("metadata: ").append(metadata);
        return builder.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof InboxMessage)) {
            return false;
        }
        InboxMessage message = (InboxMessage) object;
        // Objects.equals makes two null ids equal, which matches hashCode giving the same value
        // for every null id.
        return Objects.equals(message.id, id);
    }

    @Override
    public int hashCode() {
        // The hash is 53 * 3 plus the id's hash, so a null id always gives 159.
        int hash = 3;
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }
}
