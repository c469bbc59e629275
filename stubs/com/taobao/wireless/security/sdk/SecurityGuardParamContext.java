package com.taobao.wireless.security.sdk;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for SecurityGuard's SecurityGuardParamContext: the parameters of one signing call. */
public class SecurityGuardParamContext {
    public String appKey;
    public Map<String, String> paramMap = new HashMap<String, String>();
    public int requestType;
}
