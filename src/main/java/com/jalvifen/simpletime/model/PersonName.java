/*
 * A first and last name pair; the no-argument form uses empty strings for both.
 */
package com.jalvifen.simpletime.model;

public class PersonName
{
    private String firstName;
    private String lastName;

    public PersonName()
    {
        this.firstName = "";
        this.lastName = "";
    }

    public PersonName( String firstName, String lastName )
    {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getLastName() { return lastName; }

    public String getFirstName() { return firstName; }

    public String getInitial()
    {
        String text = "";
        // A null or empty first name throws inside the try and leaves the initial as an empty
        // string; otherwise the initial is the first character.
        try { text += getFirstName().charAt( 0 ); } catch( Exception ex ) { }
        return text;
    }

    @Override
    public String toString()
    {
        // Prints the first and last name separated by a space; a null part prints as null.
        return String.format( "%s %s", getFirstName(), getLastName() );
    }
}
