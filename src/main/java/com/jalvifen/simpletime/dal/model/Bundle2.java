/*
 * Pairs a Company with a Settings2 object in two public fields.
 */
package com.jalvifen.simpletime.dal.model;

public class Bundle2 {
    public Company company;
    public Settings2 settings;

}
