package com.ali.babasecurity.privacyknight.net.model;

import com.ali.babasecurity.dispatch.model.ResponseBase;

/**
 * The splash picked for this channel and screen density (comm_conf.do?name=splash_config).
 */
public final class SplashConfig extends ResponseBase {
    /** Seconds the image is shown. */
    public int showTime;
    public boolean displayOnce;
    /** "yyyy/MM/dd/HH/mm/ss" */
    public String start;
    public String end;
    public String imageUrl;
}
