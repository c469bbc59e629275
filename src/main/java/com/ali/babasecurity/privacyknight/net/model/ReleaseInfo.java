package com.ali.babasecurity.privacyknight.net.model;

import com.ali.babasecurity.dispatch.model.ResponseBase;

/**
 * The latest release for this version and channel (version_conf.do).
 */
public final class ReleaseInfo extends ResponseBase {
    public long gmtCreate;
    public long gmtModified;
    /** Version name of the latest release. */
    public String version;
    /** The update must be taken: the prompt is shown and cancelling it leaves the app. */
    public boolean isForce;
    /** A newer version than the running one exists. */
    public boolean tag;
    public boolean note;
    public int id;
}
