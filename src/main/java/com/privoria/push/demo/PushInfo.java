package com.privoria.push.demo;

/**
 * One scheduled notification. Ordered by time, earliest first; entries due at the same time are
 * ordered by id, so that both stay in pushInfoSet.
 */
public class PushInfo implements Comparable<PushInfo> {

    public long time;
    public String title;
    public String description;
    public String icon;
    public int id;
    public long delay;
    public int countLeft;

    public PushInfo() {
    }

    public PushInfo(long time, int id, String title, String description, String icon, int countLeft, long delay) {
        this.time = time;
        this.id = id;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.countLeft = countLeft;
        this.delay = delay;
    }

    @Override
    public int compareTo(PushInfo other) {
        if(time != other.time) return time < other.time ? -1 : 1;
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }
}
