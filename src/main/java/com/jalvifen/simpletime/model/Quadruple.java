/*
 * A four-field holder whose public fields can be reassigned.
 */
package com.jalvifen.simpletime.model;

public class Quadruple<F,S,T,K> implements Comparable<Quadruple>
{
    public F first;
    public S second;
    public T third;
    public K fourth;

    public Quadruple( F first, S second, T third, K forth )
    {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = forth;
    }

    @Override
    public int compareTo( Quadruple qua )
    {
        // Orders by first only when it is a DateValue; otherwise every quadruple compares as 0.
        if( first instanceof DateValue )
            return ((DateValue) first).compareTo( (DateValue) qua.first );

        return 0;
    }
}
