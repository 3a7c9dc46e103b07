/*
 * Describes one row of a checkable list: an id, an optional tag, a label, a checked value and a
 * display state. The constructors differ only in which fields they take. When no state is given it
 * is HIDDEN, and when no tag is given it is empty. withFlag sets an extra flag on the same
 * instance and returns it, so it can be chained after a constructor.
 */
package com.jalvifen.simpletime.model;

public class CheckRow
{
    public enum CheckState
    {
        CHECKED,
        UNCHECKED,
        HIDDEN,
        TOGGLE,
        UN_TOGGLE
    }

    private boolean flagged;
    private int id;
    private String tag;
    private String label;
    private boolean checked;
    private CheckState state;

    public CheckRow( int id, String tag, String label, boolean checked )
    {
        this.id = id;
        this.tag = tag;
        this.label = label;
        this.checked = checked;
        // Without an explicit state the row starts HIDDEN.
        this.state = CheckState.HIDDEN;
    }

    public CheckRow( int id, String tag, String label, boolean checked, CheckState state )
    {
        this.id = id;
        this.tag = tag;
        this.label = label;
        this.checked = checked;
        this.state = state;
    }

    public CheckRow( int id, String label, boolean checked, CheckState state )
    {
        this.id = id;
        this.label = label;
        this.checked = checked;
        this.state = state;
        // The tag becomes an empty string rather than null, so hasTag reports false.
        this.tag = "";
    }

    public CheckRow withFlag( boolean flagged )
    {
        this.flagged = flagged;
        return this;
    }

    public String getTag() { return tag; }
    public void setLabel( String label ) { this.label = label; }
    public int getId() { return id; }
    public CheckState getState() { return state; }
    public String getLabel() { return label; }
    /**
     * False for both a null and an empty tag, so callers can check this before using getTag.
     */
    public boolean hasTag() { return tag != null && !tag.isEmpty(); }
    public boolean isChecked() { return checked; }
    public boolean isFlagged() { return flagged; }

    @Override
    public String toString()
    {
        return String.format( "%s %s %s", id, label, state.name() );
    }
}
