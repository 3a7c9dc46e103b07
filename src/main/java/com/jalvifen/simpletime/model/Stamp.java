/*
 * Identifies a record by an id plus a flag marking it as local or from the server. serialize and
 * parse convert it to and from the text form id&flag.
 */
package com.jalvifen.simpletime.model;

public class Stamp
{
    private long id;
    private boolean local;

    public Stamp( long id, boolean local )
    {
        this.id = id;
        this.local = local;
    }

    public static Stamp parse( String text )
    {
        try
        {
            if( text != null )
            {
                // Example: 42&true gives id 42 and local true. Any flag text other than true gives
                // false. A missing flag part or a non-numeric id is caught and returns null, as
                // does null text.
                String[] parts = text.split( "&" );
                return new Stamp( Long.parseLong( parts[0] ), Boolean.parseBoolean( parts[1] ) );
            }

        } catch( Exception ex ) { }

        return null;
    }

    public long getId() { return id; }

    public static String serialize( Stamp link )
    {
        // A null stamp serializes to an empty string.
        return link != null ? String.format( "%s&%s", link.id, Boolean.toString( link.local ) ) : "";
    }

    public boolean matches( Stamp other )
    {
        // Equal only when both the id and the local flag match; a null argument never matches.
        return other != null && this.id == other.id && this.local == other.local;
    }

    public boolean isLocal() { return local; }

    @Override
    public String toString()
    {
        String temp = local ? "Local" : "Server";

        return String.format( "%s %s", id, temp );
    }
}
