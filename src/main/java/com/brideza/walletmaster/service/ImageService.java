package com.brideza.walletmaster.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.WindowManager;

/**
 * Screen-size helpers and simple bitmap operations (downscaled decoding, box blur).
 */
public class ImageService {

	/**
	 * Converts density-independent pixels to pixels with the display density.
	 */
	public static int dpToPx(float dp, Context ctx) {
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static int getScreenHeight(Context ctx) {
		return ctx.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The smaller of the display's width and height, in pixels.
	 */
	public int getScreenSize(WindowManager windowManager) {
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);
		return Math.min(size.x, size.y);
	}

	/**
	 * Decodes a drawable downscaled by factor (BitmapFactory rounds it down to a power of 2).
	 */
	public Bitmap resizeBitmap(Resources res, int drawableResId, int factor) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = factor;
		return BitmapFactory.decodeResource(res, drawableResId, options);
	}

	/**
	 * Returns a blurred copy of src: a horizontal and a vertical box blur of the given radius.
	 */
	public Bitmap blurBitmap(Bitmap src, Context ctx, float radius) {
		int w = src.getWidth(), h = src.getHeight(), r = Math.max(1, Math.round(radius));
		int[] pixels = new int[w * h], tmp = new int[w * h];
		src.getPixels(pixels, 0, w, 0, 0, w, h);
		boxBlur(pixels, tmp, h, w, 1, w, r);
		boxBlur(tmp, pixels, w, h, w, 1, r);
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Running-sum box blur of lines lines of len pixels each; step separates pixels of a line,
	 * lineStep separates lines. Edge pixels are repeated.
	 */
	private static void boxBlur(int[] in, int[] out, int lines, int len, int step, int lineStep, int r) {
		int div = 2 * r + 1;
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			int[] sum = new int[4];
			for (int i = -r; i <= r; i++) {
				add(sum, in[base + Math.min(Math.max(i, 0), len - 1) * step], 1);
			}
			for (int i = 0; i < len; i++) {
				out[base + i * step] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8 | sum[3] / div;
				add(sum, in[base + Math.min(i + r + 1, len - 1) * step], 1);
				add(sum, in[base + Math.max(i - r, 0) * step], -1);
			}
		}
	}

	private static void add(int[] sum, int color, int sign) {
		sum[0] += sign * (color >>> 24);
		sum[1] += sign * ((color >> 16) & 0xff);
		sum[2] += sign * ((color >> 8) & 0xff);
		sum[3] += sign * (color & 0xff);
	}
}
