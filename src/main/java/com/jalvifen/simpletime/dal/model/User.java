/*
 * Holds a user's id, first and last name and mail address, read from a JSON string by fromJson and
 * formatted for display.
 */
package com.jalvifen.simpletime.dal.model;

import org.json.JSONObject;

public class User {

    private int id;
    private String name;
    private String lastName;
    private String mail;

    public User(int id, String name, String lastName, String mail) {
        this.id = id;
        this.name = name;
        this.lastName = lastName;
        this.mail = mail;
    }

    /**
     * Id, name and lastName are required, and a missing one returns null; mail is optional and
     * becomes an empty string when absent.
     */
    public static User fromJson(String value) {
        try {
            JSONObject obj = new JSONObject(value);
            int id = obj.getInt("id");
            String name = obj.getString("name");
            String lastName = obj.getString("lastName");
            String mail = obj.has("mail") ? obj.getString("mail") : "";
            return new User(id, name, lastName, mail);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Gives an empty string unless both name parts are set, so "null" never stands in for a
     * missing part.
     */
    public String getFullName() {
        if (name != null && lastName != null) {
            return String.format("%s %s", name, lastName);
        }
        return "";
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMail() {
        return mail;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        if (name != null && lastName != null) {
            return String.format("%s %s", name, lastName);
        }
        return "";
    }

    /**
     * Returns the first character of the name, or an empty string when the name is null or empty,
     * since the exception thrown then is caught.
     */
    public String getInitial() {
        String initial = "";
        try {
            initial = "" + getName().charAt(0);
        } catch (Exception e) {
        }
        return initial;
    }
}
