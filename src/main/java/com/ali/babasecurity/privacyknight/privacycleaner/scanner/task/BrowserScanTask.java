/*
 * Scans installed browsers and builds a BrowserResult in three dependent steps. collectBrowsers
 * creates one DomainGroup per browser package. queryHistory fills each group from that browser's
 * history or searches provider, as the shared ScanStatus code chooses. When the code is 0 or no
 * status is set, matchDnsRecords looks up each history host in the app's DNS table and files the
 * item by type. Each step reads what the previous one wrote, so the order matters. run reports the
 * result to the listener, while buildResult returns it directly.
 */
package com.ali.babasecurity.privacyknight.privacycleaner.scanner.task;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.privacycleaner.provider.PrivacyUris;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.BrowserResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.BrowserResult.BrowserItem;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.BrowserResult.DomainGroup;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanResult;
import com.ali.babasecurity.privacyknight.privacycleaner.scanner.result.ScanStatus;
import com.ali.babasecurity.util.UrlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class BrowserScanTask extends ScanTask {
    private static final String TAG = BrowserScanTask.class.getSimpleName();
    /**
     * Set by the caller before the scan; null behaves like code 0, so history is read and DNS
     * matching runs.
     */
    public ScanStatus status = null;
    /**
     * Packages left out of the browser list, compared by exact, case-sensitive equality.
     */
    private String[] excludedPackages;

    /**
     * Used when the scan is queued on the executor; the result reaches the listener through
     * notifyResult even when the context is missing.
     */
    @Override
    public void run() {
        BrowserResult result = new BrowserResult();
        if(this.context == null) {
            LogUtil.error(TAG, "no init");
            // Without a context nothing can be queried, so the result carries only the fixed value
            // 1001 in info.count and empty collections.
            result.info.count = 1001;
            this.notifyResult(result);
        } else {
            this.collectBrowsers(result);
            this.queryHistory(result);
            // Only codes null or 0 produce history items, so other codes skip matching and leave
            // itemsByType empty.
            if(this.status == null || this.status.code == 0) {
                this.matchDnsRecords(result);
            }

            this.notifyResult(result);
        }
    }

    /**
     * Same steps as run but on the caller's thread, returning the result instead of notifying;
     * ScanManager uses it when no listener is given.
     */
    @Override
    public final ScanResult buildResult() {
        BrowserResult result = new BrowserResult();
        if(this.context == null) {
            LogUtil.error(TAG, "no init");
            result.info.count = 1001;
        } else {
            this.collectBrowsers(result);
            this.queryHistory(result);
            if(this.status == null || this.status.code == 0) {
                this.matchDnsRecords(result);
            }

        }
        return result;
    }

    /**
     * Reads a content provider named after each group's package. With status null or 0, history
     * rows become BrowserItems and icons; with code 1, search terms are read. An exception in one
     * group is logged and the loop moves on to the next group.
     */
    private void queryHistory(BrowserResult result) {
        if(result.groups == null) {
            // Records the fixed value 1000 in info.count and reads nothing.
            result.info.count = 1000;
        } else {
            // Shared across groups and never reset, so the finally block checks isClosed rather
            // than closing an earlier group's cursor a second time.
            Cursor cursor = null;
            Iterator groupIterator = result.groups.iterator();

            while(groupIterator.hasNext()) {
                DomainGroup group = (DomainGroup)groupIterator.next();

                // A continue inside this try still runs the finally block, so each cursor opened
                // here is closed before the next group.
                try {
                    // Status 1 reads search terms instead of history; any other non-zero status skips the group.
                    if(this.status != null && this.status.code != 0) {
                        if(this.status.code == 2) {
                            continue;
                        }

                        if(this.status.code != 1) {
                            continue;
                        }

                        String authority = group.domain;
                        Uri searchUri;
                        if(TextUtils.isEmpty(authority)) {
                            searchUri = null;
                        } else {
                            String resolvedHost = PrivacyUris.BrowserHosts.resolveHost(authority);
                            if(!TextUtils.isEmpty(resolvedHost)) {
                                authority = resolvedHost;
                            }

                            searchUri = Uri.withAppendedPath(Uri.parse("content://" + authority), "searches");
                        }

                        if(searchUri == null) {
                            continue;
                        }

                        // A null or empty cursor leaves group.searches null, because loadSearches
                        // ignores it.
                        cursor = this.context.getContentResolver().query(searchUri, null, null, null, null);
                        loadSearches(cursor, group);
                        continue;
                    }

                    // A null Uri skips the group, which keeps items null and cleared false.
                    Uri historyUri = PrivacyUris.BrowserHosts.HistoryUris.historyUri(group.domain);
                    if(historyUri == null) {
                        continue;
                    }

                    String selection = null;
                    // On API level 10 and below, only rows whose bookmark column is 0 are read.
                    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        selection = "bookmark=0";
                    }

                    cursor = this.context.getContentResolver().query(historyUri, null, selection, null, null);
                    if(cursor == null || group == null) {
                        continue;
                    }

                    // An empty history still counts as read: cleared becomes true but items stays
                    // null, so the group adds nothing to allItems or to DNS matching.
                    if(cursor.getCount() <= 0) {
                        group.cleared = true;
                        continue;
                    }

                    int urlIndex = cursor.getColumnIndex("url");
                    int titleIndex = cursor.getColumnIndex("title");
                    // The icon column is looked up as favicon, then thumbnail, then touch_icon,
                    // and the first name the provider has is used.
                    int iconIndex = cursor.getColumnIndex("favicon");
                    if(iconIndex == -1) {
                        iconIndex = cursor.getColumnIndex("thumbnail");
                    }

                    if(iconIndex == -1) {
                        iconIndex = cursor.getColumnIndex("touch_icon");
                    }

                    ArrayList items = new ArrayList<>();

                    while(cursor.moveToNext()) {
                        String url = cursor.getString(urlIndex);
                        String title = cursor.getString(titleIndex);
                        BrowserItem item = new BrowserItem();
                        item.domain = group.domain;
                        item.url = url;
                        item.title = title;
                        item.host = UrlUtil.getHost(url);
                        // Only the first icon for a host is kept, and later rows for that host
                        // skip reading the blob; rows with an empty host store no icon.
                        if(result.getIcon(item.host) == null) {
                            byte[] icon = cursor.getBlob(iconIndex);
                            if(icon != null) {
                                String host = item.host;
                                if(!TextUtils.isEmpty(host) && icon != null) {
                                    result.icons.put(host, icon);
                                }
                            }
                        }

                        items.add(item);
                    }

                    // Set only after every row was read; an exception partway through leaves
                    // cleared false and items unchanged.
                    group.cleared = true;
                    group.items = items;
                } catch (Exception e) {
                    LogUtil.error(TAG, e.getMessage());
                } finally {
                    if(cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                }
            }

        }
    }

    /**
     * Several activities of one package can resolve, so the HashSet removes duplicates; groups are
     * added in the set's iteration order, not the order the package manager returned.
     */
    private void collectBrowsers(BrowserResult result) {
        HashSet packages = new HashSet();
        List browsers = this.queryBrowsers();
        if(browsers != null) {
            Iterator browserIterator = browsers.iterator();

            while(browserIterator.hasNext()) {
                ResolveInfo info = (ResolveInfo)browserIterator.next();
                if(!contains(this.excludedPackages, info.activityInfo.packageName)) {
                    packages.add(info.activityInfo.packageName);
                }
            }
        }

        Iterator packageIterator = packages.iterator();

        while(packageIterator.hasNext()) {
            String packageName = (String)packageIterator.next();
            DomainGroup group = new DomainGroup();
            group.domain = packageName;
            result.groups.add(group);
        }

    }

    /**
     * Finds activities that accept a view intent for a bare https URI with the browsable and
     * default categories, that is, apps able to open web links. On any exception the empty list
     * created first is returned.
     */
    private List<ResolveInfo> queryBrowsers() {
        List<ResolveInfo> browsers = new ArrayList<>();
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse("https://"));
        intent.addCategory("android.intent.category.BROWSABLE");
        intent.addCategory("android.intent.category.DEFAULT");

        try {
            try {
                browsers = this.context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);
            } catch (Exception e) {
                LogUtil.error(TAG, e.getMessage());
            }
        } catch (Throwable ignored) {
        }

        return browsers;
    }

    /**
     * For each history item, fetches DNS table rows whose dns column contains the host's base name
     * and tests them in turn. The first matching row sets the item's type and files it in
     * itemsByType; an item no row matches is filed under 999. Each item is filed at most once.
     */
    private void matchDnsRecords(BrowserResult result) {
        Cursor cursor = null;

        try {
            Iterator groupIterator = result.groups.iterator();

            // The labeled continue moves to the next group once the current group's items run out.
            groupLoop:
            while(groupIterator.hasNext()) {
                DomainGroup group = (DomainGroup)groupIterator.next();
                if(group.items != null && group.items.size() > 0) {
                    Iterator itemIterator = group.items.iterator();

                    while(true) {
                        if(!itemIterator.hasNext()) {
                            continue groupLoop;
                        }

                        BrowserItem item = (BrowserItem)itemIterator.next();
                        HostName hostName = new HostName(item.host);

                        String selection = "dns LIKE ?";
                        String[] selectionArgs = new String[]{"%" + hostName.getBaseName() + "%"};
                        cursor = this.context.getContentResolver().query(PrivacyUris.Paths.DnsType.DNS_TYPE_URI, null, selection, selectionArgs, null);
                        if(cursor != null) {
                            int dnsIndex = cursor.getColumnIndex("dns");

                            // A record matches on the exact host or on www/known-suffix variants of either side.
                            while(cursor.moveToNext()) {
                                String dns = cursor.getString(dnsIndex);
                                String host = hostName.host;
                                // An exact, case-sensitive match wins without the variant checks.
                                if(dns.equals(host)) {
                                    applyItemType(cursor, result, item);
                                    break;
                                }

                                HostName dnsName = new HostName(dns);
                                String dnsWithSubdomain = dnsName.getWithSubdomain();
                                String hostWithSubdomain = hostName.getWithSubdomain();
                                String dnsWithTld = dnsName.getWithTld();
                                String hostWithTld = hostName.getWithTld();
                                String dnsBaseName = dnsName.getBaseName();
                                String hostBaseName = hostName.getBaseName();
                                if((!dns.equalsIgnoreCase(hostWithSubdomain) || !hostName.suffixKnown) && (!dns.equalsIgnoreCase(hostWithTld) || !hostName.www) && (!dns.equalsIgnoreCase(hostBaseName) || !hostName.suffixKnown || !hostName.www)) {
                                    host = hostName.host;
                                    // Same three tests with the roles swapped: the host against
                                    // the dns value's variants, gated by the dns value's flags.
                                    if((!host.equalsIgnoreCase(dnsWithSubdomain) || !dnsName.suffixKnown) && (!host.equalsIgnoreCase(dnsWithTld) || !dnsName.www) && (!host.equalsIgnoreCase(dnsBaseName) || !dnsName.suffixKnown || !dnsName.www)) {
                                        // Neither side equals a variant of the other. The row
                                        // still matches when both base names agree and both names
                                        // start with www and end in a known suffix, or when both
                                        // subdomain forms agree and both suffixes are known;
                                        // otherwise the next row is tried.
                                        if(dnsBaseName.equalsIgnoreCase(hostBaseName) && dnsName.suffixKnown && dnsName.www && hostName.suffixKnown && hostName.www) {
                                            applyItemType(cursor, result, item);
                                            break;
                                        }

                                        if(dnsWithSubdomain.equalsIgnoreCase(hostWithSubdomain) && dnsName.suffixKnown && hostName.suffixKnown) {
                                            applyItemType(cursor, result, item);
                                            break;
                                        }
                                        continue;
                                    }

                                    applyItemType(cursor, result, item);
                                    break;
                                }

                                applyItemType(cursor, result, item);
                                break;
                            }

                            // True only when the rows ran out without a break, which includes an
                            // empty cursor, so the item gets type 999.
                            if(cursor.isAfterLast()) {
                                addUncategorized(result, item);
                            }
                        } else {
                            // A null cursor from the resolver also leaves the item uncategorized.
                            addUncategorized(result, item);
                        }

                        // Closed after each item and set to null so the finally block does not
                        // close it again.
                        if(cursor != null) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                }
            }
        } catch (SQLiteException e) {
            // A database error ends matching for all remaining items and groups; items already
            // filed keep their types, and the rest are left out of itemsByType.
            LogUtil.error(TAG, e.getMessage());
        } finally {
            if(cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    public BrowserScanTask(Context context) {
        super(context);
        // These two packages are filtered out in collectBrowsers and never become groups.
        this.excludedPackages = new String[]{"com.taobao.taobao", "com.cleanmaster.security"};
    }

    /**
     * Copies every value of the search column into a new list on the group; a null or empty cursor
     * leaves the group's searches as they were.
     */
    private static void loadSearches(Cursor cursor, DomainGroup group) {
        if(cursor != null && cursor.getCount() > 0 && group != null) {
            int searchIndex = cursor.getColumnIndex("search");
            ArrayList searches = new ArrayList(10);

            while(cursor.moveToNext()) {
                searches.add(cursor.getString(searchIndex));
            }

            group.searches = searches;
        }

    }

    /**
     * Uses the cursor's current row: sets item.type, fills the title only when the item has none,
     * and appends the item to the itemsByType list for that type, creating the list on first use.
     */
    private static void applyItemType(Cursor cursor, BrowserResult result, BrowserItem item) {
        int typeIndex = cursor.getColumnIndex("type");
        int titleIndex = cursor.getColumnIndex("title");
        int type = cursor.getInt(typeIndex);
        item.type = type;
        if(TextUtils.isEmpty(item.title)) {
            item.title = cursor.getString(titleIndex);
        }

        List<BrowserItem> items = result.itemsByType.get(type);
        if(items == null) {
            items = new ArrayList<>();
            result.itemsByType.put(type, items);
        }

        items.add(item);
    }

    /**
     * Files the item under 999, the value BrowserItem starts with, creating that list on first
     * use.
     */
    private static void addUncategorized(BrowserResult result, BrowserItem item) {
        item.type = 999;
        List<BrowserItem> items = result.itemsByType.get(999);
        if(items == null) {
            items = new ArrayList<>();
            result.itemsByType.put(999, items);
        }

        items.add(item);
    }

    /**
     * Linear search where a null entry matches only a null value and other entries use equals; a
     * null array contains nothing.
     */
    private static boolean contains(String[] values, String value) {
        if(values != null) {
            String[] array = values;
            int length = values.length;
            int index = 0;

            while(index < length) {
                String candidate = array[index];
                if(candidate == null) {
                    if(value == null) {
                        return true;
                    }
                } else if(candidate.equals(value)) {
                    return true;
                }

                ++index;
            }
        }

        return false;
    }

    public static final class HostName {
        final String host;
        private String[] parts;
        boolean www;
        boolean suffixKnown;

        /**
         * Returns an empty string instead of throwing when the index is past the end.
         */
        private String partAt(int index) {
            return this.parts != null && index < this.parts.length?this.parts[index]:"";
        }

        public HostName(String host) {
            this.host = host;
            this.parts = host.split("\\.");
            // A host made only of dots splits into no parts, so the whole host becomes the only
            // part.
            if(this.parts.length <= 0) {
                this.parts = new String[]{this.host};
            }

            this.www = "www".equalsIgnoreCase(this.partAt(0));
            // www is a case-insensitive test of the first label; suffixKnown checks the last
            // label, lowercased, with UrlUtil.isKnownSuffix.
            this.suffixKnown = UrlUtil.isKnownSuffix(this.partAt(this.parts.length - 1).toLowerCase());
        }

        // Joins the labels between the first and the last one; hosts with one or two labels are returned whole.
        public final String getBaseName() {
            if(this.parts == null) {
                return "";
            } else {
                int length = this.parts.length;
                String baseName = "";

                // For m.news.example.org the loop joins labels 1 and 2 and gives news.example.
                for(int i = 1; i < length - 1; ++i) {
                    if(i > 1) {
                        baseName = baseName + "." + this.parts[i];
                    } else {
                        baseName = baseName + this.parts[i];
                    }
                }

                if(length == 1) {
                    baseName = this.host;
                } else if(length == 2) {
                    baseName = this.host;
                }

                return baseName;
            }
        }

        public final String getWithSubdomain() {
            String baseName = this.getBaseName();
            // With three or more labels the first label is prefixed: m.news.example.org gives
            // m.news.example. Shorter hosts give the base name, which is then the whole host.
            return this.parts != null && this.parts.length >= 3?this.parts[0] + "." + baseName:baseName;
        }

        public final String getWithTld() {
            String baseName = this.getBaseName();
            // With three or more labels the last label is appended: m.news.example.org gives
            // news.example.org. Shorter hosts give the whole host.
            return this.parts != null && this.parts.length >= 3?baseName + "." + this.parts[this.parts.length - 1]:baseName;
        }
    }
}
