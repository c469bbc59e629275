/*
 * Process-wide singleton that tracks the applied skin and supplies its resource provider. Types 0
 * to 4 are built in and served by SkinResources; any other type is a downloaded package in its own
 * folder, served by SkinLoader. It stores the chosen type in preferences, falls back to 0 when a
 * downloaded skin's folder is missing, and notifies SkinTypeListeners on each change. It also
 * builds the local list (the built-ins plus rows from RemoteSkinTable) and fetches the online list
 * by language, falling back to a bundled asset. Both lists go to SkinListListeners on the main
 * thread, with source 0 for local and 1 for online, and it owns the SkinDownloadManager that
 * installs online skins.
 */
package com.ali.babasecurity.privacyknight.manager.skin;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ali.babasecurity.analytics.StatisticsFacade;
import com.ali.babasecurity.dispatch.HttpRequest;
import com.ali.babasecurity.dispatch.RequestTask;
import com.ali.babasecurity.dispatch.TaskResult;
import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.app.provider.privacy.tables.RemoteSkinTable;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinLoader;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinProvider;
import com.ali.babasecurity.privacyknight.manager.skin2.SkinResources;
import com.ali.babasecurity.privacyknight.net.ApiEndpoints;
import com.ali.babasecurity.privacyknight.net.model.ResourceList;
import com.ali.babasecurity.privacyknight.net.parser.ResourceListParser;
import com.ali.babasecurity.privacyknight.util.PrefsUtils;
import com.ali.babasecurity.util.DeviceUtils;
import com.ali.babasecurity.util.FileUtils;
import com.ali.babasecurity.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkinManager {
    private static final String TAG = SkinManager.class.getSimpleName();
    /**
     * volatile so the unsynchronized first check in getInstance sees a fully built instance.
     */
    private static volatile SkinManager instance = null;
    /**
     * Relative folder under the storage root that holds one subfolder per downloaded skin type.
     */
    private static final String SKIN_DIR_NAME = ".sectionInfo"+File.separatorChar+"system";
    /**
     * Computed by getSkinDirPath on the first call and reused for the rest of the process.
     */
    private String skinDirPath;
    /**
     * 皮肤类型监听器
     */
    private List<SkinTypeListener> typeListeners;
    private List<SkinListListener> listListeners;
    /**
     * 当前用于加载显示资源的加载器
     */
    private SkinProvider skinLoader = null;
    private int currentSkinType = 0;







    public Context context = null;

    private Handler mainHandler;

    /**
     * Built lazily by getSkinList and then only re-sorted there. hasSkinType reads it to filter
     * online results.
     */
    public List<SkinItem> skinList;

    private JSONObject skinConfig;
    /**
     * The online list last published. It is reused while a download runs and as the first fallback
     * when a request fails.
     */
    private List<SkinItem> onlineSkins;

    /**
     * 下载管理器
     */
    public SkinDownloadManager downloadManager;

    public static SkinManager getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (SkinManager.class) {
            if (instance == null) {
                instance = new SkinManager();
            }
            return instance;
        }
    }

    /**
     * Reads the saved type; a missing preference (-1) becomes 0. A saved downloaded type whose
     * folder no longer exists is reset to 0 and saved again, so the first loader always matches a
     * skin that exists.
     */
    private SkinManager() {
        typeListeners = new ArrayList<>(4);
        listListeners = new ArrayList<>(4);
        skinLoader = null;
        currentSkinType = PrefsUtils.getIntOrMinusOne("pref_val_skin_type");
        if (currentSkinType < 0) {
            currentSkinType = 0;
        }
        context = PrivacyShieldApplication.getInstance();
        if (!isBuiltinSkinType(currentSkinType)) {
            File skinDir = new File(getSkinDirPath(context),
                    currentSkinType + "");
            if (!skinDir.exists()) {
                currentSkinType = 0;
                PrefsUtils.putInt("pref_val_skin_type", currentSkinType);
                skinLoader = new SkinResources(context, currentSkinType);
            } else {
                skinLoader = new SkinLoader(currentSkinType);
            }
        } else {
            skinLoader = new SkinResources(context, currentSkinType);
        }
        downloadManager = new SkinDownloadManager(context);
        // Main-thread handler that notifyListListeners posts through.
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 获取当前使用的皮肤 id
     */
    public int getCurrentSkinType() {
        synchronized (this) {
            if (isBuiltinSkinType(currentSkinType)) {
                return currentSkinType;
            }
            File skinDir = new File(getSkinPath(currentSkinType));
            if (!skinDir.exists()) {
                return 0;
            }
            return currentSkinType;
        }
    }
    /**
     * 设置当前使用的皮肤，并通知对应监听者
     *
     * @param type 皮肤类型
     */
    public void setSkinType(int type) {
        synchronized (this) {
            // Setting the same type again does nothing, with no save, no callbacks and no tracking
            // event.
            if (type != this.currentSkinType) {
                this.currentSkinType = type;
                PrefsUtils.putInt("pref_val_skin_type", type).apply();
                if (isBuiltinSkinType(currentSkinType)) {
                    skinLoader = new SkinResources(context, currentSkinType);
                } else {
                    skinLoader = new SkinLoader(currentSkinType);
                }
                // Listeners run on the caller's thread while the manager lock is held.
                for (SkinTypeListener listener : typeListeners) {
                    listener.onSkinTypeChanged(currentSkinType);
                }
                HashMap<String, String> params = new HashMap<>();
                params.put("skin_id", String.valueOf(type));
                StatisticsFacade.trackEvent("apply_skin", params);
            }
        }
    }



    /**
     * 获取当前皮肤加载器，用于获取图片
     */
    public SkinProvider getSkinLoader() {
        synchronized (this) {
            int currentType = getCurrentSkinType();
            if (isBuiltinSkinType(currentType)) {
                if (!(skinLoader instanceof SkinResources)) {
                    skinLoader = new SkinResources(context, currentType);
                }
            } else {
                skinLoader = new SkinLoader(currentType);
            }

            return skinLoader;
        }

    }

    /**
     * 类型监听器
     *
     * @param listener 监听器
     */
    public synchronized void addTypeListener(SkinTypeListener listener) {
        if (listener != null && !typeListeners.contains(listener)) {
            typeListeners.add(listener);
        }
    }

    public synchronized void removeTypeListener(SkinTypeListener listener) {
        if (listener != null) {
            typeListeners.remove(listener);
        }
    }

    /**
     * 添加列表监听器
     *
     * @param listener 监听器
     */
    public synchronized void addListListener(SkinListListener listener) {
        if (listener != null && !listListeners.contains(listener)) {
            listListeners.add(listener);
        }
    }

    public synchronized void removeListListener(SkinListListener listener) {
        if (listener != null) {
            listListeners.remove(listener);
        }
    }





    /**
     * 获取皮肤包所在的目录
     */
    private String getSkinDirPath(Context context) {
        // Prefers external storage and falls back to the app's internal files folder. For example,
        // a storage root of /sdcard gives /sdcard/.sectionInfo/system. Because the result is
        // cached, a later change in storage is not seen.
        if(!TextUtils.isEmpty(skinDirPath)) {
            return skinDirPath;
        }
        String path;
        String sdcardPath = StorageUtils.getExternalStoragePath();
        if (!TextUtils.isEmpty(sdcardPath)) {
            path = sdcardPath + File.separatorChar + SKIN_DIR_NAME;
        } else {
            path = context.getFilesDir().getAbsolutePath() + File.separatorChar + SKIN_DIR_NAME;
        }
        skinDirPath = path;
        return skinDirPath;
    }

    /**
     * Only types 0 to 4 are built in; every other value is treated as a downloaded package.
     */
    public static boolean isBuiltinSkinType(int type) {
        switch (type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return true;
            default:
                return false;
        }
    }

    /**
     * 获取皮肤包文件所在的路径
     *
     * @param type 皮肤类型
     */
    public String getSkinPath(int type) {
        // For example, type 7 gives <skin dir>/7, the folder SkinDownloadManager fills and
        // buildSkinList checks.
        return getSkinDirPath(context) + File.separatorChar + type;
    }

    /**
     * 获取zip文件名
     */
    public static String getSkinZipName() {
        return "system.zip";
    }

    /**
     * 获取皮肤列表
     *
     * @param onlyRefresh 是否通知列表监听器
     */
    public List<SkinItem> getSkinList(boolean onlyRefresh) {
        // 初始化
        if (skinList == null) {
            skinList = buildSkinList();
        }
        Collections.sort(skinList);
        if (onlyRefresh) {
            notifyListListeners(0, skinList);
        }
        return skinList;
    }

    /**
     * 通知列表监听器
     *
     * @param isOnline 皮肤包类型
     * @param list     皮肤列表
     */
    public void notifyListListeners(final int isOnline, final List<SkinItem> list) {
        synchronized (this) {
            final List<SkinListListener> listenersCopy = new ArrayList<SkinListListener>(listListeners);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (SkinListListener listener : listenersCopy) {
                        if (listener != null) {
                            listener.onSkinListLoaded(0, isOnline, list);
                        }
                    }
                }
            });
        }
    }



    /**
     * 获取语言
     */
    private String getLanguage() {
        // Only Chinese gets a region suffix: language "ZH" with country "tw" gives "zh-TW". Other
        // languages are returned unchanged, and a missing language gives "".
        String language = DeviceUtils.getLanguage(context);
        if (TextUtils.isEmpty(language)) {
            language = "";
        } else if ("zh".equals(language.toLowerCase())) {
            String country = DeviceUtils.getCountry(context);
            if (!TextUtils.isEmpty(country)) {
                language = language.toLowerCase() + "-" + country.toUpperCase();
            }
        }
        return language;
    }

    /**
     * 加载线上皮肤
     */
    public void loadOnlineSkins() {
        synchronized (this) {
            // While a download is in progress, the cached online list is republished without a
            // request, so its items keep their live state and progress.
            if (downloadManager.hasActiveDownloads()) {
                notifyListListeners(1, onlineSkins);
                return;
            }
            String language = getLanguage();
            // With no language, no request is sent and no listener is notified.
            if (!TextUtils.isEmpty(language)) {
                HttpRequest request = new HttpRequest(context);
                request.responseParser = new ResourceListParser();
                request.url = ApiEndpoints.SkinUrl.url;
                HttpRequest paramRequest = request.addParam("language", language);
                paramRequest.method = "GET";
                paramRequest.timeout = 2000;
                paramRequest.callback = new RequestTask.ResultCallback() {
                    @Override
                    public void onSuccess(TaskResult taskResult) {
                        ResourceList result = (ResourceList) taskResult.getResponse();

                        List<ResourceList.ResourceItem> items = result.items;
                        List<SkinItem> skins = null;
                        // Online skins whose skinId already matches the skinType of a local skin
                        // are left out. An empty response publishes null.
                        if (items != null && items.size() > 0) {
                            skins = new ArrayList<>(1);
                            for (ResourceList.ResourceItem item : items) {
                                if (!hasSkinType(item.skinId)) {
                                    skins.add(new SkinItem(item));
                                }
                            }
                            Collections.sort(skins);
                        }
                        onlineSkins = skins;
                        notifyListListeners(1, skins);
                    }

                    @Override
                    public void onFailure(TaskResult.ErrorInfo errorInfo) {
                        List<SkinItem> skins = null;
                        // The first fallback filters the cached list again, so a skin downloaded
                        // since then drops out of it.
                        if (onlineSkins != null && onlineSkins.size() > 0) {
                            skins = new ArrayList<>(8);
                            for (SkinItem item : onlineSkins) {
                                if (!hasSkinType(item.info.skinId)) {
                                    skins.add(item);
                                }
                            }
                            Collections.sort(skins);
                        } else {
                            // The second fallback is the skin_config.json asset, filtered to the
                            // device language.
                            JSONObject jsonObject = loadLocalConfig();
                            ResourceListParser parser = new ResourceListParser();
                            ResourceList skinlist = (ResourceList) parser.parseResponse(jsonObject);
                            List<ResourceList.ResourceItem> items = skinlist.items;
                            if (items != null && items.size() > 0) {
                                ArrayList<ResourceList.ResourceItem> englishItems = new ArrayList<>(3);
                                Iterator<ResourceList.ResourceItem> iterator = items.iterator();
                                String language = getLanguage();
                                // An empty language is matched as "en".
                                language = (TextUtils.isEmpty(language)) ? "en" : language;
                                while (iterator.hasNext()) {
                                    ResourceList.ResourceItem item = iterator.next();
                                    String lang = item.language;
                                    // English entries are collected before the removal below, so
                                    // they survive as a fallback even though the device language
                                    // differs.
                                    if ("en".equals(lang)) {
                                        englishItems.add(item);
                                    }
                                    if (!language.equals(lang)) {
                                        iterator.remove();
                                    }
                                }
                                // Example: for language "fr" with only "en" and "zh-CN" entries in
                                // the asset, nothing matches, so the "en" entries are used.
                                if (items.size() <= 0) {
                                    items = englishItems;
                                }
                            }
                            if (items != null && items.size() > 0) {
                                skins = new ArrayList<>(1);
                                for (ResourceList.ResourceItem item : items) {
                                    if (!hasSkinType(item.skinId)) {
                                        skins.add(new SkinItem(item));
                                    }
                                }
                                Collections.sort(skins);
                            }
                        }
                        onlineSkins = skins;
                        notifyListListeners(1, skins);
                        // Every request failure is counted as a network error, even when the
                        // fallback still gives a list.
                        HashMap<String, String> effectValue = new HashMap<>(1);
                        //效果统计：进入主题页面获取数据失败的情况
                        effectValue.put("page_category", "NetworkError");
                        StatisticsFacade.trackEvent("enter_online_theme_page", effectValue);
                    }
                };
                paramRequest.execute();
            }
        }
    }

    /**
     * 本地默认配置
     */
    private JSONObject loadLocalConfig() {
        // Parsed once and cached. A parse failure leaves the field null, so the next call tries
        // again and this call returns null.
        if (skinConfig == null) {
            try {
                String data = FileUtils.readAsset(context,"skin_config.json");
                skinConfig = new JSONObject(data);
            } catch (JSONException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }
        return skinConfig;
    }

    /**
     * 该类型是否已存在
     *
     * @param type 类型
     */
    private boolean hasSkinType(int type) {
        // Reads the local list, which builds and sorts it on first use. An online skinId is
        // matched against local skinType values, built-ins included.
        List<SkinItem> list = getSkinList(false);
        if (list != null && list.size() > 0) {
            for (SkinItem item : list) {
                if (item.skinType == type) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 构建皮肤列表
     */
    public List<SkinItem> buildSkinList() {
        // 默认皮肤类型
        List<SkinItem> list = new ArrayList<>(8);
        list.add(new SkinItem(R.drawable.lw, context.getString(R.string.mf),
                0));
        list.add(new SkinItem(R.drawable.m0, context.getString(R.string.mb),
                1));
        list.add(new SkinItem(R.drawable.m2, context.getString(R.string.me),
                2));
        list.add(new SkinItem(R.drawable.lu, context.getString(R.string.mc),
                3));
        list.add(new SkinItem(R.drawable.m1, context.getString(R.string.md),
                4));
        // 已下载皮肤
        Cursor cursor = context.getContentResolver().query(RemoteSkinTable.getContentUri(false),
                new String[]{"skin_id", "name", "create_time"}, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex("name");
            int skinType = cursor.getColumnIndex("skin_id");
            int update_time = cursor.getColumnIndex("create_time");
            while (cursor.moveToNext()) {
                String name = cursor.getString(index);
                int type = cursor.getInt(skinType);
                String path = SkinManager.getInstance().getSkinPath(type);
                long create_time = cursor.getLong(update_time);
                File skin = new File(path);
                // A row whose folder has been deleted is removed from the table instead of being
                // listed, which keeps the table in step with disk.
                if (skin.exists()) {
                    list.add(new SkinItem(name, path, create_time, type));
                } else {
                    context.getContentResolver().delete(RemoteSkinTable.getContentUri(false), "skin_id=?", new String[]{String.valueOf(type)});
                }
            }
            cursor.close();
        }
        // 返回皮肤列表
        return list;
    }


}
