package com.ali.babasecurity.applock.data.model;

/**
 * One row of the notification-lock app list: extra is the sort label.
 */
public class AppListItem {
    public String packageName;
    public String extra;
    public boolean locked;
    public boolean messaging;
}
