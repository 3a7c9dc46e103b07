package com.jalvifen.simpletime.model;

/**
 * Keyed by a Stamp, so ids that match but differ in local/server are different keys.
 */
public class Request implements Comparable<Request>
{
    public enum Status2 {
        OPEN,
        CLOSED,
        NEW,
        REJECTED,
        FIRED }

    public void setStatus( Status2 status ) { throw null; }
    public Stamp getKey() { throw null; }
    public Status2 getStatus() { throw null; }

    @Override
    public int compareTo( Request other ) { throw null; }
}
