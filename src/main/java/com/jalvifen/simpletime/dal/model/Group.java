/*
 * Models a named group with an id, an owning id stored as jobId, and a manager id. fromJson builds
 * one from JSON and returns null when id, name or manager_id is missing or has the wrong type.
 */
package com.jalvifen.simpletime.dal.model;

import org.json.JSONObject;

public class Group {
    private long id;
    private long jobId;
    private String name;
    private long managerId;

    public Group(long id, long jobId, String name, long managerId) {
        this.id = id;
        this.jobId = jobId;
        this.name = name;
        this.managerId = managerId;
    }

    public long getId() {
        return id;
    }

    public long getJobId() {
        return jobId;
    }

    public String getName() {
        return name;
    }

    public long getManagerId() {
        return managerId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setManagerId(long managerId) {
        this.managerId = managerId;
    }

    /**
     * The caller supplies the owning id, which is stored as jobId; id is read as a number here.
     */
    public static Group fromJson(long companyId, JSONObject jsonObject){
        try {
            long id = jsonObject.getLong("id");
            String name = jsonObject.getString("name");
            long managerId = jsonObject.getLong("manager_id");
            return new Group(id, companyId, name, managerId);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return String.format("%s %s", id, name);
    }
}
