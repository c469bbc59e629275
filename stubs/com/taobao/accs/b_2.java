package com.taobao.accs;

/**
 * Stand-in for ACCS's app receiver interface (obfuscated name kept as the code uses it):
 * a(serviceId) names the service class that handles a service id ("" for none), b(userId) hears
 * the bound user.
 */
public interface b_2 {
    String a(String serviceId);

    void b(String userId);
}
