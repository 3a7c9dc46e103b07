/*
 * Shows one row per employee for a day, reading each entry as a pair of (user, job) and a pair of
 * two ready-made strings. The user supplies the initial and name, the job supplies the circle
 * colour, and the two strings go to the total-time and income fields exactly as given, with no
 * formatting done here. The list is kept by reference, so a caller that changes it must notify the
 * adapter.
 */
package com.jalvifen.simpletime.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.model.Pair2;

import java.util.ArrayList;

public class EmployeeDayInfoAdapter extends RecyclerView.Adapter<EmployeeDayInfoAdapter.EmployeeDayInfoViewHolder> {

    /**
     * Outer first is (user, job); outer second is (total time text, income text), in that order.
     */
    private ArrayList<Pair2<Pair2<User, Job>, Pair2<String, String>>> entries;

    public EmployeeDayInfoAdapter(ArrayList<Pair2<Pair2<User, Job>, Pair2<String, String>>> entries) {
        this.entries = entries;
    }

    /**
     * Looks up the four row views once per inflated row so binding does not search the layout
     * again.
     */
    static class EmployeeDayInfoViewHolder extends RecyclerView.ViewHolder {

        RoundImageView employeeImage;
        TextView nameText, incomeText, totalTimeText;

        EmployeeDayInfoViewHolder(View view) {
            super(view);
            employeeImage = view.findViewById(R.id.employeeImageView);
            nameText = view.findViewById(R.id.nameTextView);
            incomeText = view.findViewById(R.id.incomeTextView);
            totalTimeText = view.findViewById(R.id.totalTimeTextView);
        }
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(EmployeeDayInfoViewHolder holder, int position) {
        var entry =entries.get(position);
        var user = entry.first.first;
        holder.employeeImage.setText( user.getInitial());
        holder.employeeImage.setCircleColor(entry.first.second.getColor());
        holder.nameText.setText(user.toString());
        holder.totalTimeText.setText( entry.second.first);
        holder.incomeText.setText( entry.second.second);
    }

    @Override
    public EmployeeDayInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself while still giving it the parent's
        // layout params.
        var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_employee_day_info, parent, false);
        var holder = new EmployeeDayInfoViewHolder(convertView);
        return holder;
    }
}
