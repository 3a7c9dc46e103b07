/*
 * Wraps a shift request or an expense as one agenda row with a date, title, subtitle, user and
 * job, so mixed rows can be sorted by date. The static create builds a shift row. It picks a
 * localized title from the request's old-shift id and type, and gets a status subtitle from
 * statusText. getId and isApproved check the runtime type of source and read the matching request
 * or expense. Any other source gives -1 or false.
 */
package com.jalvifen.simpletime.model;

import android.content.Context;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Expense;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;

public class AgendaItem implements Comparable<AgendaItem>
{
    public enum Kind { SHIFT, ADJUSTMENT }

    /**
     * Whether the row came from a shift or an adjustment; create always sets SHIFT.
     */
    private Kind user;
    private DateValue date;
    /**
     * Either a ShiftRequest or an Expense; getId and isApproved branch on its runtime type.
     */
    private Object source;
    private User team;
    private Job category;
    private String title;
    private String subtitle;

    public AgendaItem( Kind user, DateValue date, Object source, User team, Job category,
                       String title, String subtitle )
    {
        this.user = user;
        this.date = date;
        this.source = source;
        this.team = team;
        this.category = category;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public int compareTo( AgendaItem item )
    {
        // Orders rows by date only, so two rows with equal dates compare as 0 whatever their kind.
        return this.date.compareTo( item.date );
    }

    public DateValue getDate() { return date; }

    public long getId()
    {
        if( source instanceof ShiftRequest )
            return ((ShiftRequest) source).getId();
        else if( source instanceof Expense )
            return ((Expense) source).getId();
        return -1;
    }

    public Object getSource() { return source; }
    public Job getCategory() { return category; }
    public String getSubtitle() { return subtitle; }
    public String getTitle() { return title; }
    public Kind getUser() { return user; }
    public User getTeam() { return team; }
    /**
     * For a shift request this returns isEditRequest, for an expense it returns isPending, and for
     * any other source it returns false.
     */
    public boolean isApproved()
    {
        if( source instanceof ShiftRequest )
            return ((ShiftRequest) source).isEditRequest();
        else if( source instanceof Expense )
            return ((Expense) source).isPending();
        return false;
    }

    public static AgendaItem create( Context context, ShiftRequest request, User user, Job job )
    {
        long id = request.getOldShift();
        ShiftRequest.RequestType type = request.getType();

        // A positive old-shift id means the request edits an existing shift; zero or below means
        // it adds a new one.
        int temp = id > 0 ? R.string.edit_shift_request_title: R.string.add_new_shift_request_title;

        // Any of the three delete types replaces the add or edit title, whatever the old-shift id.
        if( type == ShiftRequest.RequestType.REQUEST_DELETE_SHIFT
                || type == ShiftRequest.RequestType.CONFIRM_DELETE_SHIFT
                || type == ShiftRequest.RequestType.REJECT_DELETE_SHIFT )
            temp = R.string.delete_shift_request_title;

        // The request time becomes the row date that compareTo sorts on.
        return new AgendaItem( Kind.SHIFT, request.getTime(), request, user, job,
                context.getString( temp ), statusText( context, request.getType() ) );
    }

    /**
     * Maps each request type to a waiting, confirmed or denied status string; the edit and delete
     * variants of each outcome share one string.
     */
    private static String statusText( Context context, ShiftRequest.RequestType type )
    {
        int resource;

        switch( type )
        {
            case REQUEST_EDIT_SHIFT:
            case REQUEST_DELETE_SHIFT:
                resource = R.string.shift_waiting_status;
                break;

            case CONFIRM_EDIT_SHIFT:
            case CONFIRM_DELETE_SHIFT:
                resource = R.string.shift_confirm_status;
                break;

            case REJECT_EDIT_SHIFT:
            case REJECT_DELETE_SHIFT:
                resource = R.string.shift_denied_status;
                break;

            // Types outside the six listed cases get an empty subtitle without a resource lookup.
            default:
                return "";
        }

        return context.getString( resource );
    }
}
