/*
 * A named option with a display label and an untyped value.
 */
package com.jalvifen.simpletime.model;

public class Option
{
    private String name;
    private String label;
    private Object value;

    public Option( String name, String label, Object value )
    {
        this.name = name;
        this.label = label;
        this.value = value;
    }

    public String getLabel() { return label; }
    public String getName() { return name; }
    public boolean isChecked()
    {
        // Unboxes value as a boolean; a null or non-Boolean value throws inside the try and yields
        // false.
        try { return (boolean) value; } catch( Exception ex ) { }
        return false;
    }
}
