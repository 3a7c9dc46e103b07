/*
 * Shows one employee's profile settings within a company and lets a user who can manage that
 * company edit them in a draft before saving. onAttach reads the employee id, and onCreate gets
 * the activity-scoped view models and registers the dialog callbacks. onCreateView wires the
 * buttons, and onActivityCreated observes the employee data, whose arrival runs bindEmployee.
 * Popup menus, dialogs and the switch all write through applyField into profileDraft, and
 * refreshViews then redraws the screen. saveProfile copies the draft onto a fetched period,
 * broadcasts it as an update and closes the editor.
 */
package com.jalvifen.simpletime.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.EditDurationDialog;
import com.jalvifen.simpletime.CustomControls.EditTextDialog;
import com.jalvifen.simpletime.CustomControls.EditTextDialogFragment;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.Group;
import com.jalvifen.simpletime.dal.model.Job;
import com.jalvifen.simpletime.dal.model.Role;
import com.jalvifen.simpletime.dialogs.BaseDialog;
import com.jalvifen.simpletime.interfaces.ValueCallback;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;
import com.jalvifen.simpletime.viewmodel.UserTimeLiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Displays and edits the profile of a selected employee
 */

public class EmployeeProfileFragment extends Fragment {
    /**
     * Dialog result handlers keyed by EditTarget name. The same name is the dialog's fragment tag,
     * which lets onActivityCreated find a recreated dialog and hand it its handler again.
     */
    private HashMap<String, ValueCallback<Bundle>> dialogCallbacks;

    // текущие значения профиля и связанные контекстные данные
    private SettingsViewModel profileDraft = null;
    /**
     * Supplies the company context (through getCurrentEmployee), the signed-in user id, the
     * current job stamp and the period fetch used on save.
     */
    private EmployeeViewModel viewModel;
    /**
     * Employee record last given to bindEmployee; refreshViews does nothing while it is null.
     */
    private Job employee;
    private TextView permissionText, shiftText, groupText, roleText, descriptionText, paymentTypeText, paymentText, startDateText;
    private ImageButton editPermissionButton, editGroupButton;
    private Switch enableMonitorSwitch;
    private long employeeId = -1; // Идентификатор редактируемого сотрудника (1+), -1 если не задан
    /**
     * toggleViews are edit controls, shown and enabled only for a managing user, and otherwise
     * INVISIBLE so they keep their layout space. enabledViews are value rows enabled only for such
     * a user. visibleViews are removed (GONE) for other users.
     */
    private ArrayList<View> enabledViews, visibleViews, toggleViews;

    /**
     * Fields edited through text or duration dialogs. PERMISSION is listed, but
     * createFieldListener and showEditDialog both return without acting on it.
     */
    private enum EditTarget {PERMISSION, DESCRIPTION, PAYMENT, SHIFT_DURATION}

    /**
     * Fields that applyField can write into the draft. PERMISSION and PAYMENT_TYPE come from popup
     * menus, ENABLE_MONITOR comes from the switch, and the rest come from dialogs.
     */
    private enum ProfileField {PERMISSION, DESCRIPTION, PAYMENT_TYPE, PAYMENT, SHIFT_DURATION, ENABLE_MONITOR}

    /** Передаёт значение из диалога в соответствующее поле профиля, приведённое к типу поля */
    private ValueCallback<Bundle> createFieldListener(final EditTarget target){
        // Each dialog reports its result as a string under "value"; a missing key gives an empty
        // string.
        return (args)->{
            if(args == null) return;
            String value = args.getString("value", ""); // для всех диалогов получаем строку; анализируем при необходимости
            try {
                Object valueTyped;
                ProfileField field;
                switch (target) {
                    case DESCRIPTION:
                        field = ProfileField.DESCRIPTION;
                        valueTyped = value;
                        break;
                    case PAYMENT:
                        field = ProfileField.PAYMENT;
                        valueTyped = value;
                        break;
                    case SHIFT_DURATION:
                        field = ProfileField.SHIFT_DURATION;
                        // Shift duration arrives in hours: "7.5" becomes 7.5f, which applyField
                        // turns into 450 minutes. A non-numeric string throws
                        // NumberFormatException, which is caught below and only logged, so the
                        // draft stays unchanged.
                        valueTyped = Float.parseFloat(value);
                        break;
                    // PERMISSION has no dialog, so its callback ignores any result.
                    default: return;
                }
                applyField(field, valueTyped);
            }
            catch (Exception ex){
                CommonUtils.logError(ex.getMessage());
            }
        };
    }

    /** Отображает раскрывающееся меню для выбора значения поля FIELD у элемента mTarget */
    private void showFieldMenu(final View mTarget, final ProfileField field){
        // Anchored to the tapped button so the menu opens beside it.
        final PopupMenu popup = new PopupMenu(requireContext(), mTarget);

        // заполнить пункты
        switch (field){
            case PERMISSION:
                // Item ids are Menu.FIRST plus the option's position. The click handler below maps
                // the same offsets back to enum constants, so the two switches must stay in step.
                popup.getMenu().add(1, Menu.FIRST, 1, R.string.none);
                popup.getMenu().add(1, Menu.FIRST + 1, 1, R.string.full_control);
                break;
            case PAYMENT_TYPE:
                popup.getMenu().add(1, Menu.FIRST, 1, R.string.none);
                popup.getMenu().add(1, Menu.FIRST + 1, 1, R.string.paypal);
                popup.getMenu().add(1, Menu.FIRST + 2, 1, R.string.payoneer);
                break;
            // Fields other than these two have no menu, so nothing is shown.
            default: return;
        }

        // установить обработчик нажатий и показать
        popup.setOnMenuItemClickListener(item -> {
            Enum selected;
            switch(field){
                case PERMISSION:
                    switch (item.getItemId()){
                        case Menu.FIRST: selected = Job.Permission.NONE; break;
                        case Menu.FIRST + 1: selected = Job.Permission.FULL_CONTROL; break;
                        // An unknown id is consumed without changing anything.
                        default: return true;
                    }
                    break;
                case PAYMENT_TYPE:
                    switch (item.getItemId()){
                        case Menu.FIRST: selected = Job.PaymentType.NONE; break;
                        case Menu.FIRST + 1: selected =  Job.PaymentType.PAYPAL; break;
                        case Menu.FIRST + 2: selected =  Job.PaymentType.PAYONEER; break;
                        default: return true;
                    }
                    break;
                default: return true;
            }
            // The enum is passed by name because applyField accepts PERMISSION and PAYMENT_TYPE
            // values only as strings and converts them back with valueOf.
            applyField(field, selected.name());
            return true;
        });
        popup.show();
    }

    /**Устанавливает указанное поле профиля для текущего выбранного сотрудника и обновляет отображение*/
    private void applyField(final ProfileField field, Object value) {
        // An edit is dropped unless a company is loaded and a real employee (id 1 or more) is
        // being edited. A value of the wrong type for its field is also dropped silently, and in
        // either case the view is not refreshed.
        if(viewModel.getCurrentEmployee() == null || employeeId < 1 || field == null) return;
        switch (field){
            case PERMISSION:
                if(!(value instanceof String)) return;
                // The draft's discountMode holds the employee's permission; saveProfile passes it
                // to setPermission.
                profileDraft.discountMode = Job.Permission.valueOf((String) value);
                break;

            case DESCRIPTION:
                if(!(value instanceof String)) return;
                // The draft's name holds the description, trimmed so that surrounding whitespace
                // is not saved.
                profileDraft.name = ((String) value).trim();
                break;
            case PAYMENT_TYPE:
                if(!(value instanceof String)) return;
                // The draft's taxMode holds the payment type that saveProfile passes to
                // setPaymentType.
                profileDraft.taxMode = Job.PaymentType.valueOf((String) value);
                break;
            case PAYMENT:
                if(!(value instanceof String)) return;
                // The draft's note holds the payment account that saveProfile passes to
                // setPaymentAccountId.
                profileDraft.note = ((String) value).trim();
                break;
            case SHIFT_DURATION:
                if(!(value instanceof Float)) return;
                // roundMode keeps the shift in whole minutes. The cast truncates, so 7.99 hours
                // (479.4 minutes) becomes 479.
                profileDraft.roundMode = (int)((float) value * 60);
                break;
            case ENABLE_MONITOR:
                if(!(value instanceof Boolean)) return;
                // showProjects holds the monitor flag that saveProfile passes to setMonitorScreen.
                profileDraft.showProjects = (boolean)value;
                break;
        }
        // Redraws every displayed value from the updated draft.
        refreshViews();
    }

    /** Привязать данного сотрудника к профилю; устанавливает поля данных и структуру профиля в пользовательском интерфейсе*/
    private void bindEmployee(Job newEmployee) {
        // getCurrentEmployee returns the company context. Without it, or without a signed-in user
        // (id 1 or more), nothing is bound and employee keeps its previous value.
        Company company = viewModel.getCurrentEmployee();
        long userId = viewModel.getUserId();
        if(company == null || userId < 1) return;
        this.employee = newEmployee;
        // A null employee is still stored, so later refreshViews calls do nothing.
        if(this.employee == null) return;

        // установить структуру профиля (не затрагивает значения)
        boolean isAdmin = company.canManage(userId);
        // элементы пользовательского интерфейса, которые представляют редактируемые настройки
        for (View element :
                toggleViews) {
            // A managing user is one for whom company.canManage(userId) is true.
            element.setVisibility(isAdmin ? View.VISIBLE : View.INVISIBLE);
            element.setEnabled(isAdmin);
        }
        // элементы пользовательского интерфейса, которые только отображают информацию
        for (View element :
                enabledViews) {
            element.setEnabled(isAdmin);
        }
        // элементы, видимые только администратору
        for (View element :
                visibleViews) {
            // The permission row and its header are taken out of the layout for users who cannot
            // manage the company.
            element.setVisibility(isAdmin ?  View.VISIBLE : View.GONE);
        }


        // Set field values
        // продолжительность смены
        String shiftTime = getString(R.string.undefined);
        if(profileDraft.roundMode > 0){
            int dayDuration = profileDraft.roundMode;
            // Splits roundMode minutes into hours and zero-padded minutes, so 450 gives "7:30"
            // followed by the hour sign. A value of 0 or less keeps the undefined label.
            shiftTime = String.format("%s:%02d %s", dayDuration / 60, dayDuration % 60, getString(R.string.hour_sign));
        }
        shiftText.setText(shiftTime);

        // права доступа
        int resId;
        // The employee is the owner when the company owner id equals employeeId. The owner label
        // takes precedence over the draft's permission.
        boolean isEmployeeOwner = company.getOwnerId() == employeeId;
        boolean isFullControl = profileDraft.discountMode == Job.Permission.FULL_CONTROL;
        if(isEmployeeOwner) resId = R.string.owner;
        else if(isFullControl) resId = R.string.full_control;
        else resId = R.string.none;
        permissionText.setText(getString(resId));
        // права владельца изменить нельзя
        editPermissionButton.setEnabled(!isEmployeeOwner);
        // The enabled state here depends only on ownership and is set after the toggleViews loop.
        // refreshViews also requires managing rights.
        editPermissionButton.setImageResource(!isEmployeeOwner ? R.drawable.ic_edit_black : R.drawable.ic_edit_disabled);

        // вывести  имя группы
        String groupName = getString(R.string.general);
        // A groupId of 0, or an id not found in the company's groups, shows the
        // "general" label.
        if(profileDraft.groupId != 0) {
            for (Group group :
                    company.getGroups()) {
                // The first group with a matching id supplies the name.
                if (group.getId() == profileDraft.groupId) {
                    groupName = group.getName();
                    break;
                }
            }
        }
        groupText.setText(groupName);

        // enable changing group
        boolean enableGroup = !isEmployeeOwner && !isFullControl;
        // Group editing is shown as unavailable for the owner and for full-control employees. Only
        // the icon and the text colour change; the button's enabled state comes from the
        // toggleViews loop.
        editGroupButton.setImageResource(enableGroup ? R.drawable.ic_edit_black : R.drawable.ic_edit_disabled);

        resId = enableGroup ? R.color.dark_text : R.color.disabled_color;
        groupText.setTextColor(ContextCompat.getColor(requireContext(), resId));

        // вывести имя роли
        String roleName = getString(R.string.general);
        // A roleId of 0, or an id not found in the company's roles, shows the
        // "general" label.
        if(profileDraft.roleId != 0) {
            for (Role currentRole :
                    company.getRoles()) {
                // The first role with a matching id supplies the name.
                if (currentRole.getId() == profileDraft.roleId) {
                    roleName = currentRole.getName();
                    break;
                }
            }
        }
        roleText.setText(roleName);

        // описание профиля
        String profileDescription = profileDraft.name;
        // An empty description shows the undefined label while the draft keeps the empty string.
        // The draft's name must be non-null for isEmpty.
        if(profileDescription.isEmpty()) profileDescription = getString(R.string.undefined);
        descriptionText.setText(profileDescription);

        // Тип платежа по профилю (способ выплаты вознаграждения)
        String paymentType = "";
        // A payment type outside these three cases leaves the label empty.
        switch (profileDraft.taxMode){
            case NONE:
                paymentType = getString(R.string.undefined);
                break;
            case PAYPAL:
                paymentType = getString(R.string.paypal);
                break;
            case PAYONEER:
                paymentType = getString(R.string.payoneer);
                break;
        }
        paymentTypeText.setText(paymentType);

        // учетная запись для выплаты вознаграждения
        String payment = profileDraft.note;
        if(payment.isEmpty()) payment = getString(R.string.undefined);
        paymentText.setText(payment);

        String dateText = getString(R.string.undefined);
        // The employee's creation time is formatted for the current context; without one, the
        // label stays undefined.
        if(employee.getCreated() != null) dateText = employee.getCreated().formatLocal(requireContext());
        startDateText.setText(dateText);

        // Switch enable monitor
        enableMonitorSwitch.setVisibility(company.isMonitorEnabled() ? View.VISIBLE : View.GONE);
        enableMonitorSwitch.setChecked(profileDraft.showProjects);
    }

    /** Отображает соответствующий диалог редактирования ЦЕЛИ на основе его текущего значения*/
    private void showEditDialog(EditTarget target){
        if(target == null) return;
        // The target's name is both the dialog's fragment tag and the dialogCallbacks key, which
        // is how a recreated dialog is matched back to its handler.
        String tag = target.name();
        // messageId is used only by the description dialog. minValue stays 0 and is passed only to
        // the payment dialog.
        int titleId, messageId = R.string.enter_text, maxLength = 0, minValue = 0;
        EditTextDialog.InputType inputType = EditTextDialog.InputType.TEXT;
        String originalValue = "";
        ValueCallback<Bundle> callback;
        switch (target){
            case DESCRIPTION:
                titleId = R.string.set_description;
                originalValue = profileDraft.name;
                maxLength = 128;
                break;
            case PAYMENT:
                titleId = R.string.set_payment_account;
                originalValue = profileDraft.note;
                maxLength = 128;
                break;
            case SHIFT_DURATION:
                titleId = R.string.set_day_work_duration;
                // Converts minutes to hours for display, so 450 becomes 7.5 and is shown as "7.5"
                // with the default locale's decimal separator.
                float hours =  (float)(profileDraft.roundMode) / 60F;
                originalValue = String.format(Locale.getDefault(), "%.1f", hours);
                inputType = EditTextDialog.InputType.DECIMAL_NUMBER;
                break;
            default: return;
        }

        callback = dialogCallbacks.get(tag);
        BaseDialog dialog;

        // Choose dialog type by edit target
        if(target ==  EditTarget.DESCRIPTION) {
            // Allow clearing description text
            EditTextDialogFragment textDialog = EditTextDialogFragment.newInstance(getString(titleId), getString(messageId), originalValue, callback);
            // The description may be cleared to empty, which bindEmployee then shows as undefined.
            textDialog.setAllowEmpty(true);
            textDialog.setMaxLength(maxLength);
            dialog = textDialog;
        }else if(target ==  EditTarget.SHIFT_DURATION){
            // продолжительность рабочей смены
            dialog = EditDurationDialog.newInstance(getString(titleId), profileDraft.roundMode, callback);
        }else {
            // The payment account uses the plain text dialog, limited to 128 characters.
            EditTextDialog textDialog = EditTextDialog.newInstance(getString(titleId), inputType, originalValue, null, callback);
            textDialog.setMinValue(minValue);
            textDialog.setMaxLength(maxLength);
            dialog = textDialog;
        }

        // Shown under the target's tag so that onActivityCreated can find it after recreation.
        dialog.show(requireActivity().getSupportFragmentManager(), tag);
    }

    /** Сохраняет изменения профиля и закрывает редактор*/
    private void saveProfile(){
        // Without a saved employee id there is nothing to update, so this button (labelled Next in
        // that case) just goes back.
        if(employeeId < 1){
            requireActivity().onBackPressed();
            return;
        }

        // сохранить профиль
        Stamp stamp = viewModel.getCurrentJob();
        // With no current job nothing is saved, and the editor stays open.
        if(stamp == null) return;
        // Fetches the stored period for this job and employee, then copies every draft field onto
        // it at once. If no period comes back, nothing is saved and the editor stays open.
        viewModel.fetchPeriod(stamp.getId(), employeeId, period -> {
            if(period == null) return;
            period.setPermission(profileDraft.discountMode);
            period.setDescription(profileDraft.name);
            period.setPaymentAccountId(profileDraft.note);
            period.setPaymentType(profileDraft.taxMode);
            period.setDayDuration(profileDraft.roundMode);
            period.setRole(profileDraft.roleId);
            period.setGroup(profileDraft.groupId);
            period.setMonitorScreen(profileDraft.showProjects);
            // The change is handed on as a local broadcast built from the updated period, not
            // written here. The editor closes only after sending it.
            Intent intent = ScheduleHelper.createEmployeeUpdateIntent(period);
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);

            // close profile editor
            requireActivity().getSupportFragmentManager().popBackStack();
        });
    }

    /** фиксирует обратные вызовы диалога для каждого EDITTARGET*/
    private void registerDialogCallbacks(){
        // Creates one callback per EditTarget value, including PERMISSION, whose callback ignores
        // results.
        dialogCallbacks = new HashMap<>();
        for (EditTarget current :
                EditTarget.values()) {
            dialogCallbacks.put(current.name(), createFieldListener(current));
        }
    }

    /** Обновляет отображаемые значения профиля из текущего черновика */
    private void refreshViews(){
        // Uses the same guards as bindEmployee, and additionally needs a bound employee.
        Company company = viewModel.getCurrentEmployee();
        long userId = viewModel.getUserId();
        if(company == null || userId < 1) return;
        if(employee == null) return;

        // Repeats bindEmployee's drawing of the values, but updates only toggleViews, not
        // enabledViews or visibleViews. It also leaves the group text colour as it is.
        boolean isAdmin = company.canManage(userId);
        // элементы пользовательского интерфейса, может быть включено или отключено
        for (View element :
                toggleViews) {
            element.setVisibility(isAdmin ? View.VISIBLE : View.INVISIBLE);
            element.setEnabled(isAdmin);
        }
        // set field values
        // продолжительность смены
        String shiftTime = getString(R.string.undefined);
        if(profileDraft.roundMode > 0){
            int dayDuration = profileDraft.roundMode;
            shiftTime = String.format("%s:%02d %s", dayDuration / 60, dayDuration % 60, getString(R.string.hour_sign));
        }
        shiftText.setText(shiftTime);

        // права доступа
        int resId;
        boolean isEmployeeOwner = company.getOwnerId() == employeeId;
        boolean isFullControl = profileDraft.discountMode == Job.Permission.FULL_CONTROL;
        if(isEmployeeOwner) resId = R.string.owner;
        else if(isFullControl) resId = R.string.full_control;
        else resId = R.string.none;
        permissionText.setText(getString(resId));

        // Here the button needs both managing rights and an employee who is not the owner.
        editPermissionButton.setEnabled(isAdmin && !isEmployeeOwner);
        // The icon depends on ownership only.
        editPermissionButton.setImageResource(isEmployeeOwner ? R.drawable.ic_edit_disabled : R.drawable.ic_edit_black);

        // вывести имя группы
        String groupName = getString(R.string.general);
        if(profileDraft.groupId != 0) {
            for (Group group :
                    company.getGroups()) {
                if (group.getId() == profileDraft.groupId) {
                    groupName = group.getName();
                    break;
                }
            }
        }
        groupText.setText(groupName);

        // enable changing group
        boolean groupEdit = !isEmployeeOwner && !isFullControl;
        editGroupButton.setImageResource(groupEdit ? R.drawable.ic_edit_black : R.drawable.ic_edit_disabled);

        // вывести  имя роли
        String roleName = getString(R.string.general);
        if(profileDraft.roleId != 0) {
            for (Role currentRole :
                    company.getRoles()) {
                if (currentRole.getId() == profileDraft.roleId) {
                    roleName = currentRole.getName();
                    break;
                }
            }
        }
        roleText.setText(roleName);

        // описание профиля
        String profileDescription = profileDraft.name;
        if(profileDescription.isEmpty()) profileDescription = getString(R.string.undefined);
        descriptionText.setText(profileDescription);

        // Тип платежа по профилю (способ выплаты вознаграждения)
        String paymentType = "";
        switch (profileDraft.taxMode){
            case NONE:
                paymentType = getString(R.string.undefined);
                break;
            case PAYPAL:
                paymentType = getString(R.string.paypal);
                break;
            case PAYONEER:
                paymentType = getString(R.string.payoneer);
                break;
        }
        paymentTypeText.setText(paymentType);

        // счет для оплаты
        String payment = profileDraft.note;
        if(payment.isEmpty()) payment = getString(R.string.undefined);
        paymentText.setText(payment);

        String dateText = getString(R.string.undefined);
        if(employee.getCreated() != null) dateText = employee.getCreated().formatLocal(requireContext());
        startDateText.setText(dateText);

        enableMonitorSwitch.setVisibility(company.isMonitorEnabled() ? View.VISIBLE : View.GONE);
        enableMonitorSwitch.setChecked(profileDraft.showProjects);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment manager.
        View rootView = inflater.inflate(R.layout.fragment_employee_profile, container, false);
        // Save text element references
        TextView permissionHeader = rootView.findViewById(R.id.permissionHeader);
        permissionText = rootView.findViewById(R.id.permissionTextView);
        groupText = rootView.findViewById(R.id.groupTextView);
        roleText = rootView.findViewById(R.id.employeeRoleView);
        descriptionText = rootView.findViewById(R.id.descriptionTextView);
        paymentTypeText = rootView.findViewById(R.id.paymentTypeTextView);
        paymentText = rootView.findViewById(R.id.paymentTextView);
        shiftText = rootView.findViewById(R.id.shiftTextView);
        startDateText = rootView.findViewById(R.id.startDateView);
        enableMonitorSwitch = rootView.findViewById(R.id.enableMonitorSwitch);

        // зафиксировать ссылки на элементы управления
        ImageButton editPermissionButton = rootView.findViewById(R.id.editPermissionButton);
        // Kept in a field so bindEmployee and refreshViews can update it; the local variable
        // serves the lambdas below.
        this.editPermissionButton = editPermissionButton;
        ImageButton editGroupButton = rootView.findViewById(R.id.editGroupButton);
        this.editGroupButton = editGroupButton;
        ImageButton editShiftButton = rootView.findViewById(R.id.editShiftButton);
        ImageButton editRoleButton = rootView.findViewById(R.id.editRoleButton);
        ImageButton editDescriptionButton = rootView.findViewById(R.id.editDescriptionButton);
        ImageButton editPaymentTypeButton = rootView.findViewById(R.id.editPaymentTypeButton);
        ImageButton editPaymentButton = rootView.findViewById(R.id.editPaymentButton);
        Button nextButton = rootView.findViewById(R.id.nextButton);
        // установить обработчики событий
        editGroupButton.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            // The group is chosen in another fragment, reached by a broadcast carrying the
            // employee id and the current group id as "selected".
            bundle.putLong("employeeID", employeeId);
            bundle.putLong("selected", profileDraft.groupId);
            ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectEmployeeFragment.class.getSimpleName(), bundle);
        });
        editRoleButton.setOnClickListener(view -> {
            Bundle bundle = new Bundle();
            bundle.putLong("employeeID", employeeId);
            bundle.putLong("selected", profileDraft.roleId);
            // The role is chosen the same way, with the current role id as "selected".
            ScheduleHelper.broadcastSwitchFragment(requireContext(), SelectAbsentFragment3.class.getSimpleName(), bundle);
        });
        editPermissionButton.setOnClickListener(view -> showFieldMenu(editPermissionButton, ProfileField.PERMISSION));
        editDescriptionButton.setOnClickListener(view -> showEditDialog(EditTarget.DESCRIPTION));
        editPaymentTypeButton.setOnClickListener(view -> showFieldMenu(editPaymentTypeButton, ProfileField.PAYMENT_TYPE));
        editPaymentButton.setOnClickListener(view -> showEditDialog(EditTarget.PAYMENT));
        editShiftButton.setOnClickListener(view -> showEditDialog(EditTarget.SHIFT_DURATION));
        // Tapping a value row behaves like tapping its edit button. performClick ignores the
        // enabled state, so the permission row checks it itself.
        permissionText.setOnClickListener(view -> {
            // performClick does not check the enabled state, so the permission button is used only
            // while it is enabled.
            if (editPermissionButton.isEnabled()) editPermissionButton.performClick();
        });
        shiftText.setOnClickListener(view -> editShiftButton.performClick());
        groupText.setOnClickListener(view -> editGroupButton.performClick());
        roleText.setOnClickListener(view -> editRoleButton.performClick());
        descriptionText.setOnClickListener(view -> editDescriptionButton.performClick());
        paymentTypeText.setOnClickListener(view -> editPaymentTypeButton.performClick());
        paymentText.setOnClickListener(view -> editPaymentButton.performClick());
        enableMonitorSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // isPressed filters out changes made by setChecked in bindEmployee and refreshViews,
            // so only the user's own toggle is written to the draft.
            if(!compoundButton.isPressed()) return;
            applyField(ProfileField.ENABLE_MONITOR, b);
        });
        // onAttach has already read employeeId, so an existing employee gets Save and a new one
        // gets Next.
        int resId = employeeId > 0 ? R.string.save : R.string.next;
        nextButton.setText(getString(resId));
        nextButton.setOnClickListener(v -> saveProfile());

        // соберите элементы на основе того, могут ли редактировать данные или нет
        View[] items = new View[] {editShiftButton, editDescriptionButton, editPaymentTypeButton, editPaymentButton,
                editRoleButton, editGroupButton, editPermissionButton, enableMonitorSwitch, nextButton};
        // These lists replace the empty ones from onCreate. A view can be in more than one list;
        // permissionText is in both enabledViews and visibleViews.
        toggleViews = new ArrayList<>(Arrays.asList(items));
        items = new View[] {permissionText, groupText, roleText, descriptionText, paymentTypeText, paymentText, shiftText};
        enabledViews = new ArrayList<>(Arrays.asList(items));
        items = new View[] {permissionText, permissionHeader};
        visibleViews = new ArrayList<>(Arrays.asList(items));
        return rootView;
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Resolve employee id argument
        Bundle bundle = getArguments();
        if(bundle != null){
            // A missing argument keeps -1, meaning no employee is being edited.
            employeeId = bundle.getLong("employeeID", -1);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observing with the view's lifecycle stops updates once the view is destroyed. Each
        // emission rebinds using its second element, and employeeId is narrowed to int for this
        // call.
        new UserTimeLiveData(requireContext(), (int) employeeId).observe(getViewLifecycleOwner(), data->bindEmployee(data.second));

        // восстановить обратный вызов открытого диалога (только первого найденного)
        if(savedInstanceState != null) {
            // A dialog restored after recreation has lost its callback. The first target tag found
            // in the fragment manager gets its handler back and the loop stops, so at most one
            // open edit dialog is reconnected.
            for (Map.Entry<String, ValueCallback<Bundle>> callback :
                    dialogCallbacks.entrySet()
            ) {
                String tag = callback.getKey();
                Fragment fragment = requireActivity().getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) continue;
                BaseDialog dialog;
                // Both branches yield a BaseDialog; the shift case is cast to its concrete type
                // first.
                if (EditTarget.SHIFT_DURATION.name().equals(tag)) dialog = (EditDurationDialog) fragment;
                else dialog = (BaseDialog) fragment;
                dialog.setCallback(callback.getValue());
                break;
            }
        }
        // Draws the draft at once, but does nothing until bindEmployee has stored an employee.
        refreshViews();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both view models are scoped to the activity, so the draft survives this fragment's
        // recreation and is shared with any other fragment of that activity that requests it.
        profileDraft = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
        viewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);

        //инициализировать коллекции
        toggleViews = new ArrayList<>();
        enabledViews = new ArrayList<>();
        visibleViews = new ArrayList<>();
        // The callbacks must exist before onActivityCreated reattaches them to restored dialogs.
        registerDialogCallbacks();
    }
}
