/*
 * A five-field holder whose public fields can be reassigned, ordered only by its first field.
 */
package com.jalvifen.simpletime.model;

public class Quintuple<F,S,T,K,M> implements Comparable<Quintuple>
{
    public F first;
    public S second;
    public T third;
    public K fourth;
    public M fifth;

    public Quintuple( F first, S second, T third, K forth, M fifth )
    {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = forth;
        this.fifth = fifth;
    }

    @Override
    public int compareTo( Quintuple qur )
    {
        // Orders by first only when it is a DateValue; otherwise every quintuple compares as 0.
        if( first instanceof DateValue )
            return ((DateValue) first).compareTo( (DateValue) qur.first );

        return 0;
    }
}
