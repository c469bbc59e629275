/*
 * Holds one resolved address together with its port, source port, TTL, SPDY flag and extended
 * port. The extended port is kept only for SPDY endpoints, and both getters return 0 when spdy is
 * false.
 */
package com.c.httpdns;

/**
 * IP对象，包括IP地址/端口/TTL以及是否支持SPDY等信息
 */
public final class IpEndpoint {

    /**
     * 默认构造方法，各字段为空值
     */
    public IpEndpoint() {
        this.ip = null;
        this.port = 0;
        this.ttl = 0;
        this.sourcePort = 0;
    }

    /**
     * 构造方法，外部可以调用
     */
    public IpEndpoint(String ip) {
        this.ip = ip;
        // The single-argument form sets port and ttl to 1 and leaves spdy false, so getPort on it
        // returns 0.
        this.port = 1;
        this.ttl = 1;
    }

    /**
     * 构造方法，外部可以调用
     */
    public IpEndpoint(String ip, int port, int sport, long ttl, boolean spdy, int eport) {
        this.ip = ip;
        this.port = port;
        this.ttl = ttl;
        this.sourcePort = sport;
        this.spdy = spdy;
        this.extendPort = eport;

        // A non-SPDY endpoint never keeps an extended port: (ip, 80, 0, 60, false, 443) stores
        // extendPort 0.
        if (!this.spdy) {
            this.extendPort = 0;
        }
    }

    /**
     * ip地址字符串
     */
    public String ip = null;

    /**
     * 端口
     */
    int port = 0;

    /**
     * 原始端口
     */
    int sourcePort = 0;

    /**
     * 默认错误值
     */
    private static int FALLBACK_VALUE = 0;

    /**
     * 是否是SPDY
     */
    boolean spdy = false;

    /**
     * 扩展端口
     */
    int extendPort = 0;

    /**
     * TTL
     */
    long ttl = 0;

    /**
     * 对象转字符串
     */
    @Override
    public final String toString() {
        return ip + " port " + String.valueOf(port) + ",sport:" + String.valueOf(sourcePort) + ",ttl: " + String.valueOf(ttl) + ",spdy " + spdy + ",extend port : " + extendPort;
    }

    /**
     * 获取端口
     */
    public final int getPort() {
        // This getter hides the port of a non-SPDY endpoint, while toJson and toString read the
        // port field directly.
        return spdy ? port : FALLBACK_VALUE;
    }

    /**
     * 获取扩展端口
     */
    public final int getExtendPort() {
        return spdy ? extendPort : FALLBACK_VALUE;
    }
}
