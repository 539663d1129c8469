/*
 * Converts dp and sp to pixels and pixels to dp, and reads the screen size; each method reads
 * display metrics from App.instance, which must be set before any call.
 */
package com.melnetec.dajiahao.jt_dajiahao_flutter;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * px , dp, sp, 等尺寸工具类
 */
public class PixUtils {

	/**
	 * 将dp值转换为px值
	 */
	public static int dp2px(int dp) {
		final float scale = App.instance.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel for non-negative results: 10dp
		// at density 2.75 is 27.5, plus 0.5 gives 28.
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 将dp值转换为px值
	 */
	public static int dp2px(float dp) {
		final float scale = App.instance.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * 将sp值转换为px值
	 */
	public static int sp2px(int sp) {
		// scaledDensity includes the user's font scale, so the same sp value grows with the system
		// font size.
		final float scale = App.instance.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}

	/*
	 * 将px值转换为dip或dp值
	 */
	public static int px2dp(Float pxValue) {
		float scale = App.instance.getResources().getDisplayMetrics().density;
		// Rounds the same way: 100px at density 3 is 33.33, plus 0.5, truncated to 33.
		return (int) (pxValue / scale + 0.5);
	}

	/**
	 * 获得屏幕宽度
	 */
	public static int getScreenWidth() {
		WindowManager wm = (WindowManager) App.instance.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);

		return outMetrics.widthPixels;
	}

	/**
	 * 获得屏幕高度
	 */
	public static int getScreenHeight() {
		WindowManager wm = (WindowManager) App.instance.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics outMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(outMetrics);

		return outMetrics.heightPixels;
	}
}
