/*
 * A debug screen whose buttons dump stored jobs, members, records and tracks as text, export jobs
 * and tracks to a JSON file named "test", and rebuild them from that file. Most reads follow one
 * pattern: observe a LiveData under the view lifecycle owner, format the first list delivered,
 * then remove the observers so the handler runs once per tap. The view models are taken in
 * onCreate and the output TextView is bound in onCreateView, so every handler relies on both
 * having run first. Other buttons seed four sample shifts, rewrite job managers and track
 * statuses, show device, Wi-Fi and day-range details, and post test notifications.
 */
package com.jalvifen.simpletime.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalvifen.simpletime.R;
import com.jalvifen.simpletime.CustomControls.PeriodSectionView;
import com.jalvifen.simpletime.dal.AppDatabase;
import com.jalvifen.simpletime.dal.CompositeId;
import com.jalvifen.simpletime.dal.EntityQueries;
import com.jalvifen.simpletime.dal.model.Bundle2;
import com.jalvifen.simpletime.dal.model.Company;
import com.jalvifen.simpletime.dal.model.DailyRecord;
import com.jalvifen.simpletime.dal.model.Settings2;
import com.jalvifen.simpletime.dal.model.Shift;
import com.jalvifen.simpletime.dal.model.User;
import com.jalvifen.simpletime.interfaces.FileManager;
import com.jalvifen.simpletime.interfaces.NotificationHelper;
import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.DayEntry;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;
import com.jalvifen.simpletime.task.LoadPlaylistsTask;
import com.jalvifen.simpletime.utils.CommonUtils;
import com.jalvifen.simpletime.utils.NetworkHelper;
import com.jalvifen.simpletime.utils.ScheduleHelper;
import com.jalvifen.simpletime.viewmodel.EmployeeViewModel;
import com.jalvifen.simpletime.viewmodel.EntryViewModel;
import com.jalvifen.simpletime.viewmodel.SettingsViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugFragment extends androidx.fragment.app.Fragment {

    /**
     * Activity-scoped view model; it supplies jobs, members, records and user id, and performs the
     * saves during restore.
     */
    private EmployeeViewModel jobViewModel;
    private EntryViewModel entryViewModel;

    /**
     * Bound in onCreateView and written by every show/export action; it stays null until the view
     * exists.
     */
    private TextView outputView = null;

    /**
     * Read only for its days list, which showCurrentTime prints.
     */
    private SettingsViewModel periodViewModel;

    /**
     * The list handed to the adapter by reference, so the adapter's row count is this list's size
     * at the moment RecyclerView asks.
     */
    private ArrayList<PeriodSectionView> periodSections = new ArrayList<>();
    /**
     * Adapter over the shared periodSections list; each row is inflated from row_period_section.
     */
    class PeriodSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private ArrayList<PeriodSectionView> sections;

        public PeriodSectionAdapter(ArrayList<PeriodSectionView> sections) {
            this.sections = sections;
        }

        @Override
        public int getItemCount() {
            return sections.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; passing the
            // parent still lets the row's layout params resolve against it.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_period_section, parent, false);
            return new PeriodSectionHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        }

        public class PeriodSectionHolder extends RecyclerView.ViewHolder {

            PeriodSectionHolder(View itemView){
                super(itemView);

                // Looks up the row's periodSectionView container when the holder is created.
                ConstraintLayout container = itemView.findViewById(R.id.periodSectionView);
            }
        }
    }

    public DebugFragment() {
        // Required empty public constructor
    }

    // writes the exported jobs and tracks to the "test" file
    private void exportToFile(String dataEmployees, String dataEntries){
        // Both arguments are already-serialized JSON arrays stored here as string values, so the
        // file holds nested JSON text and restoreData has to parse "jobs" and "tracks" a second
        // time.
        JSONObject json = new JSONObject();

        try{
            json.put("jobs", dataEmployees);
            json.put("tracks", dataEntries);
        }
        catch(Exception e){
            // If either put fails, nothing is written and no toast is shown.
            return;
        }

        String data = json.toString();

        // FileManager reports through a Bundle: "ok" is true on success, otherwise "error" carries
        // the reason, falling back to "no error" when absent.
        Bundle result = FileManager.writeTextFile("test", data);
        boolean ok = result.getBoolean("ok", false);
        if (ok){
            CommonUtils.showToast(requireContext(),"file created !!");
        } else {
            String error = result.getString("error", "no error");
            CommonUtils.showToast(requireContext(),"failed to create file " + error);
        }

    }

    /**
     * Starts two independent one-shot queries that fill the shared arrays; each callback writes
     * the file when it finishes, so the file is written twice and the last write contains whatever
     * both arrays hold at that moment.
     */
    private void exportJobsAndTracks(){
        JSONArray dataEmployees = new JSONArray();
        JSONArray dataEntries = new JSONArray();

        LiveData<List<Bundle2 >> test = jobViewModel.getAllJobs();
        test.observe(getViewLifecycleOwner(), jobs -> {
            // Each job combines its Company row with its Settings2 row; a job whose fields throw
            // while being put is skipped rather than added half-filled.
            for (Bundle2  job : jobs) {
                JSONObject data = new JSONObject();
                try {
                    Company employee = job.company;
                    Settings2 settings = job.settings;
                    // The id is stored as a serialized Stamp so restoreData can recover both the
                    // numeric id and the local flag via Stamp.parse.
                    data.put("JobID", Stamp .serialize(employee.toRef()));
                    data.put("name", employee.getName());
                    data.put("timezone", employee.getTimeZone());
                    data.put("color", settings.getColor());
                    data.put("owner", employee.getManagerId());
                    data.put("managerID", employee.getOwnerId());
                    data.put("shift", settings.getStartDay());
                    data.put("managerName", employee.getManagerName());
                    data.put("managerLastName", employee.getManagerLastName());
                    data.put("status", employee.getStatus());
                    // Dates use the same "yyyy-MM-dd HH:mm:ss" pattern that restoreData passes to
                    // the DateValue constructor, and the zone is written separately so the text
                    // can be re-read in that zone.
                    data.put("created", employee.getCreated().format("yyyy-MM-dd HH:mm:ss"));
                    data.put("hourWage", settings.getBaseRate());
                    data.put("salaryType", settings.getRateType().getCode());
                    data.put("periodType", settings.getPeriodType().getCode());
                    data.put("currency", settings.getCurrency());
                }
                catch (Exception ex){
                   continue;
                }
                dataEmployees.put(data);
            }
            // Writes the file with the jobs collected so far and whatever tracks the other
            // callback has already added.
            exportToFile(dataEmployees.toString(), dataEntries.toString());
            // Detaching after the first delivery keeps later database changes from re-running the
            // export.
            test.removeObservers(getViewLifecycleOwner());
        });

        // Tracks are loaded straight from the database helper rather than through a view model.
        LiveData<List<Shift>> reports = EntityQueries.loadAllTracks(AppDatabase.getInstance(requireContext()));
        try {
            reports.observe(getViewLifecycleOwner(), entries -> {
                for (Shift entry : entries) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("id", entry.getId());
                        // The zone of the start time is recorded once per track and reused for
                        // both start and end on restore.
                        data.put("timezone", entry.getStart().getZoneId());
                        data.put("originalID", entry.getOriginalId());
                        data.put("start", entry.getStart().format("yyyy-MM-dd HH:mm:ss"));
                        // open tracks have no end yet
                        if (entry.getEnd() != null) {
                            data.put("end", entry.getEnd().format("yyyy-MM-dd HH:mm:ss"));
                        }
                        data.put("status", entry.getStatus());
                        // The relation is written with toString so CompositeId.parse can read it
                        // back; restore drops tracks whose relation does not parse or has no kind.
                        data.put("relation", entry.getRelation().toString());
                        data.put("original", entry.isOriginal());
                        data.put("deleted", entry.isDeleted());

                    }
                    catch (Exception ex){
                        continue;
                    }
                    dataEntries.put(data);
                }
                // Second file write; by now the track array is complete, and the job array is
                // complete only if the job query has already delivered.
                exportToFile(dataEmployees.toString(), dataEntries.toString());
                reports.removeObservers(getViewLifecycleOwner());
            });
        }
        catch (Exception ex){
            // Only catches failures while registering the observer; exceptions inside the callback
            // are handled per track.
            CommonUtils.showToast(requireContext(), "Exception " + ex.getMessage());
        }

    }

    private String getDeviceInfo(){
        // Joins eight Build constants into one line per field, then appends the date pattern the
        // app uses for the current context.
        String result = String.format("device %s\nID %s\nMODEL %s\nUSER %s\nBOARD %s\nMANUFACTURER %s\nHOST %s\nTYPE %s",
                Build.DEVICE, Build.ID, Build.MODEL, Build.USER, Build.BOARD, Build.MANUFACTURER, Build.HOST, Build.TYPE);
        result += "\nDate format " + DateValue.getDatePattern(requireContext());

        return result;
    }

    private void showEmployees(){

        // One-shot read of the members list; each user becomes "id. name lastName mail",
        // concatenated with no separator between users.
        LiveData<List<User>> test = jobViewModel.getMembersLive();
        test.observe(getViewLifecycleOwner(), members -> {
            StringBuilder result = new StringBuilder();
            for (User user: members){
                result.append(String.format("%s. %s %s %s", user.getId(), user.getName(), user.getLastName(), user.getMail()));
            }
            outputView.setText(result.toString());
            test.removeObservers(getViewLifecycleOwner());
        });

    }

    private void showJobs(){
        // Lists each company as "name (id) - manager ownerId status", one per line, using the enum
        // constant name for the status.
        LiveData<List<Company>> test = jobViewModel.getAllEmployees();
        test.observe(getViewLifecycleOwner(), entries -> {
            StringBuilder result = new StringBuilder();
            for (Company job: entries){
                result.append(String.format("%s (%s) - manager %s  %s \n",
                        job.getName(),
                        job.getId(),
                        job.getOwnerId(),
                        job.getStatus().name()));
            }
            outputView.setText(result.toString());
            test.removeObservers(getViewLifecycleOwner());
        });
    }

    private void showRecords(){

        // Each DailyRecord is rendered with its own toString, one per line.
        LiveData<List<DailyRecord>> test = jobViewModel.getAllEntries();
        test.observe(getViewLifecycleOwner(), entries -> {
            StringBuilder result = new StringBuilder();
            for (DailyRecord entry: entries){
                result.append(entry.toString() + "\n");
            }
            outputView.setText(result.toString());
            test.removeObservers(getViewLifecycleOwner());
        });
    }

    private void showTracks(){

        // Same one-shot pattern as the other readers, but the formatting is wrapped so any
        // exception becomes a toast instead of leaving the output unchanged silently.
        LiveData<List<Shift>> reports = EntityQueries.loadAllTracks(AppDatabase.getInstance(requireContext()));
        try {
            reports.observe(getViewLifecycleOwner(), entries -> {
                try {
                    StringBuilder result = new StringBuilder();
                    // Sorts the delivered list in place by Shift's natural ordering before
                    // formatting.
                    Collections.sort(entries);
                    for (Shift entry : entries) {
                        DateValue end = entry.getEnd();
                        // For example, an edited server track with id 7 from 09:00 to 17:30 on 3
                        // May renders as "(7) Edit 03/05 09:00 -- 17:30" followed by its original
                        // id, relation and status on a second line; an open track shows "null" as
                        // its end.
                        result.append(String.format("(%s) %s %s -- %s\n origID(%s) (%s) Rela(%s)  %s\n\n",
                                entry.getId(),
                                entry.isOriginal() ? "Orig" : "Edit",
                                entry.getStart().format("dd/MM HH:mm"),
                                end == null ? "null" : end.format("HH:mm"),
                                entry.getOriginalId(),
                                entry.isLocal() ? "Local" : "Server",
                                entry.getRelation().toString(),
                                entry.getStatus()
                                ));
                    }
                    // The entry view model's version is printed under the label "max trackID".
                    result.append("max trackID " + entryViewModel.getVersion());
                    outputView.setText(result.toString());
                }
                catch (Exception ex){
                    CommonUtils.showToast(requireContext(), ex.getMessage());
                }
                // Observers are removed even when formatting threw, so a failing track does not
                // trigger repeated toasts.
                reports.removeObservers(getViewLifecycleOwner());
            });
        }
        catch (Exception ex){
            CommonUtils.showToast(requireContext(), "Exception " + ex.getMessage());
        }

    }

    // rebuilds jobs and tracks from the "test" file
    private void restoreData(){
        // When the file cannot be read, the placeholder text is shown and then fails JSON parsing,
        // which lands in the catch below and only logs.
        String json = FileManager.readTextFile("test").getString("data", "no data!!!");
        outputView.setText(json);

        try{
            JSONObject obj = new JSONObject(json);

            // The two sections are JSON arrays stored as strings (see exportToFile), so each is
            // parsed on its own.
            JSONArray employees = new JSONArray(obj.getString("jobs"));
            JSONArray entries = new JSONArray(obj.getString("tracks"));

            // Jobs are restored before tracks; a malformed field throws and aborts the whole
            // restore, leaving any jobs and tracks saved before it in place.
            for(int i = 0; i < employees.length(); i++){
                JSONObject data = employees.getJSONObject(i);
                Stamp jobID = Stamp .parse(data.getString("JobID"));
                String name = data.getString("name");
                String timezone = data.getString("timezone");
                // Every field is read with getString and parsed, which works because org.json
                // coerces numbers and booleans to their string form on getString.
                int color = Integer.parseInt(data.getString("color"));
                long owner = Long.parseLong(data.getString("owner"));
                int managerID = Integer.parseInt(data.getString("managerID"));
                int startDay = Integer.parseInt(data.getString("shift"));
                String managerName = data.getString("managerName");
                String managerLastName = data.getString("managerLastName");
                Company.CompanyStatus companyStatus = Company.CompanyStatus.valueOf(data.getString("status"));
                // created is interpreted in the job's own zone with the same pattern the export
                // used.
                DateValue created = new DateValue(timezone, data.getString("created"), "yyyy-MM-dd HH:mm:ss");
                int salaryType = Integer.parseInt(data.getString("salaryType"));
                float hourWage = Float.parseFloat(data.getString("hourWage"));
                String currency = data.getString("currency");

                // A JobID that Stamp.parse cannot read yields null and that job is skipped without
                // error.
                if (jobID != null){
                    PersonName manager = new PersonName(managerName, managerLastName);
                    // The Stamp's id is narrowed to int for the Company id, and its local flag
                    // marks whether the job is local.
                    Company job = new Company((int)jobID.getId(), owner, name, timezone, created, jobID.isLocal(), companyStatus, managerID, manager, false);
                    Settings2 settings = new Settings2();
                    settings.setCompanyId(job.getId());
                    settings.setEnabled(job.isArchived());
                    settings.setColor(color);
                    settings.setStartDay(startDay);
                    settings.setBaseRate(hourWage);
                    // salaryType is the rate type's code from the export and is used as an index
                    // into RateType.values(); a value outside the array throws and aborts the
                    // restore.
                    settings.setRateType(Settings2.RateType.values()[salaryType]);
                    settings.setCurrency(currency);

                    job.setSettings(settings);

                    // Saves the job together with the settings attached to it just above.
                    jobViewModel.saveEmployee(job);
                }
            }

            for(int i = 0; i < entries.length(); i++){
                JSONObject data = entries.getJSONObject(i);
                long id = Long.parseLong(data.getString("id"));
                String timezone = data.getString("timezone");
                long originalId = Long.parseLong(data.getString("originalID"));
                DateValue start = new DateValue(timezone, data.getString("start"), "yyyy-MM-dd HH:mm:ss");
                DateValue end = null;
                // "end" is absent for tracks that were still open at export time, so end stays
                // null for them.
                if (data.has("end")){
                    end = new DateValue(timezone, data.getString("end"), "yyyy-MM-dd HH:mm:ss");
                }
                Shift .ShiftStatus status = Shift .ShiftStatus.valueOf(data.getString("status"));
                CompositeId relation = CompositeId.parse(data.getString("relation"));

                // Tracks whose relation cannot be parsed or has no kind are skipped; the kind then
                // decides both the local flag and which job the track is saved under.
                if (relation != null && relation.getKind() != null) {
                    Shift entry = new Shift(id, originalId, start, end, status);
                    entry.setRelation(relation);
                    entry.setLocal(relation.getKind().isLocal());
                    // Boolean.parseBoolean returns false for anything but "true" (any case), so a
                    // missing-value text restores as false rather than failing.
                    entry.setOriginal(Boolean.parseBoolean(data.getString("original")));
                    entry.setDeleted(Boolean.parseBoolean(data.getString("deleted")));

                    jobViewModel.saveEntryForJob(relation.getKind(), entry);
                }
            }

        }
        catch (Exception ex){
            CommonUtils.logError("Restore data ex: " + ex.getMessage());
        }

    }

    /**
     * Runs two independent one-shot passes: jobs with no owner (id at or below zero) and no
     * manager get the current user as manager, and every track related to a local job is marked
     * approved; each match is written back through EntityQueries.
     */
    private void updateJobs(){
        final AppDatabase database = AppDatabase.getInstance(requireContext());
        LiveData<List<Company>> test = jobViewModel.getAllEmployees();
        test.observe(getViewLifecycleOwner(), jobs -> {
           long managerID = jobViewModel.getUserId();
           for (Company job: jobs){
               // For example, a job with owner 0 and manager 0 is updated, while one with owner 0
               // and manager 5, or owner 3 and manager 0, is left unchanged.
               if (job.getOwnerId() <= 0 && job.getManagerId() == 0){
                   job.setManagerId(managerID);
                   EntityQueries.addJobRecord(database, job);
               }
           }
           // This message appears once the job pass ends, independently of whether the track pass
           // has run.
           outputView.setText("update job finished");
           test.removeObservers(getViewLifecycleOwner());
        });

        LiveData<List<Shift>> reports = EntityQueries.loadAllTracks(database);
        try {
            reports.observe(getViewLifecycleOwner(), entries -> {
                for (Shift entry: entries){
                    // Only the relation's kind is checked; tracks tied to server-side jobs keep
                    // their current status.
                    if (entry.getRelation().getKind().isLocal()){
                        entry.setStatus(Shift.ShiftStatus.approved);
                        EntityQueries.addEntity(database, entry);
                    }
                }
                reports.removeObservers(getViewLifecycleOwner());
            });
        }
        catch (Exception ex){
            CommonUtils.showToast(requireContext(), "Exception " + ex.getMessage());
        }

    }

    private void showCurrentTime(){

        // DateValue.parse takes a zone id here; the second call gives the current time in the
        // device's default zone.
        DateValue d = DateValue.parse("Israel");
        DateValue now = DateValue.parse(DateValue.getDefaultTimeZone().getID());
        outputView.setText("");

        StringBuilder sb = new StringBuilder();
        sb.append(String.format("now is = %s\n", now.format("yyyy-MM-dd HH:mm:ss")));

        // Prints each day of the settings view model with its start and end, writing "NULL" for
        // either one that is missing.
        for(DayEntry day : periodViewModel.days){
            String endTime = "NULL";
            String startTime = day.getStart() == null ? "NULL" : day.getStart().format("yyyy-MM-dd HH:mm:ss");
            if (day.getEnd() != null){
                endTime = day.getEnd().format("yyyy-MM-dd HH:mm:ss");
            }
            sb.append(String.format("day is = %s, %s - %s\n", day.getDay(), startTime, endTime));
        }

        outputView.setText(sb.toString());
    }

    private void checkEmptyJobs(){
        // Runs the playlist-loading task for a non-local Stamp with id 15; the callback receives
        // the loaded data.
        new LoadPlaylistsTask(new Stamp (15, false), data -> {
            data.isEmpty();
        }).execute();
    }

    private void seedTestData(){
        // Also triggers the one-shot records display, so the output shows the records as delivered
        // by that query.
        showRecords();

        ArrayList<Shift> entries = new ArrayList<>();

        // The base interval is one hour, 10:00 to 11:00, on a single day.
        DateValue entryStart1 = new DateValue(2021,7,1,10,0,0);
        DateValue entryEnd1 = new DateValue(2021,7,1,11,0,0);

        // Shift k (1 to 4) starts and ends k-1 days after the base interval, giving four one-hour
        // shifts on consecutive days with ids 1 to 4 and original id -1.
        DateValue start1 = entryStart1.copy();
        DateValue end1 = entryEnd1.copy();
        entries.add(new Shift (1,-1, start1, end1, Shift .ShiftStatus.approved));

        DateValue start2 = entryStart1.copy();
        start2.addDays(1);
        DateValue end2 = entryEnd1.copy();
        end2.addDays(1);
        entries.add(new Shift (2,-1, start2, end2, Shift .ShiftStatus.approved));

        DateValue start3 = entryStart1.copy();
        start3.addDays(2);
        DateValue end3 = entryEnd1.copy();
        end3.addDays(2);
        entries.add(new Shift (3,-1, start3, end3, Shift .ShiftStatus.approved));

        DateValue start4 = entryStart1.copy();
        start4.addDays(3);
        DateValue end4 = entryEnd1.copy();
        end4.addDays(3);
        entries.add(new Shift (4,-1, start4, end4, Shift .ShiftStatus.approved));

        // All four are flagged local and related to job Stamp(1, local), which makes them eligible
        // for updateJobs' approval pass.
        for (Shift entry: entries){
            entry.setLocal(true);
            entry.setRelation(new CompositeId(1, new Stamp (1, true)));
        }

        AppDatabase db = AppDatabase.getInstance(requireContext());
        // Inserted in one call through the database helper, bypassing the view models.
        EntityQueries.addEntities(db, entries);

    }

    /**
     * Needs API 26 or later, where notifications require a channel; on older versions nothing
     * happens. The first tap only creates channel "1" and reports it was missing; a later tap
     * finds the channel and posts the notification.
     */
    private void sendNotification(){
        String channelId = "1";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =(NotificationManager)requireContext().getSystemService(Context.NOTIFICATION_SERVICE);

            if(mNotificationManager != null ){
                // Posting is skipped on the tap that creates the channel, so two taps are needed
                // to see a notification.
                if (mNotificationManager.getNotificationChannel(channelId) == null){

                    outputView.setText("chanel is null");

                    int importance = NotificationManager.IMPORTANCE_DEFAULT;

                    NotificationChannel notificationChannel = new NotificationChannel(channelId, "channel_name", importance);
                    notificationChannel.setDescription("description");
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
                else{

                    outputView.setText("chanel isn't null");

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(requireContext(), channelId)
                            .setSmallIcon(R.drawable.ic_work) // notification icon
                            .setContentTitle("Title here") // title for notification
                            .setContentText((CharSequence)"Content here") // message for notification
                            .setPriority(1);

                    NotificationManagerCompat mNotificationManager2 =
                            NotificationManagerCompat.from(requireContext());

                    // A fixed notification id of 2 means repeated taps replace the same
                    // notification instead of stacking.
                    mNotificationManager2.notify(2, builder.build());
                }

            }
        }
    }

    /**
     * Routes a clock-in style notification through the app's NotificationHelper, carrying the
     * title and a serialized non-local job Stamp with id 15 in the bundle.
     */
    private void sendNotification2(){
        Bundle data = new Bundle();
        data.putString("title", "Sam @ Example Co");
        data.putString("jobID", Stamp .serialize(new Stamp (15, false)));
        NotificationHelper.showNotification(requireContext(), NotificationHelper.NotificationType.EMPLOYEE_CLOCK_IN, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_temp, container, false);

        Button testButton = view.findViewById(R.id.testButton);
        Button button10 = view.findViewById(R.id.getTracksButton);
        Button getEmployeesButton = view.findViewById(R.id.getEmployeesButton);
        Button getJobsButton = view.findViewById(R.id.getJobsButton);
        Button getDeviceInfoButton = view.findViewById(R.id.getDeviceInfoButton);
        Button restoreDataButton = view.findViewById(R.id.restoreDataButton);
        Button createFileButton = view.findViewById(R.id.createFileButton);
        Button setOwnersButton = view.findViewById(R.id.setOwnersButton);
        Button getWifiButton = view.findViewById(R.id.getWifiButton);
        Button sendNotificationButton = view.findViewById(R.id.sendNotificationButton);
        Button sendNotification2Button = view.findViewById(R.id.sendNotification2Button);
        Button button5 = view.findViewById(R.id.button);
        Button checkTime = view.findViewById(R.id.button2);

        // The adapter and periodSections share one list instance, so items must be added to that
        // list and the adapter notified for rows to appear.
        PeriodSectionAdapter adapter = new PeriodSectionAdapter(periodSections);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView2);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        // Must be bound before any listener runs, since every action writes to it.
        outputView = view.findViewById(R.id.textView4);

        testButton.setOnClickListener(v -> {
            showCurrentTime();
        });

        button5.setOnClickListener(v -> {
            checkEmptyJobs();
        });

        // The button with id button2 seeds test data.
        checkTime.setOnClickListener(v -> {
            seedTestData();
        });

        button10.setOnClickListener(v -> {
            showTracks();
        });

        getEmployeesButton.setOnClickListener(v -> {
            showEmployees();
        });

        getJobsButton.setOnClickListener(v -> {
            showJobs();
        });

        restoreDataButton.setOnClickListener(v -> {
            restoreData();
        });

        createFileButton.setOnClickListener(v -> {
            exportJobsAndTracks();
        });

        setOwnersButton.setOnClickListener(v -> {
            updateJobs();
        });

        getDeviceInfoButton.setOnClickListener(v -> {
            outputView.setText(getDeviceInfo());
        });

        getWifiButton.setOnClickListener(v -> {
            // Both values come from NetworkHelper: the raw RSSI and a level derived from it;
            // getContext is used here rather than requireContext.
            int wifiReceived = NetworkHelper.getWifiRssi(getContext());
            int level = NetworkHelper.getWifiSignalLevel(getContext());
            outputView.setText(String.format("Wifi level = %s, signal = %s", level, wifiReceived));
        });

        sendNotificationButton.setOnClickListener(v -> {
            sendNotification();
        });

        sendNotification2Button.setOnClickListener((v -> {
            sendNotification2();
        }));
        
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Called as soon as the fragment is attached, before onCreate; the returned preferences
        // are not kept.
        ScheduleHelper.getPreferences(context);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three view models are scoped to the host activity, so they are shared with other
        // fragments of that activity and outlive this fragment's view.
        entryViewModel = new ViewModelProvider(requireActivity()).get(EntryViewModel.class);
        jobViewModel = new ViewModelProvider(requireActivity()).get(EmployeeViewModel.class);
        periodViewModel = new ViewModelProvider(requireActivity()).get(SettingsViewModel.class);
    }

}
