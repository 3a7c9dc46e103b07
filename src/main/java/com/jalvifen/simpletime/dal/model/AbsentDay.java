package com.jalvifen.simpletime.dal.model;

/**
 * A kind of absence (day off, sick day, ...) defined for one company, with the minutes it counts
 * for and the colour it is shown in.
 */
public class AbsentDay {
    private long id;
    private long jobId;
    private boolean isLocal;
    private String name;
    private int duration;
    private int color;

    public AbsentDay(long id, long jobId, boolean isLocal, String name, int duration, int color) {
        this.id = id;
        this.jobId = jobId;
        this.isLocal = isLocal;
        this.name = name;
        this.duration = duration;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public long getJobId() {
        return jobId;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** In minutes. */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
