/*
 * Drives a checkable filter list mixing section headers, group rows and employee rows, chosen by
 * each item's getIndex value. Checked state is kept per list position in one SparseBooleanArray
 * that all three holder types write from their checkbox listeners and that binding reads back.
 * Position 0 stands for the whole set: unchecking any group or employee row clears it, employee
 * rows never set it, and a group row sets it only when every other stored entry is checked. A
 * header row copies its state to the rows below it up to the next header, and
 * getCheckedEmployeeIds reports the checked positions.
 */
package com.jalvifen.simpletime.adapters;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.CustomControls.RoundImageView;
import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.interfaces.Indexed;
import com.jalvifen.simpletime.model.LabelItem;

import java.util.ArrayList;
import java.util.List;

public class EmployeeFilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class GroupViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;

        GroupViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selectedCheckBox);
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                // isPressed is false when onBindViewHolder calls setChecked, so state restored
                // during binding is ignored and only the user's touch is handled.
                if(!compoundButton.isPressed()) return;
                var pos = getAdapterPosition();
                checkedStates.put(pos, isChecked);
                // Position 0 is only re-checked when the map holds as many entries as there are
                // items; in every other case this change clears it.
                if(isChecked && checkedStates.size() == items.size()) {
                    boolean selectAll = true;
                    // Starts at index 1 to skip the smallest key, expected to be position 0
                    // itself; with entries {0:false, 1:true, 2:true} for three items, selectAll
                    // stays true and position 0 becomes checked.
                    for(int i = 1; i < checkedStates.size(); i++) {
                        int position = checkedStates.keyAt(i);
                        if(!checkedStates.get(position)) {
                            selectAll = false;
                            break;
                        }
                    }
                    checkedStates.put(0, selectAll);
                }
                else {
                    checkedStates.put(0, false);
                }
                // Only row 0 and this row are rebound, since no other state changed.
                EmployeeFilterAdapter.this.notifyItemChanged(0);
                EmployeeFilterAdapter.this.notifyItemChanged(pos);
            });
        }
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;

        SectionViewHolder(View view) {
            super(view);
            checkBox = view.findViewById(R.id.selectSectionCheckBox);
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if(!compoundButton.isPressed()) return;
                var pos = getAdapterPosition();
                checkedStates.put(pos, isChecked);
                pos++;
                // apply to every row up to the next section header (type 1)
                while(pos < items.size() && items.get(pos).getIndex() != 1) {
                    checkedStates.put(pos, isChecked);
                    pos++;
                }
                // A full rebind is used because a whole run of rows changed; position 0 is not
                // updated by a header.
                notifyDataSetChanged();
            });
        }
    }

    public class EmployeeViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        public RoundImageView employeeImage;
        TextView nameText;

        EmployeeViewHolder(View view) {
            super(view);
            nameText = view.findViewById(R.id.nameView);
            employeeImage = view.findViewById(R.id.employeeImageView);
            checkBox = view.findViewById(R.id.selectedCheckBox);
            checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                if(!compoundButton.isPressed()) return;
                var pos = getAdapterPosition();
                checkedStates.put(pos, isChecked);
                if(!isChecked){
                    checkedStates.put(0, false);
                }
                EmployeeFilterAdapter.this.notifyItemChanged(0);
                EmployeeFilterAdapter.this.notifyItemChanged(pos);
            });
            // Tapping anywhere on the row toggles the same state as the checkbox; get without a
            // default returns false for a position never stored, so the first tap checks it.
            view.setOnClickListener(view1 -> {
                    var pos = getAdapterPosition();
                    boolean checked = !checkedStates.get(pos);
                    checkedStates.put(pos, checked);
                    if(!checked) {
                        checkedStates.put(0, false);
                    }
                    EmployeeFilterAdapter.this.notifyItemChanged(0);
                    EmployeeFilterAdapter.this.notifyItemChanged(pos);
            });
        }
    }

    /**
     * Each item's getIndex doubles as its view type.
     */
    private List<Indexed> items;
    private SparseBooleanArray checkedStates;

    public EmployeeFilterAdapter(List<Indexed> items) {
        this.items = items;
        checkedStates = new SparseBooleanArray();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces the whole state map, for example to restore earlier choices; the map is kept by
     * reference, so later edits by either side are shared.
     */
    public void setCheckedStates(SparseBooleanArray checkedStates) {
        this.checkedStates = checkedStates;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getIndex();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // 1: section header, 10: group row, anything else: an employee row
        if(viewType == 1) {
            var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_section_header_row, parent, false);
            return new SectionViewHolder(convertView);
        }
        if(viewType == 10) {
            var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_group_row, parent, false);
            return new GroupViewHolder(convertView);
        }
        var convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_employee_row, parent, false);
        return new EmployeeViewHolder(convertView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        var value = items.get(position);
        if(holder instanceof SectionViewHolder) {
            var labelValue = (LabelItem) value;
            var sectionHolder = (SectionViewHolder) holder;
            sectionHolder.checkBox.setText( labelValue.getLabel());
            // The false default leaves rows with no stored entry unchecked.
            sectionHolder.checkBox.setChecked(checkedStates.get(position,false));
        }
        else if(holder instanceof EmployeeViewHolder) {
            var employee = (Job) value;
            var employeeHolder = (EmployeeViewHolder) holder;
            employeeHolder.employeeImage.setText(employee.getSettings().getInitial());
            employeeHolder.employeeImage.setCircleColor(employee.getColor());
            employeeHolder.nameText.setText(employee.getSettings().toString());
            employeeHolder.checkBox.setChecked(checkedStates.get(position,false));
        }
        else if(holder instanceof GroupViewHolder) {
            var groupItem = (LabelItem) value;
            var groupHolder = (GroupViewHolder) holder;
            groupHolder.checkBox.setText(  groupItem.getLabel());
            groupHolder.checkBox.setChecked(checkedStates.get(position,false));
        }
    }

    /**
     * Returns list positions, in ascending order, rather than values read from the items, and
     * includes any checked header, group or position 0 entry as well as employee rows.
     */
    public ArrayList<Integer> getCheckedEmployeeIds() {
        var list = new ArrayList<Integer> ();
        for(int i = 0; i < checkedStates.size(); i++) {
            int position = checkedStates.keyAt(i);
            if(checkedStates.get(position)){
                list.add(position);
            }
        }
        return list;
    }
}
