/*
 * Resolves host names through an HTTP DNS server, caches the answers and persists them. requestIps
 * picks a server address, signs the domain list it sends as a POST body, checks the signed "hdns"
 * header of the response, and passes the JSON body to parseAnswer. parseAnswer writes host entries
 * into HostCache and server IPs into HttpDnsConfig, then has syncFile save an encrypted copy to
 * SharedPreferences. A later syncFile read decrypts that copy and replays it through parseAnswer
 * in file mode, which does not write it back. HttpDnsConfig's read/write lock guards its serverIps
 * and enabled fields.
 */
package com.c.httpdns;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.selrenix.core.util.StringUtils;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds no state of its own; every method works on the HttpDnsConfig, HostCache, RuntimeState and
 * PendingQueue singletons.
 */
public final class HttpDnsArgs {

    /**
     * Checks characters and length only, not label structure: 1 to 255 characters of ASCII
     * letters, digits, '.' or '-'. So "a..b" passes, while "a_b.com" fails at the underscore and
     * null or "" returns false.
     */
    public static boolean isValidDomain(String host) {
        if (host == null)
            return false;
        char[] dst = host.toCharArray();
        if (dst.length <= 0 || dst.length > 255)
            return false;
        for (int i = 0; i < dst.length; i++) {
            if (!((dst[i] >= 'A' && dst[i] <= 'Z') || (dst[i] >= 'a' && dst[i] <= 'z') ||
                    (dst[i] >= '0' && dst[i] <= '9') || (dst[i] == '.') || dst[i] == '-'))
                return false;
        }
        return true;
    }

    public static boolean isIpAddress(String ipAddr) {
        if (ipAddr == null)
            return false;
        String regPattern = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
        Pattern r = Pattern.compile(regPattern);
        Matcher m = r.matcher(ipAddr);
        return m.matches();
    }

    /**
     * Collects the names to resolve in this order: the server host (when no server IPs are known,
     * default IPs are forced, or this is a timeout task), then every pending host, then every
     * resolved host again for timeout and network-change tasks. The serverHostAdded flag keeps the
     * server host from being added twice.
     */
    public static ArrayList<String> getIpList(ResolveTaskType resolveTaskType) {
        ArrayList<String> ret = new ArrayList<String>();
        // 全部都是读操作所以不需要使用lock.writeLock()
        HostCache hostCache = HostCache.InstanceHolder.instance;
        HttpDnsConfig config = HttpDnsConfig.getInstance();

        if (hostCache == null)
            return ret;

        boolean serverHostAdded = false;
        if (config != null) {
            config.lock.readLock().lock();
            // The decision is read under the read lock but acted on after unlocking, so a
            // concurrent setServerIps can make it stale by the time the host is added.
            boolean noServerIps = config.serverIps.size() == 0 || HttpDnsConfig.useDefaultIps;
            config.lock.readLock().unlock();

            if (noServerIps) {
                ret.add(config.serverHost);
                serverHostAdded = true;
            }
        }
        if (!serverHostAdded && resolveTaskType == ResolveTaskType.HTTPDNSREQUEST_TIMEOUT) {
            ret.add(config.serverHost);
        }

        ArrayList<String> pendingHostList = hostCache.getPendingHosts();
        if (pendingHostList != null) {
            for (int i = 0; i < pendingHostList.size(); i++)
                ret.add(pendingHostList.get(i));
        }
        if (resolveTaskType == ResolveTaskType.HTTPDNSREQUEST_TIMEOUT
                || resolveTaskType == ResolveTaskType.HTTPDNSREQUEST_NETWORKCHANGE) {
            ArrayList<String> resolvedHostList = hostCache.getResolvedHosts();
            if (resolvedHostList != null) {
                for (int i = 0; i < resolvedHostList.size(); i++)
                    ret.add(resolvedHostList.get(i));
            }
        }
        return ret;
    }

    /**
     * Compares the whole request URL string with buildServerUrl, so only an exact match counts,
     * not the same host with a different path or port.
     */
    private static boolean isCurrentHost(String host) {
        HttpDnsConfig config = HttpDnsConfig.getInstance();
        return config.buildServerUrl().equals(host);
    }

    /**
     * Signs the concatenated response body with the same helper used for the request, then accepts
     * the response only if some '&'-separated header segment equals "mc=" plus that signature. For
     * example, a header "v=2.0&mc=<sig>" passes when <sig> matches.
     */
    private static boolean verifyResponse(String mhead, StringBuffer sb) {
        String[] mc = mhead.split("&");
        if (mc.length > 0) {
            if (SecurityGuardHelper.getInstance() == null) {
                HttpDnsLog.logError("httpdns", "请先初始化httpdns");
            }
            String sign = SecurityGuardHelper.getInstance().signInput(sb.toString());
            sign = "mc=" + sign;
            for (int i = 0; i < mc.length; i++) {
                if (sign.equals(mc[i]))
                    return true;
            }
        }
        HttpDnsLog.logError("httpdns", "校验码错误" + "answer is:" + sb);
        return false;
    }

    /**
     * Returns 1 after a verified answer has been parsed. Failures return 0, or 2 when the failing
     * URL equals buildServerUrl() (or, in the exception paths, the call used safeRequest). Most
     * failure paths also call recordFailure(repeatCount). The domain argument is sent unchanged as
     * the POST body.
     */
    public static int requestIps(int repeatCount, String domain, ResolveTaskType resolveTaskType, boolean safeRequest) {
        HttpURLConnection connection = null;
        String redirrectCookie = null;
        String jsonBodyStr = domain;
        int timeout = 0;
        String mc = null;
        String XApi = "1.0";

        HttpDnsConfig config = HttpDnsConfig.getInstance();
        String url = "http://";
        if (safeRequest) {
            if (!config.defaultIps.isEmpty()) {
                // Rotates through the fixed default IPs. With repeatCount 3, randomBucketB 5 and
                // four IPs, (3 + 5) % 4 gives index 0.
                int newIndex = (repeatCount + config.randomBucketB) % config.defaultIps.size();
                url += config.defaultIps.get(newIndex);
                HttpDnsLog.logDebug("httpdns_HttpDnsArgs", "[getUrl] - Connect by fix ip : " + config.defaultIps.get(newIndex));
            }
        } else {
            // The lock stays held from isEmpty through get, so a write-locked update of serverIps
            // cannot shrink the list between the size check and the index lookup.
            config.lock.readLock().lock();
            if (config.serverIps.isEmpty()) {
                url += config.serverHost;
                HttpDnsLog.logDebug("httpdns_HttpDnsArgs", "[getUrl] - Connect by HOST.");
            } else {
                // Uses the same rotation as the default IPs but over the server IPs learned from
                // earlier answers.
                int newIndex = (repeatCount + config.randomBucketB) % config.serverIps.size();
                url += config.serverIps.get(newIndex);
                HttpDnsLog.logDebug("httpdns_HttpDnsArgs", "[getUrl] - Connect by NEW server IP. index = " + newIndex);
            }
            config.lock.readLock().unlock();
        }

        url += ":";
        url += config.serverPort;
        url += config.serverPath;
        // The body is signed once, before the loop. Only a 32-character signature is used: it is
        // sent as mc and switches the version to "2.0", which also turns on response verification.
        // Any other result keeps "1.0" and sends no mc.
        String mcTmp = SecurityGuardHelper.getInstance().signInput(jsonBodyStr);

        if (!mcTmp.equals("") && mcTmp.length() == 32) {
            mc = mcTmp;
            XApi = "2.0";
        }
        int retryCount = 0;
        // Runs at most two passes. The second happens only after a 302 redirect, because every
        // other branch of the first pass returns.
        while (retryCount < 2) {
            try {
                URL serverUrl = new URL(url);
                connection = (HttpURLConnection) serverUrl.openConnection();
                HttpDnsConfig configFinal = HttpDnsConfig.getInstance();
                String xhd = null;
                // With an empty body no header is built, so the connection is dropped below and
                // the call ends as a failure.
                if (jsonBodyStr == null || jsonBodyStr.equals("")) {
                    xhd = null;
                } else {
                    if (SecurityGuardHelper.getInstance() == null) {
                        HttpDnsLog.logError("httpdns", "请先初始化httpdns");
                    } else {
                        if (mc != null && !mc.equals("")) {
                            // The hdns request header carries the version, randomBucketB, the body
                            // signature, a fixed hver and deviceId as aver.
                            xhd = "v=" + XApi + "&rand=" + String.valueOf(configFinal.randomBucketB) + "&mc=" +
                                    mc + "&hver=a-1.6.3&aver=android-" + configFinal.deviceId;
                        } else {
                            HttpDnsLog.logError("httpdns", "mc为空   \ndomain:" + domain);
                            xhd = "v=" + XApi + "&rand=" + String.valueOf(configFinal.randomBucketB) +
                                    "&hver=a-1.6.3&aver=android-" + configFinal.deviceId;
                        }

                        // forceRefresh adds test=1 to the same header.
                        if (configFinal.forceRefresh) {
                            xhd += "&test=1";
                        }

                        // 网络信息
                        NetworkChangeMonitor monitor = NetworkChangeMonitor.InstanceHolder.INSTANCE;
                        ConnectivityManager connectivityManager;
                        NetworkInfo networkInfo;
                        int type;
                        int subtype;
                        // Uses the active network's type and subtype. If the monitor has no
                        // context, there is no connectivity service or there is no active network,
                        // both are -1 and the header gets "net=-1&info=-1".
                        if (monitor.context != null
                                && (connectivityManager = (ConnectivityManager) monitor.context.getSystemService("connectivity")) != null
                                && (networkInfo = connectivityManager.getActiveNetworkInfo()) != null) {
                            type = networkInfo.getType();
                            subtype = networkInfo.getSubtype();
                        } else {
                            subtype = -1;
                            type = -1;
                        }
                        String networkArgs = String.format("net=%d&info=%d", type, subtype);
                        if (networkArgs != null) {
                            xhd += "&" + networkArgs;
                        }

                        HttpDnsLog.logDebug("httpdns", "security http args:" + xhd);
                    }
                }

                if (connection != null && xhd != null) {
                    HttpDnsLog.logDebug("httpdns", "httpdns url : " + serverUrl.toString());
                    // Automatic redirects are off so a 302 can be handled here: its cookie and
                    // Location are captured and the loop makes one more pass.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(configFinal.connectTimeout);
                    connection.setReadTimeout(configFinal.readTimeout);
                    connection.setRequestProperty("Connection", "close");
                    connection.setRequestProperty("hdns", xhd);

                    // On the redirected pass only the first cookie attribute is sent. For example,
                    // "sid=1; Path=/" sends just "sid=1".
                    if (redirrectCookie != null && redirrectCookie.length() > 0) {
                        HttpDnsLog.logDebug("httpdns", "[getServerConnection] redirrect");
                        String[] cookie = redirrectCookie.split(";");
                        if (cookie.length <= 0) {
                            connection = null;
                        } else {
                            connection.setRequestProperty("Cookie", cookie[0]);
                            HttpDnsLog.logDebug("httpdns", "cookie : " + cookie[0]);
                            connection.setDoOutput(true);
                        }
                    } else {
                        connection.setDoOutput(true);
                    }
                } else {
                    connection = null;
                }

                if (connection != null) {
                    OutputStreamWriter writer = null;
                    BufferedReader reader = null;
                    String line;
                    StringBuffer sb = new StringBuffer();
                    try {
                        // Writes the body, then joins the response lines without line breaks. The
                        // signature check runs over that joined text. The finally block closes
                        // both streams even when reading throws.
                        writer = new OutputStreamWriter(connection.getOutputStream());
                        writer.write(jsonBodyStr);
                        writer.flush();

                        reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    } finally {
                        if (writer != null)
                            writer.close();
                        if (reader != null)
                            reader.close();
                    }

                    // HttpURLConnection throws from getInputStream for status 400 and above, so
                    // those statuses reach the Exception handler rather than this check. A 3xx
                    // status does reach it.
                    int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        String mhead = connection.getHeaderField("hdns");
                        // A missing header, or one shorter than 32 characters, returns 0 without
                        // recording a failure.
                        if (mhead == null || mhead.length() < 32) {
                            return 0;
                        }
                        mhead.trim();
                        //验证签名
                        if (XApi.equals("2.0") && !verifyResponse(mhead, sb)) {
                            // A signature mismatch counts as a server failure. It returns 2 only
                            // when the request went to the exact URL that buildServerUrl produces.
                            config.recordFailure(repeatCount);
                            timeout = isCurrentHost(url) ? 2 : 0;
                            return timeout;
                        }
                        // Only a verified answer is parsed, and only then are the timeout state
                        // cleared and success returned.
                        parseAnswer(sb.toString(), 1L);
                        HttpDnsConfig.clearTimeout();
                        return 1;
                    } else {
                        HttpDnsLog.logError("httpdns", "response code :" + responseCode);
                        // Keeps the redirect cookie and replaces url with the Location header, so
                        // the next pass posts the same body to the new address.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                            redirrectCookie = connection.getHeaderField("Set-Cookie");
                            HttpDnsLog.logError("httpdns", "redirrectCookie" + redirrectCookie);
                            url = connection.getHeaderField("Location");
                        } else {
                            config.recordFailure(repeatCount);
                            return 0;
                        }
                    }
                } else {
                    // Reached when no usable connection or header could be prepared, for example
                    // an empty body.
                    timeout = isCurrentHost(url) ? 2 : 0;
                    config.recordFailure(repeatCount);
                    return timeout;
                }
            } catch (AssertionError error) {
                HttpDnsLog.logError("httpdns", "libcore bug");
                return safeRequest ? 2 : 0;
            } catch (Exception exception) {
                exception.printStackTrace();
                // Covers I/O errors, bad URLs and HTTP error statuses. It returns 2 when the URL
                // is the configured server URL or the call used the fixed IPs.
                timeout = (config.buildServerUrl().equals(url) || safeRequest) ? 2 : 0;
                config.recordFailure(repeatCount);
                return timeout;
            } finally {
                if (connection != null)
                    connection.disconnect();
                // Runs after every pass, including a redirected one, so timeout tasks always clear
                // the in-progress flag on exit.
                if (resolveTaskType == ResolveTaskType.HTTPDNSREQUEST_TIMEOUT)
                    HttpDnsConfig.getInstance().setInProgress(false);
            }

            retryCount++;
        }
        return 0;
    }

    /**
     * answerMode 1 marks a network answer and 2 marks one loaded from storage. The mode changes
     * the log line and decides whether the finally block writes the cache back. The expected shape
     * is {"errno":n,"dns":[{"host","ttl","port","sport","eport","ips":[{"ip","spdy"}]}]}.
     */
    private static void parseAnswer(String answer, long answerMode) {
        HostCache hostCache = HostCache.InstanceHolder.instance;
        HttpDnsConfig config = HttpDnsConfig.getInstance();
        PendingQueue pendingQueue = PendingQueue.InstanceHolder.instance;

        ArrayList<IpEndpoint> sampledHostIps = new ArrayList<IpEndpoint>();
        // Returns before the try block, so an empty answer or a broken cache triggers no file
        // write.
        if (answer == null || hostCache.isBroken() || answer.length() == 0) {
            HttpDnsLog.logDebug("httpdns", "answer is : empty.");
            return;
        }
        long timeNow = System.currentTimeMillis();
        if (answerMode == 1L) {
            HttpDnsLog.logDebug("httpdns", "httpdns answer is : " + answer);
        } else if (answerMode == 2L) {
            HttpDnsLog.logDebug("httpdns", "from file answer is : " + answer);
        }
        try {
            // 尝试用json解析
            JSONObject jsonAnswer = (JSONObject) new JSONTokener(answer).nextValue();
            if (jsonAnswer == null) {
                if (pendingQueue != null && pendingQueue.size() > 0) {
                    HttpDnsEvent evt = new HttpDnsEvent(HttpDnsService.InstanceHolder.INSTANCE, HttpDnsEventType.PARSE_FAILED);
                    evt.host = answer;
                    pendingQueue.flush();
                }
                return;
            }

            // 尝试获取错误码
            long errno = jsonAnswer.optLong("errno", -1000000L);
            if (errno != -1000000L) {
                HttpDnsLog.logDebug("httpdns", "错误码" + errno);
                // 处理错误代码
                HttpDnsConfig configErrorProcess = HttpDnsConfig.getInstance();
                switch ((int) errno) {
                    case 1001:
                    case 1002:
                    case 1003:
                    case 1005:
                    case 1006:
                        //服务器错误
                    case 500:
                        configErrorProcess.recordFailure(0);
                        break;
                    // 暂停httpdns服务
                    case 1201:
                        configErrorProcess.lock.writeLock().lock();
                        configErrorProcess.enabled = false;
                        configErrorProcess.lock.writeLock().unlock();
                        HttpDnsLog.logError("httpdns", "close service!!!!!!!!!!!!!!");
                        break;
                }
            }

            // Error handling does not stop processing: any "dns" array in the same answer is still
            // applied.
            JSONArray jsonArray = jsonAnswer.optJSONArray("dns");
            if (jsonArray == null)
                return;

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entity = jsonArray.optJSONObject(i);
                if (entity == null)
                    continue;
                String host = entity.optString("host");
                if (host == null)
                    continue;

                // ttl is in seconds and is turned into an absolute expiry time in milliseconds. A
                // ttl of 60 at time T gives T + 60000, and a missing or zero ttl leaves the expiry
                // at 0.
                int ttl = entity.optInt("ttl");
                long expiry = 0L;
                if (ttl > 0) {
                    expiry = timeNow + (ttl * 1000);
                }

                // A missing port becomes 80, while sport and eport stay 0 when absent.
                int port = entity.optInt("port");
                if (port == 0)
                    port = 80;
                int sPort = entity.optInt("sport");
                int ePort = entity.optInt("eport");


                JSONArray entityIps = entity.optJSONArray("ips");
                // An entry with no "ips" array drops the host from the query list and is skipped.
                if (entityIps == null) {
                    hostCache.removeFromQuery(host);
                    continue;
                }

                int entityIpsNum = entityIps.length();

                // 服务器的IP走特殊返回结果解析
                if (host.equals(config.serverHost)) {
                    // Only well-formed IPv4 addresses are kept. The list, possibly empty, goes to
                    // setServerIps, and the entry never reaches HostCache.
                    ArrayList<String> newServerIps = new ArrayList<String>();
                    for (int j = 0; j < entityIpsNum; j++) {
                        JSONObject ipEntity = entityIps.optJSONObject(j);
                        if (ipEntity == null)
                            continue;
                        String ip = ipEntity.optString("ip");
                        if (ip != null && isIpAddress(ip))
                            newServerIps.add(ip);
                    }
                    config.setServerIps(newServerIps);
                    continue;
                }

                ArrayList<IpEndpoint> newIpAddressList = new ArrayList<IpEndpoint>();
                for (int j = 0; j < entityIpsNum; j++) {
                    JSONObject ipEntity = entityIps.optJSONObject(j);
                    if (ipEntity == null)
                        continue;
                    String ip = ipEntity.optString("ip");
                    if (ip == null)
                        continue;

                    boolean hasSpdy = false;
                    // Only the value 1 enables spdy. A value getInt cannot read as a number
                    // throws, which abandons the rest of the answer through the catch block.
                    if (ipEntity.has("spdy")) {
                        int isSpdy = ipEntity.getInt("spdy");
                        hasSpdy = (isSpdy == 1);
                    }

                    // Addresses that are not IPv4 are dropped from the host's entry.
                    if (isIpAddress(ip)) {
                        newIpAddressList.add(new IpEndpoint(ip, port, sPort, expiry, hasSpdy, ePort));
                    }
                }

                // With no valid address the host leaves the query list, yet updateHost below still
                // receives the empty list.
                if (newIpAddressList.size() == 0)
                    hostCache.removeFromQuery(host);

                //提取样本域名
                if (HttpDnsConfig.isSampled() && host.equals("datacollection.com")) {
                    hostCache.removeFromQuery(host);
                    sampledHostIps = (ArrayList<IpEndpoint>) newIpAddressList.clone();
                    sampledHostIps.add(new IpEndpoint("测试使用"));
                } else if (newIpAddressList.size() >= 0)
                    hostCache.updateHost(host, newIpAddressList);
            }
        } catch (Exception exception) {
            // A parse failure logs the stack trace and, when items are pending, builds a
            // parse-failed event and flushes the pending queue.
            exception.printStackTrace();
            if (pendingQueue != null && pendingQueue.size() > 0) {
                HttpDnsEvent evt = new HttpDnsEvent(HttpDnsService.InstanceHolder.INSTANCE, HttpDnsEventType.PARSE_FAILED);
                evt.host = "ex:" + exception.getMessage() + "," + answer;
                pendingQueue.flush();
            }
        } finally {
            // Network answers are saved even after a parse exception. File-mode answers are not
            // saved, so replaying stored data does not write it straight back.
            if (answerMode != 2L) {
                syncFile(ResolveTaskType.HTTPDNSFILE_WRITE);
            }
        }
    }

    /**
     * Builds {"dns":[...]} from the host cache entries plus the server entry, the same shape
     * parseAnswer reads, so saved data can be replayed. The return inside finally wins whenever
     * finalResult has a key, and an empty object gives "".
     */
    private static String buildJsonFromLocal() {
        HttpDnsConfig config = HttpDnsConfig.getInstance();
        HostCache hostCache = HostCache.InstanceHolder.instance;
        JSONObject finalResult = new JSONObject();
        try {
            JSONArray result = hostCache.toJson();
            JSONObject serverResult = config.toServerJson();
            if (serverResult != null)
                result.put(serverResult);


            if (result != null)
                finalResult.put("dns", result);
        } catch (Exception exception) {
            HttpDnsLog.logError("httpdns", "build Json From local failed " + exception.getMessage());
            return "";
        } finally {
            if (finalResult.length() > 0)
                return finalResult.toString();
        }
        return "";
    }

    /**
     * Does nothing unless config.refreshing is set. A read loads, decrypts and replays the stored
     * answer; a write serializes the cache, encrypts it and stores it.
     */
    public static void syncFile(ResolveTaskType resolveTaskType) {
        HttpDnsConfig config = HttpDnsConfig.getInstance();
        if (!config.refreshing.get())
            return;

        if (resolveTaskType == ResolveTaskType.HTTPDNSFILE_READ) {
            RuntimeState hdri = RuntimeState.InstanceHolder.instance;
            HttpDnsLog.logDebug("httpdns", " read result : appContext = " + hdri.context);
            String result = "";
            if (hdri.context != null) {
                SharedPreferences sp = hdri.context.getSharedPreferences(
                        "httpdns", Context.MODE_PRIVATE);
                // The stored value sits under key "result" in the private "httpdns" preferences
                // and is "" when absent.
                result = sp.getString("result", "");
                HttpDnsLog.logDebug("httpdns", "[read] read from storage length : " + result.length());

                SecurityGuardHelper.getInstance();
                HttpDnsLog.logDebug("httpdns", "decrypt inil begin");
                IStaticDataEncryptComponent scryptio = SecurityGuardHelper.getStaticEncryptComponent();
                String decript = "";
                if (scryptio != null && !StringUtils.isEmpty(result)) {
                    HttpDnsLog.logDebug("httpdns", "decrypt begin");
                    // The decryption uses mode 1 and the "HTTPDNS" key. A null result or a missing
                    // component turns into "", which parseAnswer then ignores.
                    decript = scryptio.staticSafeDecrypt(1, "HTTPDNS", result);
                    result = decript != null ? decript : "";
                    HttpDnsLog.logDebug("httpdns", "decrypt end");
                } else {
                    result = "";
                }

            }
            if (result != null) {
                parseAnswer(result, 2L);
            }

        } else if (resolveTaskType == ResolveTaskType.HTTPDNSFILE_WRITE) {
            RuntimeState hdri = RuntimeState.InstanceHolder.instance;
            if (hdri == null)
                return;

            // Writes are throttled: after three writes, another is skipped while the last one is
            // at most 300 seconds old. With counter 3 and a write 120 s ago nothing is saved,
            // while 301 s ago the write goes ahead.
            long delta = (System.currentTimeMillis() - hdri.timestamp.get()) / 1000;
            HttpDnsConfig.getInstance();
            HttpDnsConfig.getInstance();
            if (hdri.counter.get() >= 3
                    && delta <= 300L)
                return;

            // 最终要写入文件的字符串
            String result = buildJsonFromLocal();
            if (result == null)
                return;

            if (result == null)
                return;
            if (result.length() < 0)
                return;
            if (hdri.context != null) {
                HttpDnsLog.logDebug("httpdns", "[write] result length : " + result.length());
                // The counter and timestamp advance before encryption, so a write that ends up
                // storing "" still counts toward the throttle.
                hdri.counter.getAndIncrement();
                hdri.timestamp.set(System.currentTimeMillis());
                SharedPreferences.Editor editor = hdri.context.getSharedPreferences(
                        "httpdns", Context.MODE_PRIVATE).edit();
                SecurityGuardHelper.getInstance();
                IStaticDataEncryptComponent scryptio = SecurityGuardHelper.getStaticEncryptComponent();
                String encript = "";
                // Without the encrypt component or with an empty result, "" is stored, replacing
                // any earlier saved answer. apply() writes asynchronously.
                if (scryptio != null && !StringUtils.isEmpty(result)) {
                    encript = scryptio.staticSafeEncrypt(1, "HTTPDNS", result);
                    encript = encript != null ? encript : "";

                    HttpDnsLog.logDebug("HTTPDNS", "[encryptString] RESULT : origin length  " + result.length() + " encrpt len " + encript.length());
                }

                HttpDnsLog.logDebug("httpdns", "[write] ecrypt result : " + encript.length());
                editor.putString("result", encript);
                editor.apply();
            }
        }
    }
}
