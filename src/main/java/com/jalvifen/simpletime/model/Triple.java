/*
 * A three-field holder whose public fields can be reassigned.
 */
package com.jalvifen.simpletime.model;

public class Triple<F,S,T> implements Comparable<Triple<F,S,T>>
{
    public F first;
    public S second;
    public T third;

    public Triple( F first, S second, T third )
    {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public int compareTo( Triple<F,S,T> triple )
    {
        // Orders by first when the other triple's first is a DateValue; otherwise returns 0.
        if( triple.first instanceof DateValue )
            return ((DateValue) this.first).compareTo( (DateValue)triple.first );
        else
            return 0;
    }
}
