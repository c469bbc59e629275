/*
 * Wraps an Android security SDK behind static calls: signInput signs a string and returns a
 * fixed-length prefix of the signature, and getStaticEncryptComponent hands out the SDK's
 * encryption component. Both calls build the manager from the static context field, so that field
 * should be set before either is used. Failures never throw; they are logged and give an empty
 * string or null instead.
 */
package com.c.httpdns;

import android.content.Context;

import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * SG工具类
 */
public final class SecurityGuardHelper {
    public final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * 默认构造方法
     */
    private SecurityGuardHelper() {
    }

    /**
     * 获得SecurityGuardHelper实例
     *
     * @return SecurityGuardHelper实例
     */
    public static SecurityGuardHelper getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Application上下文
     */
    public static Context context = null;

    /**
     * 版本号
     */
    final int version = 1;

    /**
     * 静态密钥名称
     */
    final String appKey = "HTTPDNS";

    /**
     * 签名输入参数
     *
     * @param data 待签名数据
     * @return 输出签名
     */
    public static String signInput(String data) {
        // An empty string is returned for every failure path: a null manager, null data, a null
        // component, a null signature, or a signature shorter than 32 characters.
        String sig = "";

        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(context);

        if (null != sgMgr && null != data) {
            ISecureSignatureComponent mSecureSignatureComp = sgMgr.getSecureSignatureComp();

            if (null == mSecureSignatureComp) {
                return sig;
            }
            SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
            paramContext.appKey = "HTTPDNS";
            paramContext.paramMap.put("INPUT", data);
            paramContext.requestType = 0;

            String ssStr = mSecureSignatureComp.signRequest(paramContext);

            if (null == ssStr) {
                HttpDnsLog.logError("httpdns", "#####################ssStr=null");
                return sig;
            }

            HttpDnsLog.logDebug("httpdns",
                    "#######################black mc=" + ssStr);

            // Only the first 32 characters are kept: a 40-character signature returns its first 32
            // characters, and a 20-character one returns "".
            if (ssStr.length() >= 32) {
                sig = ssStr.substring(0, 32);
            }
        } else {
            if (null == sgMgr) {
                HttpDnsLog.logError("httpdns", "#######################sgMgr:null");
            } else {
                HttpDnsLog.logError("httpdns", "#######################data:null");
            }
        }
        return sig;
    }

    /**
     * 获取数据加密组件实例
     *
     * @return 数据加密组件实例
     */
    public static IStaticDataEncryptComponent getStaticEncryptComponent() {
        SecurityGuardManager sgMgr = SecurityGuardManager.getInstance(context);

        // Returns null when the manager cannot be obtained, and the component itself may also come
        // back null, so callers must check both outcomes.
        if (null == sgMgr) {
            HttpDnsLog.logError("HTTPDNS", "[encryptString] sgMgr null");
            return null;
        }

        return sgMgr.getStaticDataEncryptComp();
    }

    /**
     * holder for singleton instance
     */
    private static final class InstanceHolder {
        static SecurityGuardHelper instance = new SecurityGuardHelper();
    }
}
