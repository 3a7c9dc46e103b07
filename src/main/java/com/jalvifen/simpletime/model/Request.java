/*
 * Pairs a Stamp key with a status that can be changed after construction.
 */
package com.jalvifen.simpletime.model;

public class Request implements Comparable<Request>
{
    public enum Status2 {
        OPEN,
        CLOSED,
        NEW,
        REJECTED,
        FIRED }

    private Stamp key;
    private Status2 status;

    public Request( Stamp key, Status2 status )
    {
        this.key = key;
        this.status = status;
    }

    public void setStatus( Status2 status ) { this.status = status; }
    public Stamp getKey() { return key; }
    public Status2 getStatus() { return status; }

    @Override
    public int compareTo( Request other )
    {
        // Sorts by stamp id, then server entries before local ones, because false compares below
        // true. Example: equal ids with local false versus true give a negative result.
        int byId = Long.compare( key.getId(), other.key.getId() );
        return byId != 0 ? byId : Boolean.compare( key.isLocal(), other.key.isLocal() );
    }
}
