/*
 * Supplies themed bitmaps, drawables and colors for small integer keys.
 */
package com.ali.babasecurity.privacyknight.manager.skin2;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * 换肤数据提供者
 */
public interface SkinProvider {

	 /** 获得图片 */
	Bitmap getBitmap(int id);

	Drawable getDrawable(int id);

	int getColor(int id);
}
