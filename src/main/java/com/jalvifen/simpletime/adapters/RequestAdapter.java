/*
 * Shows AgendaItem requests as rows with an icon, text, status and formatted date. The
 * notificationMode flag, fixed at construction, decides for every row whether it uses the
 * notification layout (avatar, name and confirm/deny buttons) or the plain request layout. The
 * icon is picked from the item kind returned by getUser() and, for shifts, from the ShiftRequest
 * source. A row tap sends its adapter position to onItemClick; the notification buttons send a
 * Bundle to onActionListener.
 */
package com.jalvifen.simpletime.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.ShiftRequest;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.AgendaItem;
import com.jalvifen.simpletime.model.DateValue;

import java.util.ArrayList;

public class RequestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<AgendaItem> items;
    private ValueCallback<Integer> onItemClick;
    private ValueCallback<Bundle> onActionListener;
    /**
     * Date format read from the context once at construction and used for every row's date.
     */
    private String datePattern;
    /**
     * Chooses the holder type for every row, since the view type below does not vary.
     */
    private boolean notificationMode;

    public RequestAdapter(Context con, boolean notificationMode, ArrayList<AgendaItem> items,
                          ValueCallback<Integer> onItemClick, ValueCallback<Bundle> onActionListener) {
        this.items = items;
        this.onItemClick = onItemClick;
        this.onActionListener = onActionListener;
        this.datePattern = DateValue.getDatePattern(con);
        this.notificationMode = notificationMode;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Returns the default view type for every position; layout choice depends only on
        // notificationMode.
        return super.getItemViewType(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (notificationMode) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_notification_item, parent, false);

            return new NotificationViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_request_employee_view, parent, false);

            return new RequestViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {

        AgendaItem item = items.get(position);

        // Shift creation icon by default; kinds other than SHIFT and ADJUSTMENT keep it.
        int imageId = R.mipmap.ic_add_shift;

        switch (item.getUser()) {
            case SHIFT:
                // SHIFT items must carry a ShiftRequest as their source, or this cast throws.
                ShiftRequest sr = (ShiftRequest) item.getSource();

                // A delete request takes the delete icon even if it refers to an old shift;
                // otherwise a positive getOldShift() marks an edit, and anything else keeps the
                // add icon.
                if (sr.isDeleteRequest()) {
                    imageId = R.mipmap.ic_delete_shift;
                } else if (sr.getOldShift() > 0) {
                    imageId = R.mipmap.ic_edit_shift;
                }
                break;
            case ADJUSTMENT:
                imageId = R.mipmap.ic_add_adjustment;
                break;
            default:
                break;
        }

        if (vh instanceof NotificationViewHolder) {

            NotificationViewHolder viewHolder = (NotificationViewHolder) vh;
            User user = item.getTeam();

            // Items without a user leave the row's views as they were.
            if (user == null)
                return;
            {
                viewHolder.avatarView.setText(user.getInitial());
                viewHolder.avatarView.setCircleColor(item.getCategory().getColor());

                viewHolder.titleView.setText(user.getFullName());
                viewHolder.subtitleView.setText(item.getTitle());
                viewHolder.dateView.setText(item.getDate().format(datePattern));
                viewHolder.statusView.setText(item.getSubtitle());

                // Notification holders exist only when notificationMode is true, so here the
                // buttons depend only on isApproved().
                int buttonVisibility = notificationMode && item.isApproved() ?
                        View.VISIBLE : View.GONE;

                viewHolder.confirmButton.setVisibility(buttonVisibility);
                viewHolder.denyButton.setVisibility(buttonVisibility);

                viewHolder.iconView.setImageResource(imageId);
            }

        } else if (vh instanceof RequestViewHolder) {
            RequestViewHolder viewHolder = (RequestViewHolder) vh;

            viewHolder.subtitleView.setText(item.getTitle());
            viewHolder.dateView.setText(item.getDate().format(datePattern));
            viewHolder.statusView.setText(item.getSubtitle());
            viewHolder.iconView.setImageResource(imageId);
        }
    }

    class NotificationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView iconView;
        RoundImageView avatarView;
        TextView subtitleView;
        TextView dateView;
        TextView statusView, titleView;
        Button confirmButton, denyButton;

        private NotificationViewHolder(View itemView) {
            super(itemView);

            avatarView = itemView.findViewById(R.id.employeeImageView);
            titleView = itemView.findViewById(R.id.titleView);
            subtitleView = itemView.findViewById(R.id.subTitleView);
            dateView = itemView.findViewById(R.id.dateTextView);
            statusView = itemView.findViewById(R.id.statusTextView);
            iconView = itemView.findViewById(R.id.iconImageView);
            denyButton = itemView.findViewById(R.id.denyButton);
            confirmButton = itemView.findViewById(R.id.confirmButton);

            itemView.setOnClickListener(this);

            confirmButton.setOnClickListener(c -> sendResponse(true));
            // Both buttons go through sendResponse, differing only in the "confirm" value.
            denyButton.setOnClickListener(c -> sendResponse(false));
        }

        /**
         * Sends "confirm" with the button pressed and "pos" with the value of getAdapterPosition(). The listener
         * resolves the item itself.
         */
        private void sendResponse(boolean isConfirmed) {
            Bundle b = new Bundle();
            b.putBoolean("confirm", isConfirmed);
            // getAdapterPosition can be -1 while the list is changing, and that value is sent as
            // is.
            b.putInt("pos", getAdapterPosition());
            onActionListener.onValue(b);
        }

        @Override
        public void onClick(View v) {
            // Sends the adapter position, which the listener uses to find the item.
            onItemClick.onValue(getAdapterPosition());
        }
    }

    class RequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView iconView;
        TextView subtitleView;
        TextView dateView;
        TextView statusView;

        private RequestViewHolder(View v) {
            super(v);

            subtitleView = v.findViewById(R.id.subTitleView);
            dateView = v.findViewById(R.id.dateTextView);
            statusView = v.findViewById(R.id.statusTextView);
            iconView = v.findViewById(R.id.iconImageView);

            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Same as a notification row tap: only the position is sent.
            onItemClick.onValue(getAdapterPosition());
        }
    }
}
