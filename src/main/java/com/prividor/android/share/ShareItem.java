/*
 * Holds one share target, either a ConversationInfo recipient or a Contact conversation, plus
 * hidden, selected and email flags, and flattens it to a Parcel so that lists of these can travel
 * inside an Intent. The Parcel constructor reads back exactly what writeToParcel writes, so the
 * two must change together.
 */
package com.prividor.android.share;

import android.os.Parcel;
import android.os.Parcelable;

import app.model2.Contact;
import app.model2.ConversationInfo;

public class ShareItem implements Parcelable
{
    /**
     * Rebuilds items from a Parcel, as when ShareService reads its recipient list back out of the
     * intent extras.
     */
    public static final Creator<ShareItem> CREATOR = new Creator<ShareItem>()
    {
        @Override
        public ShareItem createFromParcel(Parcel parcel)
        {
          return new ShareItem(parcel);
        }

        @Override
        public ShareItem[] newArray(int size)
        {
          return new ShareItem[size];
        }
    };
    /**
     * These two are fixed at construction. ShareService sends to recipient when it is non-null and
     * falls back to conversation otherwise.
     */
    private final ConversationInfo recipient;
    private final Contact conversation;
    /**
     * The three flags can change after construction, and the public constructors leave email
     * false.
     */
    private boolean hidden;
    private boolean selected;
    private boolean email;

    public Contact getConversation()
    {
        return this.conversation;
    }

    public ConversationInfo getRecipient()
    {
        return this.recipient;
    }

    public boolean isSelected()
    {
        return this.selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public boolean getHidden()
    {
        return this.hidden;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isEmail()
    {
        return this.email;
    }

    public void setEmail(boolean email)
    {
        this.email = email;
    }

    @Override
    public int describeContents()
    {
        // Zero, because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order must match the order the Parcel constructor reads: recipient,
        // conversation, hidden, selected, email. Each flag is written as one byte, 1 for true.
        parcel.writeParcelable(this.recipient, 0);
        parcel.writeParcelable(this.conversation, 0);
        parcel.writeByte((byte)(this.hidden ? 1 : 0));
        parcel.writeByte((byte)(this.selected ? 1 : 0));
        parcel.writeByte((byte)(this.email ? 1 : 0));
    }

    public ShareItem(ConversationInfo recipient, Contact conversation)
    {
        this(recipient, conversation, false, false);
    }

    public ShareItem(ConversationInfo recipient, Contact conversation, boolean selected)
    {
        this(recipient, conversation, false, selected);
    }

    /**
     * The shorter constructors delegate here with hidden false, and the two-argument form also
     * passes selected false.
     */
    public ShareItem(ConversationInfo recipient, Contact conversation, boolean hidden, boolean selected)
    {
        this.recipient = recipient;
        this.conversation = conversation;
        this.hidden = hidden;
        this.selected = selected;
    }

    private ShareItem(Parcel parcel)
    {
        this.recipient = parcel.readParcelable(ConversationInfo.class.getClassLoader());
        this.conversation = parcel.readParcelable(Contact.class.getClassLoader());
        this.hidden = (parcel.readByte() != 0);
        this.selected = (parcel.readByte() != 0);
        this.email = (parcel.readByte() != 0);
    }
}
