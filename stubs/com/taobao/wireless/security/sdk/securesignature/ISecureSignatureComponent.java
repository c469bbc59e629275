package com.taobao.wireless.security.sdk.securesignature;

import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

/** Stand-in for SecurityGuard's signing component (see SecurityGuardManager). */
public interface ISecureSignatureComponent {
    String signRequest(SecurityGuardParamContext context);
}
