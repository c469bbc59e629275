/*
 * Receives a skin list on the main thread; source 0 is local, 1 online.
 */
package com.ali.babasecurity.privacyknight.manager.skin;

import java.util.List;

/**
 * 皮肤列表加载监听器 [本地，在线]皮肤列表
 */
public interface SkinListListener {
    /**
     * error is always 0 as SkinManager calls it, and list may be null when no online skins remain.
     */
    void onSkinListLoaded(int error, int source, List<SkinItem> list);
}
