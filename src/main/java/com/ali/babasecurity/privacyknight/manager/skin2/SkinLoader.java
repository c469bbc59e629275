/*
 * Serves skin images and colors from a downloaded skin directory and falls back to a built-in
 * theme for anything the directory lacks. The directory comes from SkinManager for the skin index
 * fixed at construction. Keys map to PNG file names for images and to JSON keys in
 * skin_config.json for colors. getDrawable goes through getBitmap, and getColor caches the config
 * text in a field after its first read. Every miss is answered by a SkinResources on theme 0,
 * which is created once on first need.
 */
package com.ali.babasecurity.privacyknight.manager.skin2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.ali.babasecurity.log.LogUtil;
import com.ali.babasecurity.privacyknight.app.PrivacyShieldApplication;
import com.ali.babasecurity.privacyknight.manager.skin.SkinManager;
import com.ali.babasecurity.privacyknight.util.BitmapUtils;
import com.ali.babasecurity.util.BitmapLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkinLoader implements SkinProvider {

	private static final String TAG = SkinLoader.class.getSimpleName();

	/**
	 * Picks which skin directory SkinManager resolves; it is set once and never changed.
	 */
	private int skinIndex = 0;
	/**
	 * Keys are the same small integers SkinResources uses for its drawables, so a key with no file
	 * name here (9 or 10) is served by the built-in theme instead of a file.
	 */
	private Map<Integer, String> drawableFileNames = new HashMap<Integer, String>();
	/**
	 * Key 3 has no JSON name, so getColor answers it from the built-in theme.
	 */
	private Map<Integer, String> colorKeyNames = new HashMap<Integer, String>();
	private SkinProvider fallbackResources = null;
	private Context context = null;
	/**
	 * Holds the text of skin_config.json once read; while it is empty, getColor tries to read the
	 * file again on each call.
	 */
	private String skinConfigJson = "";

	public SkinLoader(int currentIndex) {

		// Taken from the application singleton, so the loader needs no caller context and can
		// outlive any activity.
		this.context = PrivacyShieldApplication.getInstance();
		this.skinIndex = currentIndex;

		/* drawable 文件配置 */
		drawableFileNames.put(4, "background_image.png"); // 背景
		drawableFileNames.put(5, "password_default_image.png"); // 按钮背景
		drawableFileNames.put(6, "password_selected_image.png"); // 按钮选中背景
		drawableFileNames.put(7, "password_delete_default_image.png"); // 删除按钮默认图片
		drawableFileNames.put(8, "password_delete_selected_image.png"); // 删除按钮选中图片

		drawableFileNames.put(1, "pattern_default_image.png"); // 九宫格背景
		drawableFileNames.put(2, "pattern_selected_image.png"); // 九宫格背景
		drawableFileNames.put(3, "pattern_error_image.png"); // 九宫格背景

		/* color 文件配置 */
		colorKeyNames.put(1, "pattern_line_default_color");
		colorKeyNames.put(2, "pattern_line_error_color");

		colorKeyNames.put(4, "title_default_color");
		colorKeyNames.put(5, "title_error_color");
		colorKeyNames.put(6, "password_number_default_color");
		colorKeyNames.put(7, "password_number_selected_color");
		colorKeyNames.put(8, "password_indicator_stroke_color");
		colorKeyNames.put(9, "password_indicator_fill_color");
		colorKeyNames.put(10, "password_indicator_error_color");

	}

	/**
	 * Built lazily and reused, so every fallback shares one SkinResources fixed to the first
	 * built-in theme.
	 */
	private SkinProvider getFallbackResources() {
		if (this.fallbackResources != null) {
			return this.fallbackResources;
		}
		this.fallbackResources = new SkinResources(context, 0);
		return this.fallbackResources;
	}

	@Override
	public final Bitmap getBitmap(int id) {

		// Example: id 4 loads "<skin dir>/background_image.png", while id 9 has no name and comes
		// from the built-in drawable, converted to a bitmap.
		String fileName = drawableFileNames.get(id);
		Bitmap bitmap;
		if (TextUtils.isEmpty(fileName)) {
			bitmap = BitmapUtils.drawableToBitmap(getFallbackResources().getDrawable(id));
		} else {
			File drawableFile = new File(SkinManager.getInstance().getSkinPath(skinIndex) + File.separatorChar + fileName);
			bitmap = BitmapLoader.loadBitmap(context, null, drawableFile);
		}

		return bitmap;
	}

	@Override
	public Drawable getDrawable(int id) {
		Bitmap bitmap = this.getBitmap(id);
		// A null bitmap, such as for a missing or unreadable skin file, drops to the built-in
		// drawable for the same key.
		if (bitmap == null) {
			return getFallbackResources().getDrawable(id);
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	@Override
	public int getColor(int id) {
		String key = colorKeyNames.get(id);
		if (TextUtils.isEmpty(key)) {
			return getFallbackResources().getColor(id);
		}
		// Uses the cached config text first; a JSONException here falls through to the file branch
		// below.
		if (!TextUtils.isEmpty(this.skinConfigJson)) {
			try {
				JSONObject object = new JSONObject(this.skinConfigJson);
				// A key absent from the JSON, or not an integer, yields the fallback color.
				int color = object.optInt(key, getFallbackResources().getColor(id));
				return color;
			} catch (JSONException e) {
				LogUtil.error(TAG, e.getMessage());
			}
		}
		File file = new File(SkinManager.getInstance().getSkinPath(skinIndex) + File.separatorChar + "skin_config.json");
		if (file.exists()) {
			try {
				// The file is read only while nothing is cached; lines are joined with no
				// separator, and the result stays in the field for later calls.
				if (TextUtils.isEmpty(this.skinConfigJson)) {
					FileInputStream inStream = new FileInputStream(file);
					InputStreamReader reader = new InputStreamReader(inStream);
					BufferedReader br = new BufferedReader(reader);
					try {
						String line;
						while((line = br.readLine()) != null) {
							this.skinConfigJson += line;
						}
					} finally {
						// Closing the BufferedReader also closes the wrapped reader and stream.
						br.close();
					}
				}
				JSONObject object = new JSONObject(this.skinConfigJson);
				int color = object.optInt(key, getFallbackResources().getColor(id));
				return color;
			} catch (FileNotFoundException e) {
				LogUtil.error(TAG, e.getMessage());
			} catch (IOException ex) {
				LogUtil.error(TAG, ex.getMessage());
			} catch (JSONException exc) {
				LogUtil.error(TAG, exc.getMessage());
			}
		}
		// Reached when there is no config file, or when reading or parsing it failed.
		return getFallbackResources().getColor(id);
	}
}
