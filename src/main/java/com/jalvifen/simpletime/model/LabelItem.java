/*
 * A row item holding a label, an optional id and a view type, which it reports as its Indexed
 * index. Two constructors default the id to 0. Only the form taking an enabled flag can create a
 * disabled row, and the item never reports itself as selected.
 */
package com.jalvifen.simpletime.model;

import com.jalvifen.simpletime.interfaces.Indexed;

public class LabelItem implements Indexed
{
    private int id;
    private String label;
    private int viewType;
    private boolean enabled;

    public LabelItem( int id, String label, int viewType )
    {
        this.id = id;
        this.label = label;
        this.viewType = viewType;
        this.enabled = true;
    }

    public LabelItem( String label, int viewType )
    {
        this.id = 0;
        this.label = label;
        this.viewType = viewType;
        this.enabled = true;
    }

    public LabelItem( String label, int viewType, boolean enabled )
    {
        this.id = 0;
        this.label = label;
        this.viewType = viewType;
        this.enabled = enabled;
    }

    public String getLabel() { return label; }

    public int getId() { return id; }

    public boolean isEnabled() { return enabled; }

    @Override
    public int getIndex() { return viewType; }

    @Override
    public boolean isSelected() { return false; }
}
