/*
 * Shows the selected employee filter as an avatar circle with an optional name and role, built
 * from a layout inflated into this LinearLayout. Every constructor runs init, which looks up the
 * child views, hides them, sets them fully transparent and registers a one-time pre-draw fade-in.
 * setItem copies the given entries and calls updateViews, which chooses what to show from the
 * entry count: nothing, one entry in full, or a count badge.
 */
package com.jalvifen.simpletime.CustomControls;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

import com.jalvifen.simpletime.R;

import java.util.ArrayList;

public class FilterView extends LinearLayout {

    /**
     * Holds one entry's display data. Its private fields are read directly by the enclosing
     * FilterView.
     */
    public static class EmployeeItem {
        private String name;
        private String role;
        private int color;

        public EmployeeItem(String name, String role, int color) {
            this.name = name;
            this.role = role;
            this.color = color;
        }
    }

    private TextView nameView;
    private TextView roleView;
    private RoundImageView avatarView;

    private ArrayList<EmployeeItem> items;
    /**
     * Its size is subtracted from the entry count in the badge text.
     */
    private ArrayList<EmployeeItem> shownItems;

    public FilterView(Context context) {
        this(context, null);
    }

    public FilterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from Lollipop on, hence the API
     * annotation.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FilterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void updateViews() {
        // An empty list hides all the views, as they are after init.
        if (items.size() == 0) {
            avatarView.setVisibility(View.GONE);
            nameView.setVisibility(View.GONE);
            roleView.setVisibility(View.GONE);
            return;
        }

        final boolean isSingle = items.size() == 1;

        avatarView.setVisibility(View.VISIBLE);
        nameView.setVisibility(isSingle ? View.VISIBLE : View.GONE);
        roleView.setVisibility(isSingle ? View.VISIBLE : View.GONE);

        // A single entry needs a non-empty name, otherwise substring(0, 1) throws. The avatar
        // shows the name's first letter on the entry's colour.
        if (isSingle) {
            avatarView.setCircleColor(items.get(0).color);
            avatarView.setText(items.get(0).name.substring(0, 1));
            nameView.setText(items.get(0).name);
            roleView.setText(items.get(0).role);
        } else {
            // Several entries show only the avatar with a count. While shownItems is empty, three
            // entries show "3 +".
            avatarView.setText(String.format("%s +", items.size() - shownItems.size()));
        }
    }

    private void init(Context context) {
        items = new ArrayList<>();
        shownItems = new ArrayList<>();

        // The layout must contain container, roundImageView, employeeNameView and
        // employeeRoleView, because the lookups below assume each of them exists.
        FilterView.inflate(getContext(), R.layout.filter_view, this);
        ConstraintLayout mainView = findViewById(R.id.container);
        avatarView = findViewById(R.id.roundImageView);
        nameView = findViewById(R.id.employeeNameView);
        roleView = findViewById(R.id.employeeRoleView);

        avatarView.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        roleView.setVisibility(View.GONE);

        // Starting at zero alpha gives the pre-draw animations something to fade in from.
        avatarView.setAlpha(0f);
        nameView.setAlpha(0f);
        roleView.setAlpha(0f);

        // Fade the views in one after another before the first draw
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes the fade run only once, on the first draw
                // pass.
                FilterView.this.getViewTreeObserver().removeOnPreDrawListener(this);

                final ViewPropertyAnimatorCompat avatarAnim = ViewCompat.animate(avatarView);
                avatarAnim.alpha(1f).setDuration(500);

                final ViewPropertyAnimatorCompat nameAnim = ViewCompat.animate(nameView);
                // The start delays stagger the fades: the avatar starts at 0 ms, the name at 120
                // ms and the role at 240 ms, and each runs for 500 ms.
                nameAnim.alpha(1f).setStartDelay(120).setDuration(500);

                final ViewPropertyAnimatorCompat roleAnim = ViewCompat.animate(roleView);
                roleAnim.alpha(1f).setStartDelay(240).setDuration(500);
                // Returning false cancels the current drawing pass, so the views are not drawn
                // before their fades begin.
                return false;
            }
        });
    }

    /**
     * Copies the entries instead of keeping the caller's list, then refreshes the children right
     * away.
     */
    public void setItem(ArrayList<EmployeeItem> items) {
        this.items.clear();
        this.items.addAll(items);
        updateViews();
    }
}
