/*
 * Room converter for CompositeId text: format writes id-serializedStamp, and parse reads it back.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.model.Stamp;

public class CompositeIdConverter {
    @TypeConverter
    public CompositeId parse(String csId) {
        try {
            // a leading '-' marks a negative id, which is read back as -2
            boolean offline = csId.startsWith("-");

            String onlineId = offline ? csId.substring(1) : csId;
            String[] parts = onlineId.split("-");
            // Any offline string yields -2 whatever digits follow the minus, so "-7-x" and "-2-x"
            // both give -2; a parse failure returns null.
            int jid = offline ? -2 : Integer.parseInt(parts[0]);
            Stamp stamp = Stamp.parse(parts[1]);
            return new CompositeId(jid, stamp);
        } catch (Exception e) {
            return null;
        }
    }

    @TypeConverter
    public String format(CompositeId src) {
        return String.format("%s-%s", src.getId(), Stamp.serialize(src.getKind()));
    }
}
