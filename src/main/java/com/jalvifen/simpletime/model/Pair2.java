/*
 * A two-field holder whose public fields can be reassigned.
 */
package com.jalvifen.simpletime.model;

public class Pair2<F,S> implements Comparable<Pair2>
{
    public F first;
    public S second;

    public Pair2( F first, S second )
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public int compareTo( Pair2 pr )
    {
        // Orders by first only when it is a DateValue; otherwise every pair compares as 0.
        if( first instanceof DateValue )
            return ((DateValue) first).compareTo( (DateValue) pr.first );

        return 0;
    }
}
