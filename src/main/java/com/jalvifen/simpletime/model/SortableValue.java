/*
 * A value paired with a display title and a separate sort key; a fixed index and no selection make
 * it usable as a list item.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.interfaces.Indexed;

public class SortableValue<T> implements Indexed, Comparable<SortableValue>
{
    private T value;
    private String title;
    private String sortKey;

    public SortableValue( T value, String title, String sortKey )
    {
        this.value = value;
        this.title = title;
        this.sortKey = sortKey;
    }

    @Override
    public int compareTo( SortableValue sv )
    {
        // Orders by sortKey with String.compareTo, so the order is case-sensitive and the title
        // plays no part. Example: "B" sorts before "a".
        return this.getSortKey().compareTo( sv.getSortKey() );
    }

    @Override
    public int getIndex() { return 7; }

    @Override
    public boolean isSelected() { return false; }

    public String getTitle() { return title; }

    public T getValue() { return value; }

    public String getSortKey() { return sortKey; }
}
