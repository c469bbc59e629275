/*
 * Holds five built-in themes and translates small theme keys into this app's resource ids. Each
 * theme is a ThemeEntry with tables for drawables and colors (keys 1–10) and dimensions (keys
 * 1–3). The class extends Resources over the context's own assets, display metrics and
 * configuration. Its overridden getters look the key up in the current theme and pass the resolved
 * id to the normal Resources lookup. A key with no entry reads back as 0 from SparseIntArray, and
 * the argument is then used unchanged as a real resource id. So callers may pass either a theme
 * key or an ordinary resource id.
 */
package com.ali.babasecurity.privacyknight.manager.skin2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseIntArray;

import com.ali.babasecurity.privacyknight.R;
import com.ali.babasecurity.util.BitmapLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 内置皮肤资源，按皮肤序号把资源键映射到实际资源
 */
public final class SkinResources extends Resources implements SkinProvider {
	/**
	 * Index into themes; it is clamped at 0 below but must not exceed 4, since only five themes
	 * are added.
	 */
	private int currentIndex = 0;
	private Context context = null;
	/**
	 * One theme's key-to-resource tables; the setters fill fixed keys, so each key means the same
	 * UI element across all themes.
	 */
	static final class ThemeEntry {
		/**
		 * A value of 0 means no entry, which resolveDrawableId treats as "use the argument
		 * itself".
		 */
		public SparseIntArray drawables = new SparseIntArray();
		public SparseIntArray colors = new SparseIntArray();
		/**
		 * Read only by getDimension and getDimensionPixelSize; every theme sets the same three
		 * default dimensions.
		 */
		public SparseIntArray dimens = new SparseIntArray();

		public final void setFirstDrawable(int id) {
			drawables.put(1, id); // pattern default
		}

		public final void setSecondDrawable(int id) {
			drawables.put(2, id); // pattern selected
		}

		public final void setThirdDrawable(int id) {
			drawables.put(3, id); // pattern error
		}

		public final void setFourthDrawable(int id) {
			drawables.put(4, id); // background
		}

		public final void setFifthDrawable(int id) {
			drawables.put(5, id); // password default
		}

		public final void setSixthDrawable(int id) {
			drawables.put(6, id); // password selected
		}

		/**
		 * The "Default" setters store the same fixed resource in every theme, while the others
		 * take a per-theme id.
		 */
		public final void setSeventhDrawableDefault() {
			drawables.put(7, R.drawable.lr); // password delete default
		}

		public final void setEighthDrawable(int id) {
			drawables.put(8, id); // password delete selected
		}

		public final void setNinthDrawableDefault() {
			drawables.put(9, R.drawable.e2);
		}

		public final void setTenthDrawableDefault() {
			drawables.put(10, R.drawable.e0);
		}

		public final void setFirstColor(int color) {
			colors.put(1, color); // pattern_line_default_color
		}

		public final void setSecondColor(int color) {
			colors.put(2, color); // pattern_line_error_color
		}

		public final void setThirdColorDefault() {
			colors.put(3, R.color.ac);
		}

		public final void setFourthColorDefault() {
			colors.put(4, R.color.gm); // title_default_color
		}

		public final void setFifthColor(int color) {
			colors.put(5, color); // title_error_color
		}

		public final void setSixthColorDefault() {
			colors.put(6, R.color.gm); // password_number_default_color
		}

		public final void setSeventhColorDefault() {
			colors.put(7, R.color.gm); // password_number_selected_color
		}

		public final void setEighthColor(int color) {
			colors.put(8, color); // password_indicator_stroke_color
		}

		public final void setNinthColorDefault() {
			colors.put(9, R.color.gm); // password_indicator_fill_color
		}

		public final void setTenthColor(int color) {
			colors.put(10, color); // password_indicator_error_color
		}

		public final void setFirstDimenDefault() {
			dimens.put(1, R.dimen.g6);
		}

		public final void setSecondDimenDefault() {
			dimens.put(2, R.dimen.jj);
		}

		public final void setThirdDimenDefault() {
			dimens.put(3, R.dimen.z);
		}
	}

	/** 皮肤列表 */
	List<ThemeEntry> themes = new ArrayList<ThemeEntry>(5);

    public SkinResources(Context context, int index) {
        // Sharing the context's assets and configuration lets the super calls below load this
        // app's real resources after the key is translated.
        super(context.getResources().getAssets(), context.getResources().getDisplayMetrics(), context.getResources().getConfiguration());
		this.context = context;

		// Every theme sets the same ten drawable keys, ten color keys and three dimension keys, so
		// a lookup of 1–10 never falls through to the raw key.
		ThemeEntry theme1 = new ThemeEntry();
		/* background */
		theme1.setFourthDrawable(R.drawable.f8);
		theme1.setThirdColorDefault();

		theme1.setFirstDrawable(R.drawable.e4);
		theme1.setThirdDrawable(R.drawable.dl);
		theme1.setSecondDrawable(R.drawable.e5);
		theme1.setFirstColor(R.color.gg);
		theme1.setSecondColor(R.color.gl);
		theme1.setFourthColorDefault();
		theme1.setFifthColor(R.color.gl);
		theme1.setSixthColorDefault();
		theme1.setSeventhColorDefault();
		theme1.setTenthColor(R.color.gl);
		theme1.setSeventhDrawableDefault();
		theme1.setFifthDrawable(R.drawable.dx);
		theme1.setEighthDrawable(R.drawable.dy);
		theme1.setSixthDrawable(R.drawable.e3);
		theme1.setNinthDrawableDefault();
		theme1.setTenthDrawableDefault();
		theme1.setFirstDimenDefault();
		theme1.setSecondDimenDefault();
		theme1.setThirdDimenDefault();
		theme1.setEighthColor(R.color.ch);
		theme1.setNinthColorDefault();
		// The list position is the skin index, so add order defines which theme each index selects
		// and must stay 0 to 4.
		themes.add(0, theme1);


		ThemeEntry theme2 = new ThemeEntry();
		/* background */
		theme2.setFourthDrawable(R.drawable.dv);
		theme2.setThirdColorDefault();

		theme2.setFirstDrawable(R.drawable.lz);
		theme2.setThirdDrawable(R.drawable.lz);
		theme2.setSecondDrawable(R.drawable.dw);
		theme2.setFirstColor(R.color.gg);
		theme2.setSecondColor(R.color.bg);
		theme2.setFourthColorDefault();
		theme2.setFifthColor(R.color.d0);
		theme2.setSixthColorDefault();
		theme2.setSeventhColorDefault();
		theme2.setTenthColor(R.color.d0);
		theme2.setSeventhDrawableDefault();
		theme2.setFifthDrawable(R.drawable.dt);
		theme2.setEighthDrawable(R.drawable.dy);
		theme2.setSixthDrawable(R.drawable.du);
		theme2.setNinthDrawableDefault();
		theme2.setTenthDrawableDefault();
		theme2.setFirstDimenDefault();
		theme2.setSecondDimenDefault();
		theme2.setThirdDimenDefault();
		theme2.setEighthColor(R.color.ch);
		theme2.setNinthColorDefault();
		themes.add(1, theme2);


		ThemeEntry theme3 = new ThemeEntry();
		/* background */
		theme3.setFourthDrawable(R.drawable.f2);
		theme3.setThirdColorDefault();

		theme3.setFirstDrawable(R.drawable.ea);
		theme3.setThirdDrawable(R.drawable.eb);
		theme3.setSecondDrawable(R.drawable.ee);

		theme3.setFirstColor(R.color.bc);
		theme3.setSecondColor(R.color.bf);
		theme3.setFourthColorDefault();
		theme3.setFifthColor(R.color.cz);
		theme3.setSixthColorDefault();
		theme3.setSeventhColorDefault();
		theme3.setTenthColor(R.color.cz);
		theme3.setSeventhDrawableDefault();
		theme3.setFifthDrawable(R.drawable.ez);
		theme3.setEighthDrawable(R.drawable.ec);
		theme3.setSixthDrawable(R.drawable.ed);
		theme3.setNinthDrawableDefault();
		theme3.setTenthDrawableDefault();
		theme3.setFirstDimenDefault();
		theme3.setSecondDimenDefault();
		theme3.setThirdDimenDefault();
		theme3.setEighthColor(R.color.gm);
		theme3.setNinthColorDefault();
		themes.add(2, theme3);

		ThemeEntry theme4 = new ThemeEntry();
		/* background */
		theme4.setFourthDrawable(R.drawable.f0);
		theme4.setThirdColorDefault();

		theme4.setFirstDrawable(2130837912);
		theme4.setThirdDrawable(R.drawable.dp);
		theme4.setSecondDrawable(R.drawable.ds);

		theme4.setFirstColor(R.color.ba);
		theme4.setSecondColor(R.color.bf);
		theme4.setFourthColorDefault();
		theme4.setFifthColor(R.color.cz);
		theme4.setSixthColorDefault();
		theme4.setSeventhColorDefault();
		theme4.setTenthColor(R.color.cz);
		theme4.setSeventhDrawableDefault();
		theme4.setFifthDrawable(R.drawable.ez);
		theme4.setEighthDrawable(R.drawable.dq);
		theme4.setSixthDrawable(R.drawable.dr);
		theme4.setNinthDrawableDefault();
		theme4.setTenthDrawableDefault();
		theme4.setFirstDimenDefault();
		theme4.setSecondDimenDefault();
		theme4.setThirdDimenDefault();
		theme4.setEighthColor(R.color.gm);
		theme4.setNinthColorDefault();
		themes.add(3, theme4);

		ThemeEntry theme5 = new ThemeEntry();
		/* background */
		theme5.setFourthDrawable(R.drawable.f1);
		theme5.setThirdColorDefault();

		theme5.setFirstDrawable(R.drawable.e6);
		theme5.setThirdDrawable(R.drawable.e7);
		theme5.setSecondDrawable(R.drawable.e_);

		theme5.setFirstColor(R.color.bb);
		theme5.setSecondColor(R.color.be);
		theme5.setFourthColorDefault();
		theme5.setFifthColor(R.color.cy);
		theme5.setSixthColorDefault();
		theme5.setSeventhColorDefault();
		theme5.setTenthColor(R.color.cz);
		theme5.setSeventhDrawableDefault();
		theme5.setFifthDrawable(R.drawable.ez);
		theme5.setEighthDrawable(R.drawable.e8);
		theme5.setSixthDrawable(R.drawable.e9);
		theme5.setNinthDrawableDefault();
		theme5.setTenthDrawableDefault();
		theme5.setFirstDimenDefault();
		theme5.setSecondDimenDefault();
		theme5.setThirdDimenDefault();
		theme5.setEighthColor(R.color.gm);
		theme5.setNinthColorDefault();
		themes.add(4, theme5);
		
	    // A negative index becomes theme 0; an index above 4 makes every later lookup throw
	    // IndexOutOfBoundsException from themes.get.
	    this.currentIndex = index < 0?0:index;
	}

	@Override
	public final Bitmap getBitmap(int id) {
		int resolvedId = this.resolveDrawableId(id);
		// Loads through BitmapLoader rather than super, using the resolved resource id.
		return BitmapLoader.loadBitmap(context, null, resolvedId);
	}

	@Override
	public final Drawable getDrawable(int id) {
		// Example: with index 0, key 4 resolves to R.drawable.f8; an ordinary drawable id with no
		// table entry is loaded as itself.
		return super.getDrawable(resolveDrawableId(id));
	}

	@Override
	public final int getColor(int id) {
		// Returns the resolved color value, not the color resource id; for example, key 3 yields
		// the value of R.color.ac in every theme.
		return super.getColor(resolveColorId(id));
	}

	@Override
	public final int getDimensionPixelSize(int id) {
		// Example: key 2 resolves to R.dimen.jj, while any id with no entry passes through
		// unchanged.
		int resolvedId = themes.get(currentIndex).dimens.get(id);
		return super.getDimensionPixelSize(resolvedId !=0 ? resolvedId : id);
	}

	@Override
	public final float getDimension(int id) {
		int resolvedId = themes.get(currentIndex).dimens.get(id);
		return super.getDimension(resolvedId !=0 ? resolvedId : id);
	}

	private int resolveColorId(int color) {
		// SparseIntArray.get returns 0 for a missing key, and 0 is never a valid resource id, so 0
		// safely marks "not themed".
		int value = themes.get(currentIndex).colors.get(color);
		return value !=0 ? value : color;
	}

	private int resolveDrawableId(int drawable) {
		// Same pass-through rule as resolveColorId, applied to the drawables table.
		int value = themes.get(currentIndex).drawables.get(drawable);
		return value !=0 ? value : drawable;
	}
}
