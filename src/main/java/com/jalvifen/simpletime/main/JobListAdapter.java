/*
 * Adapter that shows a list of Company jobs as rows and tracks at most one selected row by its
 * position, where -1 means none. Each row shows the job name, a color from its settings and, for
 * OPEN jobs, a summary and date looked up in a map keyed by the job's serialized ref. NEW jobs
 * show confirm and deny buttons whose answer goes out as a local broadcast. A long press or a tap
 * on the flip image toggles selection and reports it to selectionListener, while a plain tap
 * reports the row to rowClickListener. The adapter must be attached to its RecyclerView before a
 * confirm or deny click, because that handler reads the stored recyclerView.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.FlipImageView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;
import java.util.HashMap;

class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobViewHolder> {
    private ArrayList<Company>  jobs;
    private ValueCallback<Bundle> rowClickListener;
    private ValueCallback<Bundle> selectionListener;
    private int selectedPosition = -1;
    /**
     * Highest position that has played the slide-in, so rows scrolled back into view are not
     * animated again.
     */
    private int lastAnimatedPosition = -1;
    private boolean animationsEnabled = true;
    /**
     * Keyed by Stamp.serialize of a job's ref; first is the summary text and second is the date
     * text.
     */
    private HashMap<String, Pair<String, String>> summaries;
    private RecyclerView recyclerView;
    private Context context;

    JobListAdapter(
        Context context,
        ArrayList<Company> jobs,
        HashMap<String, Pair<String, String>> summaries,
        ValueCallback<Bundle> rowClickListener,
        ValueCallback<Bundle> selectionListener,
        Stamp activeStamp)
    {
        this.context = context;
        this.jobs = jobs;
        this.summaries = summaries;
        this.rowClickListener = rowClickListener;
        this.selectionListener = selectionListener;

        // The loop does not stop at a match, so if several jobs match, the last one wins; for
        // example, matches at 1 and 3 leave selectedPosition at 3. Null entries are skipped.
        if (activeStamp != null) {
            for (int j = 0; j < jobs.size(); j++) {
                if (jobs.get(j) != null && jobs.get(j).toRef().matches(activeStamp))
                    selectedPosition = j;
            }
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }
    private void animateItem(View view, int position) {
        // Only positions beyond the last animated one slide in; with lastAnimatedPosition 4,
        // binding position 3 does nothing and binding 5 animates.
        if (!animationsEnabled || position <= lastAnimatedPosition)
            return;
        Animation animation = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        animation.setDuration(200);
        view.startAnimation(animation);
        lastAnimatedPosition = position;
    }
    void setAnimationsEnabled(boolean enabled) {
        this.animationsEnabled = enabled;
    }
    @Override
    public void onBindViewHolder(JobViewHolder holder, int position) {
        animateItem(holder.container, position);

        Company job = jobs.get(position);
        String name = job.getName();

        boolean isNew = (job.getStatus() == Company.CompanyStatus.NEW);
        holder.confirmButton.setVisibility( (isNew ? View.VISIBLE : View.GONE));
        holder.denyButton.setVisibility( (isNew ? View.VISIBLE : View.GONE));

        holder.nameView.setText(name);
        // Holders are recycled, so the texts are cleared first; otherwise a row that has no
        // summary would show the previous job's text.
        holder.summaryView.setText("");
        holder.dateView.setText("");

        boolean isSelected = position == selectedPosition;
        // The selected row gets a color resource as its background, and other rows get the row
        // style drawable; both are loaded through ContextCompat.getDrawable.
        int selectedColor = (isSelected) ? R.color.selected_row : R.drawable.track_row_style;
        holder.container.setBackground( ContextCompat.getDrawable(context, selectedColor) );
        holder.container.setSelected(isSelected);
        holder.flipImage.setSelectedAnimated(isSelected, false);
        if (job.getSettings() != null)
            holder.flipImage.setColor(job.getSettings().getColor());

        // Summaries are shown only for OPEN jobs, and only when the map has an entry for this
        // job's key.
        if (job.getStatus() == Company.CompanyStatus.OPEN) {
            String idStr = Stamp.serialize(job.toRef());
            Pair<String,String> summary = summaries.get(idStr);
            if (summary != null) {
                holder.summaryView.setText(summary.first);
                holder.dateView.setText(summary.second);
            }
        }
    }
    @Override
    public int getItemCount() {
        return jobs.size();
    }
    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup vgroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(vgroup.getContext());
        View listItem = inflater.inflate(R.layout.row_job_item, vgroup, false);
        JobViewHolder holder = new JobViewHolder(listItem);
        // Listeners are set once per holder, so the row is resolved again at click time inside
        // sendConfirmation rather than captured here.
        holder.confirmButton.setOnClickListener(v -> sendConfirmation(holder, true));
        holder.denyButton.setOnClickListener(v -> sendConfirmation(holder, false));
        return holder;
    }

    // Broadcasts the user's confirm/deny answer for the job in the given row
    private void sendConfirmation(JobViewHolder holder, boolean confirmed) {
        // Needs the recyclerView stored in onAttachedToRecyclerView; the position is read at click
        // time because the holder may now be bound to another job.
        int position = recyclerView.getChildAdapterPosition(holder.container);
        Company job = jobs.get(position);

        Intent intentConfirmed = new Intent("simple_time.action.action.request_confirm_job");
        Bundle bundle = new Bundle();
        // Receivers read the serialized job ref under "jobID" and the answer under "confirm", both
        // inside the "args" bundle.
        bundle.putString("jobID", Stamp.serialize(job.toRef()));
        bundle.putBoolean("confirm", confirmed);
        intentConfirmed.putExtra("args", bundle);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intentConfirmed);
    }
    void selectJob(Stamp id) {
        int old = selectedPosition;
        // If no job matches a non-null id, selectedPosition keeps its earlier value rather than
        // becoming -1.
        if (id == null) {
            selectedPosition = -1;
        } else {
            for (int j = 0; j < jobs.size(); j++) {
                if (jobs.get(j) != null && jobs.get(j).toRef().matches(id))
                    selectedPosition = j;
            }
        }
        // The earlier row is redrawn only when it was valid and has actually changed, so it is not
        // refreshed twice.
        if (old >= 0 && old != selectedPosition)
            notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
    }
    void clearSelection() {
        int old = selectedPosition;
        selectedPosition = -1;
        if (old >= 0)
            notifyItemChanged(old);
        // An empty jobID tells the listener that nothing is selected.
        Bundle bundle = new Bundle();
        bundle.putString("jobID", "");
        selectionListener.onValue(bundle);
    }

    boolean hasSelection() {
        return selectedPosition >= 0;
    }
    public class JobViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ConstraintLayout container;
        private TextView nameView;
        private TextView summaryView;
        private TextView dateView;
        Button confirmButton;
        Button denyButton;
        FlipImageView flipImage;


        private JobViewHolder(View itemView) {
            super(itemView);
            container  = itemView.findViewById(R.id.mainContainer);;
            flipImage = itemView.findViewById(R.id.jobImageView);
            nameView = itemView.findViewById(R.id.jobName);
            summaryView = itemView.findViewById(R.id.jobSummary);
            dateView = itemView.findViewById(R.id.dateView);
            confirmButton = itemView.findViewById(R.id.confirmButton);
            denyButton = itemView.findViewById(R.id.denyButton);
            // Starts every row with the unselected style; onBindViewHolder then sets the real
            // background.
            container.setBackground( ContextCompat.getDrawable(context, R.drawable.track_row_style ));

            // A long press and a tap on the flip image both toggle selection, while a plain tap on
            // the row opens it through rowClickListener.
            itemView.setOnLongClickListener(this);
            itemView.setOnClickListener(this);
            this.flipImage.setOnClickListener(v -> {
                toggleSelection();
            });
        }
        // Selects this row, or deselects it when it is already the selected one,
        // and reports the newly selected job (null when none) to the listener
        private void toggleSelection() {
            int position = getAdapterPosition();
            Company job = jobs.get(position);
            if (job.getSettings() != null)
                flipImage.setColor(job.getSettings().getColor());
            // The flip animates from the image's own selected flag, before the rows are rebound.
            flipImage.setSelectedAnimated(!flipImage.isSelected(), true);
            int unselect = -1;
            Stamp id = null;
            // Example: with row 2 selected, long-pressing row 5 sets unselect to 2 and
            // selectedPosition to 5, and both rows are redrawn. Long-pressing row 5 again sets it
            // back to -1 and leaves id null.
            if (selectedPosition == position) {
                unselect = selectedPosition;
                selectedPosition = -1;
            } else {
                id = jobs.get(position).toRef();
                if (selectedPosition >= 0) {
                    unselect = selectedPosition;
                }
                selectedPosition = position;
            }
            // Both the touched row and the row that lost selection are rebound so their
            // backgrounds match selectedPosition.
            JobListAdapter.this.notifyItemChanged(position);
            if (unselect >= 0)
                JobListAdapter.this.notifyItemChanged(unselect);
            Bundle bundle = new Bundle();
            bundle.putString("jobID", Stamp.serialize(id));
            selectionListener.onValue(bundle);
        }
        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            Company job = jobs.get(position);

            Bundle bundle = new Bundle();
            bundle.putString("jobID", Stamp.serialize(job.toRef()));
            // The position goes along with the serialized ref, so the listener gets both the job
            // and its row.
            bundle.putInt("index", position);
            rowClickListener.onValue(bundle);
        }
        @Override
        public boolean onLongClick(View v) {
            toggleSelection();
            // Returning true consumes the long press.
            return true;
        }
    }
}
