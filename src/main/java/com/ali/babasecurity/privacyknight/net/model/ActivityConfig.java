package com.ali.babasecurity.privacyknight.net.model;

import com.ali.babasecurity.dispatch.model.ResponseBase;

/**
 * The promotion banner config (comm_conf.do?name=activity_config). Times are "yyyy/MM/dd/HH/mm/ss".
 */
public final class ActivityConfig extends ResponseBase {
    public String activityStart;
    public String activityEnd;
    /** Banner image URL. */
    public String activityIcon;
    /** Page the banner opens. */
    public String activityLink;
    public int maxVersionCode;
    public int minVersionCode;
}
