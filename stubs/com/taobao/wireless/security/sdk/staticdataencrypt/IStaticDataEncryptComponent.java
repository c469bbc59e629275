package com.taobao.wireless.security.sdk.staticdataencrypt;

/** Stand-in for SecurityGuard's static data encryption component (see SecurityGuardManager). */
public interface IStaticDataEncryptComponent {
    String staticSafeEncrypt(int type, String key, String data);

    String staticSafeDecrypt(int type, String key, String data);
}
