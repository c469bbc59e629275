package com.ali.babasecurity.privacyknight.net.model;

import com.ali.babasecurity.dispatch.model.ResponseBase;

/**
 * Versions of the official pages (comm_conf.do?name=official_version), compared with CheckUpdateTable.
 */
public final class VersionInfo extends ResponseBase {
    public int functionVersion;
    public int helpCenterVersion;
    public int privacyPolicyVersion;
    public int termsServiceVersion;
}
