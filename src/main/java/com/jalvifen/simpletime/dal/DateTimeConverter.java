/*
 * Room converter between DateValue and text in yyyy-MM-dd HH:mm:ss form; null passes through
 * unchanged in both directions, so nullable columns stay NULL.
 */
package com.jalvifen.simpletime.dal;

import androidx.room.TypeConverter;

import com.jalvifen.simpletime.model.DateValue;

public class DateTimeConverter {
    @TypeConverter
    public DateValue parse(String src) {
        if (src == null)
            return null;
        return new DateValue(src, "yyyy-MM-dd HH:mm:ss");
    }

    @TypeConverter
    public String format(DateValue value) {
        if (value == null)
            return null;
        return value.format("yyyy-MM-dd HH:mm:ss");
    }
}
