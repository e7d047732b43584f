package com.renbevel.beershaker.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.util.LruCache;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span that draws its text with a font from assets/fonts/<name>.ttf. Loaded fonts are kept in a
 * static cache, so each font file is read only once however many spans use it.
 */
public class TypefaceSpan extends MetricAffectingSpan {
	//Pamięć podręczna wczytanych czcionek
	private static LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(12);

	private Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName) {
		// Keyed by font name. Up to 12 fonts stay cached; beyond that the least recently used is
		// dropped and read again on its next use.
		mTypeface = sTypefaceCache.get(typefaceName);

		if (mTypeface == null) {
			// createFromAsset throws if the font file is missing from assets/fonts.
			mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(),
					String.format("fonts/%s.ttf", typefaceName));

			sTypefaceCache.put(typefaceName, mTypeface);
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		p.setTypeface(mTypeface);
		// Subpixel positioning keeps the glyph spacing of the custom font even.
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	/**
	 * Sets the same font and flags as updateMeasureState, so the measured width matches what is
	 * drawn.
	 */
	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
