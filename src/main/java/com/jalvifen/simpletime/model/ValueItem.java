/*
 * A list item carrying an arbitrary value and a view type, which it reports as its Indexed index;
 * it is never selected.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.interfaces.Indexed;

public class ValueItem implements Indexed
{
    private int viewType;
    private Object value;

    public ValueItem( int type, Object value )
    {
        viewType = type;
        this.value = value;
    }


    public Object getValue() { return value; }

    @Override
    public int getIndex() { return viewType; }

    @Override
    public boolean isSelected() { return false; }
}
