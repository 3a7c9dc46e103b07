/*
 * Holds one company's data as a mutable model: ids and names for manager and owner, time zone,
 * status, archive and monitor flags, the viewer's permission, a Settings2 object, and lists of
 * roles, groups, pay rules and absent-day assignments. fromJson builds an instance through the
 * full constructor. It then replaces the empty role, group and pay-rule lists with ones parsed
 * from nested JSON when those keys are present. canManage combines permission with ownerId, and
 * toRef reduces the company to a Stamp of its id and archived flag.
 */
package com.jalvifen.simpletime.dal.model;

import com.jalvifen.simpletime.model.DateValue;
import com.jalvifen.simpletime.model.PersonName;
import com.jalvifen.simpletime.model.Stamp;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Company {
    private long id;
    private long managerId;
    private long ownerId;
    private String managerLastName;
    private String managerName;
    private String name;
    private ArrayList<Role> roles = new ArrayList<>();
    private ArrayList<Group> groups = new ArrayList<>();
    private ArrayList<PayRule> payRules = new ArrayList<>();
    private ArrayList<AbsentDay> assignments = new ArrayList<>();
    private String timeZone;
    private boolean monitorEnabled;
    private boolean archived;
    /**
     * Each status carries an int code equal to its declaration position, but fromJson maps status
     * by constant name through valueOf, not by code.
     */
    public enum CompanyStatus { OPEN(0), CLOSED(1), NEW(2), FIRED(3), REJECTED(4);
        private int code;
        CompanyStatus(int c){
            code = c;
        }
        public int getCode(){
            return code;
        }
    }
    private CompanyStatus status;
    /**
     * Starts as NONE, so canManage depends only on ownership until setPermission is called.
     */
    private Job.Permission permission = Job.Permission.NONE;
    private DateValue created;
    private Settings2 settings;

    /**
     * Leaves settings, status, created, name and timeZone null; the lists are still empty from
     * their field initializers.
     */
    public Company() {}

    /**
     * Splits the PersonName into first and last name, so a null manager throws
     * NullPointerException. It creates a fresh Settings2 bound to this id, with its enabled flag
     * set from archived.
     */
    public Company(int id, long ownerId, String name, final String timeZone, DateValue created, boolean archived, CompanyStatus status, int managerId, PersonName manager, boolean monitorEnabled){
        this.id = id;
        this.managerId = managerId;
        this.name = name;
        this.timeZone = timeZone;
        this.created = created;
        this.archived = archived;
        this.status = status;
        this.ownerId = ownerId;
        this.managerName = manager.getFirstName();
        this.managerLastName = manager.getLastName();
        this.monitorEnabled = monitorEnabled;
        settings = new Settings2();
        settings.setCompanyId(id);
        settings.setEnabled(archived);
        roles = new ArrayList<>();
        groups = new ArrayList<>();
        payRules = new ArrayList<>();
        assignments = new ArrayList<>();
    }

    /**
     * Returns null instead of throwing when a required key is missing, has the wrong type or fails
     * to parse, for example a status text that names no CompanyStatus constant. Required keys are
     * id, managerID, name, timeZone, created, status, managerName, managerLastName and
     * enable_monitor; roles, groups and adjustments are optional.
     */
    public static Company fromJson(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("id");
            int managerId =jsonObject.getInt("managerID");
            String name = jsonObject.getString("name");
            String timeZone = jsonObject.getString("timeZone");
            // created must match the pattern yyyy-MM-dd HH:mm:ss or the whole parse returns null.
            DateValue created = new DateValue(jsonObject.getString("created"), "yyyy-MM-dd HH:mm:ss");
            Company.CompanyStatus status = Company.CompanyStatus.valueOf(jsonObject.getString("status"));
            PersonName managerName = new PersonName(jsonObject.getString("managerName"), jsonObject.getString("managerLastName"));
            boolean monitorEnabled = jsonObject.getBoolean("enable_monitor");

            // Parsed companies always start with archived false.
            Company company = new Company(id, managerId, name, timeZone, created, false, status, managerId, managerName, monitorEnabled);

            if (jsonObject.has("roles")) {
                ArrayList<Role> roles = new ArrayList<>();
                // roles is read with getString and then re-parsed as a JSONArray; each row's id is
                // read as text and converted with Long.parseLong.
                JSONArray rolesArray = new JSONArray(jsonObject.getString("roles"));
                for (int i = 0; i < rolesArray.length(); i++) {
                    JSONObject row = rolesArray.getJSONObject(i);
                    // Each Role gets this company's id as its companyId.
                    Role role = new Role(Long.parseLong(row.getString("id")), id, row.getString("name"));
                    roles.add(role);
                }
                company.setRoles(roles);
            }

            if (jsonObject.has("groups")) {
                ArrayList<Group> groups = new ArrayList<>();
                JSONArray groupsArray = new JSONArray(jsonObject.getString("groups"));
                for (int i = 0; i < groupsArray.length(); i++) {
                    JSONObject row = groupsArray.getJSONObject(i);
                    // The company id goes into the Group's jobId slot; unlike id, manager_id is
                    // read as a number.
                    Group group = new Group(Long.parseLong(row.getString("id")), id, row.getString("name"), row.getLong("manager_id"));
                    groups.add(group);
                }
                company.setGroups(groups);
            }

            // Pay rules come from the adjustments key. A row that PayRule.fromJson cannot parse
            // becomes a null entry in the list rather than stopping the parse.
            if (jsonObject.has("adjustments")) {
                ArrayList<PayRule> rows = new ArrayList<>();
                JSONArray rowArray = new JSONArray(jsonObject.getString("adjustments"));
                for (int i = 0; i < rowArray.length(); i++) {
                    JSONObject row = rowArray.getJSONObject(i);
                    PayRule rule = PayRule.fromJson(row);
                    rows.add(rule);
                }
                company.setPayRules(rows);
            }

            return company;
        } catch (Exception e) {
            return null;
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public String getManagerLastName() {
        return managerLastName;
    }

    public String getManagerName() {
        return managerName;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter this company.
     */
    public ArrayList<Role> getRoles() {
        return roles;
    }

    public boolean isMonitorEnabled() {
        return monitorEnabled;
    }

    public boolean isArchived() {
        return archived;
    }

    public Settings2 getSettings() {
        return settings;
    }

    public void setSettings(Settings2 settings) {
        this.settings = settings;
    }

    public ArrayList<Group> getGroups() {
        return groups;
    }

    public void setManagerId(long managerId) {
        this.managerId = managerId;
    }

    public void setManagerName(String managerName) {
        this.managerName = managerName;
    }

    public void setManagerLastName(String managerLastName) {
        this.managerLastName = managerLastName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public void setGroups(ArrayList<Group> groups) {
        this.groups = groups;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setRoles(ArrayList<Role> roles) {
        this.roles = roles;
    }

    public void setMonitorEnabled(boolean monitorEnabled) {
        this.monitorEnabled = monitorEnabled;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }

    public CompanyStatus getStatus(){
        return status;
    }

    public long getManagerId(){
        return managerId;
    }

    public String getTimeZone(){
        return timeZone;
    }

    public void setStatus(Company.CompanyStatus status) {
        this.status = status;
    }

    public void setPermission(Job.Permission permission) {
        this.permission = permission;
    }

    public void setPayRules(ArrayList<PayRule> payRules) {
        this.payRules = payRules;
    }

    public void setAssignments(ArrayList<AbsentDay> assignments) {
        this.assignments = assignments;
    }

    public void setCreated(DateValue created) {
        this.created = created;
    }

    public DateValue getCreated() {
        return created;
    }

    public Job.Permission getPermission(){
        return permission;
    }

    public ArrayList<PayRule> getPayRules() { return payRules; }

    public ArrayList<AbsentDay> getAssignments() { return assignments; }

    /**
     * True for FULL_CONTROL or when userId equals ownerId. For example, with permission NONE and
     * ownerId 7, userId 7 gives true and userId 8 gives false.
     */
    public boolean canManage(long userId){
        return permission == Job.Permission.FULL_CONTROL || ownerId == userId;
    }

    /**
     * The Stamp carries only id and archived; name, status and settings are not part of it.
     */
    public Stamp toRef(){
        return new Stamp(id, archived);
    }

    @Override
    public String toString() {
        // Joins id, name and time zone with spaces, e.g. 12 Shop UTC.
        return String.format("%s %s %s", id, name, timeZone);
    }
}
