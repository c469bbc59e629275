package com.alibaba.mtl.log;

/**
 * Stand-in for the mtl log store's entry (UTDC): the logged-in user (none here, so an empty login
 * name) and the switch between the old and new log store.
 */
public class UTDC {
    public static volatile boolean sendToNewLogStore = true;
    private static final User USER = new User();

    public static User getUser() {
        return USER;
    }

    public static class User {
        public String getLoginName() {
            return "";
        }
    }
}
