/*
 * Models a named role that belongs to a company id. fromJson takes the company id from the caller
 * and returns null when id or name is missing or has the wrong type.
 */
package com.jalvifen.simpletime.dal.model;

import org.json.JSONObject;

public class Role {
    private long id;
    private long companyId;
    private String name;

    public Role(long id, long companyId, String name) {
        this.id = id;
        this.companyId = companyId;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public long getCompanyId() {
        return companyId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public static Role fromJson(long companyId, JSONObject jsonObject){
        try {
            long id = jsonObject.getLong("id");
            String name = jsonObject.getString("name");
            return new Role(id, companyId, name);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Writes id then name, e.g. 3 Driver.
        return String.format("%s %s", id, name);
    }
}
