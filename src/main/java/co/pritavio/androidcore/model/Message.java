/*
 * Serializable view-side message built from an InboxMessage. fromInboxMessage copies the core
 * fields and pulls link, campaign and partner values out of the metadata map by fixed keys. equals
 * and hashCode compare only id, and containsLink reports whether either link is present.
 */
package co.pritavio.androidcore.model;

import android.text.TextUtils;

import java.io.Serializable;

public class Message implements Serializable {
    public String                   id;
    public boolean                  read;
    public String                   title;
    public long                     date;
    public String                   message;
    public String                   campaign_id;
    public String                   message_id;
    public String                   deep_link;
    public String                   web_link;
    public String                   partner_name;
    public String                   partner_logo_url;
    /**
     * Marked transient, so the selection flag is not kept through Java serialization and comes
     * back false.
     */
    public transient boolean        selected;

    /**
     * The input's created_at and metadata must be non-null, or this call throws
     * NullPointerException. The date becomes epoch milliseconds, and any metadata key that is
     * absent leaves its field null.
     */
    public static Message fromInboxMessage(InboxMessage inboxMessage) {
        Message model = new Message();
        model.id = inboxMessage.id;
        model.date = inboxMessage.created_at.getTime();
        model.title = inboxMessage.title;
        model.message = inboxMessage.body;
        model.read = inboxMessage.read_status;
        model.message_id = inboxMessage.metadata.get("message_id");
        model.campaign_id = inboxMessage.metadata.get("campaign_id");
        model.deep_link = inboxMessage.metadata.get("deep_link");
        model.web_link = inboxMessage.metadata.get("web_link");
        model.partner_name = inboxMessage.metadata.get("partner_name");
        model.partner_logo_url = inboxMessage.metadata.get("partner_logo_url");
        return model;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("title: ").append(title).append(", ");
        builder.append("message: ").append(message).append(", ");
        builder.append("deep_link: ").append(deep_link).append(", ");
        builder.append("web_link: ").append(web_link);
        return builder.toString();
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Message)) {
            return false;
        }
        Message message = (Message) object;
        return message.id.equals(id);
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.id != null ? this.id.hashCode() : 0);
        return hash;
    }

    public boolean containsLink() {
        // True when at least one of deep_link and web_link is non-empty; both null and "" count as
        // empty.
        return !(TextUtils.isEmpty(deep_link) && TextUtils.isEmpty(web_link));
    }
}
