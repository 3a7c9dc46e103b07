/*
 * Couples a SettingKey with an untyped value; toString prints it as the key name, an arrow and the
 * value.
 */
package com.jalvifen.simpletime.model;

public class Setting
{
    public enum SettingKey
    {
        MAX_JOBS,
        MAX_TRACKS_PER_DAY,
        VERSION,
        MAINTENANCE
    }

    private SettingKey key;
    private Object value;

    public Setting( SettingKey key, Object value )
    {
        this.key = key;
        this.value = value;
    }


    @Override public String toString()
    {
        return String.format( "%s -> %s", key.name(), value );
    }
}
