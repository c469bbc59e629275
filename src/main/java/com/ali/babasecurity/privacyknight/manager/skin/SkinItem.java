/*
 * Holds one skin entry, either for the local list (a built-in or downloaded skin, described by
 * name, path, skinType and createTime) or for the online list (info from the resource listing). It
 * also carries the download state and progress that SkinDownloadManager writes. compareTo sorts
 * online items by info type and time, and local items by the current skin, then type, then time;
 * SkinManager sorts both lists with it.
 */
package com.ali.babasecurity.privacyknight.manager.skin;

import com.ali.babasecurity.privacyknight.net.model.ResourceList;

public final class SkinItem implements Comparable {
    /**
     * Bytes copied so far during a download; once the download finishes it holds the content
     * length or the total byte count.
     */
    public volatile int progress = 0;
    /**
     * Download state written by SkinDownloadManager: 2 when started, 1 while bytes are copied, 3
     * when done, 4 on failure, and 0 when reset. Both fields are volatile so readers on other
     * threads see these writes.
     */
    public volatile int state = 0;

    /**
     * 以下字段用于本地皮肤列表中，显示皮肤时
     */
    public String path = "";
    public String name = "";
    public int sortOrder = 0;
    public long createTime = 0;
    public int skinType = 0;

    /**
     * 以下字段用于在线皮肤信息
     */
    public ResourceList.ResourceItem info = null;

    /**
     * Returns -1 when this item sorts first. The argument is cast, so comparing with any other
     * class throws ClassCastException. For online items, type 2 comes first, then type 1, then
     * newer info.createTime; for example, a type 1 item at time 100 comes before a type 3 item at
     * time 200.
     */
    @Override
    public int compareTo(Object another) {
        SkinItem anotherItem = (SkinItem) another;
        boolean myLtAnother = false, anotherLtMy = false;
        /**
         * 在线皮肤：类型 2 优先，其次类型 1，再按创建时间从新到旧<br>
         * 本地皮肤：当前皮肤优先，再按类型从小到大，再按创建时间从新到旧<br>
         */
        if (info != null && anotherItem.info != null) {
            if (info.getType() == 2
                    && anotherItem.info.getType() != 2) {
                myLtAnother = true;
                anotherLtMy = false;
            } else if (anotherItem.info.getType() == 2
                    && info.getType() != 2) {
                myLtAnother = false;
                anotherLtMy = true;
            } else if (info.getType() == 1
                    && anotherItem.info.getType() != 1 && anotherItem.info.getType() != 2) {
                myLtAnother = true;
                anotherLtMy = false;
            } else if (anotherItem.info.getType() == 1
                    && info.getType() != 1 && info.getType() != 2) {
                myLtAnother = false;
                anotherLtMy = true;
            } else if (info.createTime > anotherItem.info.createTime) {
                myLtAnother = true;
                anotherLtMy = false;
            } else if (info.createTime < anotherItem.info.createTime) {
                myLtAnother = false;
                anotherLtMy = true;
            } else {
                myLtAnother = false;
                anotherLtMy = false;
            }
        } else if (info == null && anotherItem.info == null) {
            // Local items: the one matching the current skin comes first, then the smaller
            // skinType, then the newer createTime. Each comparison asks SkinManager for the
            // current type, which for a downloaded skin checks its folder on disk.
            if (skinType == SkinManager.getInstance().getCurrentSkinType()
                    && anotherItem.skinType != SkinManager.getInstance().getCurrentSkinType()) {
                myLtAnother = true;
                anotherLtMy = false;
            } else if (anotherItem.skinType == SkinManager.getInstance().getCurrentSkinType()
                    && skinType != SkinManager.getInstance().getCurrentSkinType()) {
                myLtAnother = false;
                anotherLtMy = true;
            } else if (skinType < anotherItem.skinType) {
                myLtAnother = true;
                anotherLtMy = false;
            } else if (skinType > anotherItem.skinType) {
                myLtAnother = false;
                anotherLtMy = true;
            } else if (createTime < anotherItem.createTime) {
                myLtAnother = false;
                anotherLtMy = true;
            } else if (createTime > anotherItem.createTime) {
                myLtAnother = true;
                anotherLtMy = false;
            }
        } else {
            // An online item compared with a local one returns 0, so such a pair keeps no defined
            // order.
            myLtAnother = false;
            anotherLtMy = false;
        }
        if (myLtAnother) {
            return -1;
        } else if (anotherLtMy) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * 内置皮肤
     *
     * @param sortOrder   预览图资源 id
     * @param name        皮肤名字
     * @param builtinType 内置类型
     */
    public SkinItem(int sortOrder, String name, int builtinType) {
        super();
        this.sortOrder = sortOrder;
        this.name = name;
        this.skinType = builtinType;
    }

    /**
     * 需要在皮肤列表中显示的皮肤信息
     *
     * @param name        名字
     * @param path        路径
     * @param create_time 创建时间，本地包用于比较
     * @param type        皮肤类型
     */
    public SkinItem(String name, String path, long create_time, int type) {
        // Used by buildSkinList for downloaded skins; path is that skin's folder.
        super();
        this.name = name;
        this.path = path;
        this.skinType = type;
        this.createTime = create_time;
    }

    /**
     * 在线皮肤信息
     *
     * @param info 皮肤包信息
     */
    public SkinItem(ResourceList.ResourceItem info) {
        // For online items the local fields keep their defaults (skinType 0), and compareTo uses
        // info instead.
        super();
        this.info = info;
    }
}
