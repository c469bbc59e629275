/*
 * Notified with the new type each time SkinManager.setSkinType changes it.
 */
package com.ali.babasecurity.privacyknight.manager.skin;

/**
 * 皮肤类型改变监听器 [当前类型，非当前下载类型]
 */
public interface SkinTypeListener {
    /**
     * Called on setSkinType's thread while SkinManager's lock is held.
     */
    void onSkinTypeChanged(int type);
}
