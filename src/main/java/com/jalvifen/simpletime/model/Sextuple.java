/*
 * A six-field holder whose public fields can be reassigned, ordered only by its first field.
 */
package com.jalvifen.simpletime.model;

public class Sextuple<F,S,T,K,M,N> implements Comparable<Sextuple>
{
    public F first;
    public S second;
    public T third;
    public K fourth;
    public M fifth;
    public N sixth;

    public Sextuple( F first, S second, T third, K forth, M fifth, N sixth )
    {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = forth;
        this.fifth = fifth;
        this.sixth = sixth;
    }

    @Override
    public int compareTo( Sextuple sxt )
    {
        // Orders by first only when it is a DateValue; otherwise every sextuple compares as 0.
        if( first instanceof DateValue )
            return ((DateValue) first).compareTo( (DateValue) sxt.first );

        return 0;
    }
}
