package com.yunos.faceunlock.client;

/**
 * What FaceLockClient reports: a() the service is bound and ready, b() unlock, c() a failed
 * attempt, d() cancelled, a(int) fallback with its reason, e() the service went away.
 */
public interface a_2 {
    void a();

    void b();

    void c();

    void d();

    void a(int reason);

    void e();
}
