/*
 * Holds a user id and a PersonName, built either directly or from a JSON object.
 */
package com.jalvifen.simpletime.model;

import android.graphics.Bitmap;

import org.json.JSONObject;

public class User
{
    private long id;
    private PersonName name;

    public User( long id, String firstName, String lastName, String mail, Bitmap icon )
    {
        this.id = id;
        name = new PersonName( firstName, lastName );
    }

    /**
     * Reads id, then the name key as the first name, then lastName; mail is optional. A missing
     * required key or a wrong type is caught and returns null.
     */
    public static User fromJson( JSONObject object )
    {
        try
        {
            long id = object.getLong( "id" );
            String firstName = object.getString( "name" );
            String lastName = object.getString( "lastName" );
            String mail = object.has( "mail" ) ? object.getString( "mail" ) : "";
            return new User( id, firstName, lastName, mail, null );

        } catch( Exception ex ) { }

        return null;
    }

    public long getId() { return id; }
    public PersonName getName() { return name; }

    @Override
    public String toString()
    {
        // Prints the first and last name separated by a space.
        return getName().toString();
    }
}
