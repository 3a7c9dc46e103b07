/*
 * Pairs an int id with a Stamp kind and converts the pair to and from text of the form
 * id-serializedStamp.
 */
package com.jalvifen.simpletime.dal;

import com.jalvifen.simpletime.model.Stamp;

public class CompositeId {
    private int id;
    private Stamp kind;

    public CompositeId(int id, Stamp kind) {
        this.id = id;
        this.kind = kind;
    }

    public static CompositeId parse(String csId) {
        try {
            // Splits only at the first '-' that follows a digit, so a leading minus stays with the
            // id: "-2-x" splits into -2 and "x". Any failure, including a null string or a missing
            // separator, returns null.
            String[] parts = csId.split("(?<=\\d)-", 2);
            return new CompositeId(Integer.parseInt(parts[0]),
                    Stamp.parse(parts[1]));
        } catch (Exception e) {
            return null;
        }
    }

    public Stamp getKind() {
        return kind;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return String.format("%s-%s", id, Stamp.serialize(kind));
    }
}
