package com.zenvozo.ade.core.message;

import com.zenvozo.ade.core.ADE;

/**
 * Title and description shown to the user. String ids are resolved when the message is made; a
 * null text stays null (no title, for example).
 */
public class Message {

    private final CharSequence title;
    private final CharSequence description;

    public Message(CharSequence title, CharSequence description) {
        this.title = title;
        this.description = description;
    }

    public Message(int titleId, int descriptionId) {
        this(ADE.getString(titleId), ADE.getString(descriptionId));
    }

    public Message(int titleId, CharSequence description) {
        this(ADE.getString(titleId), description);
    }

    public Message(CharSequence title, int descriptionId) {
        this(title, ADE.getString(descriptionId));
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }
}
