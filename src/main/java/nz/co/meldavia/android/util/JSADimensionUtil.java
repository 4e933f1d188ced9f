package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * DisplayMetrics helpers and dimension converters.
 * <p>Converts between pixels and density independent pixels 
 * ({@link TypedValue#COMPLEX_UNIT_DIP dip}), and reads the default display dimensions.
 * @see DisplayMetrics
 * @see JSADeviceUtil
 */
public class JSADimensionUtil {
	
	/**
	 * Get the height of a list row in pixels.
	 * <p>The height is resolved from the theme's {@code listPreferredItemHeight} attribute.
	 * @param context The context.
	 * @return The preferred item height in pixels.
	 * @see #getListPreferredItemHeightDips
	 */
	public static int getListPreferredItemHeight(final Context context) {
		
		final Resources.Theme theme = context.getTheme();
		
		final TypedValue typedValue = new TypedValue();
		// resolveRefs true follows attribute references down to the final dimension value.
		theme.resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
		TypedValue.coerceToString(typedValue.type, typedValue.data);
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// getDimension converts the unit to pixels using the metrics; for example 64dip at density
		// 1.5 gives 96.0, rounded to 96.
		return Math.round(typedValue.getDimension(metrics));
	}
	
	/**
	 * Get the height of a list row as dips.
	 * <p>This method is equivalent to calling {@link #getDipsForPixels} on the result of 
	 * {@link #getListPreferredItemHeight}.
	 * @param context The context.
	 * @return The preferred item height in dips.
	 * @see #getPixelsForDips
	 */
	public static float getListPreferredItemHeightDips(final Context context) {
		
		final int height = getListPreferredItemHeight(context);
		// The pixel value was rounded first, so the result can differ slightly from the theme's
		// original dip value.
		return getDipsForPixels(height, context);
	}
	
	/**
	 * Convert dips to pixels based on the device pixel density.
	 * @param dips The dips to convert to pixels.
	 * @param context The application context.
	 * @return The dips converted to pixels.
	 */
	public static int getPixelsForDips(final float dips, final Context context) {
		
		final float scale = context.getResources().getDisplayMetrics().density; //pixels
		// Adding 0.5 before the truncating cast rounds to the nearest pixel for non-negative
		// input: 3 dips at density 1.5 is 4.5, which becomes 5.
		return (int)(dips * scale + 0.5f); //pixels
	}
	
	/**
	 * Convert pixels to dips based on the device pixel density.
	 * @param pixels The pixels to convert to dips.
	 * @param context The application context.
	 * @return The pixels converted to dips.
	 */
	public static float getDipsForPixels(final int pixels, final Context context) {
		
		final float scale = context.getResources().getDisplayMetrics().density;
		// Float division with no rounding: 100 pixels at density 1.5 gives about 66.67 dips.
		return pixels / scale; //dips
	}
	
	/**
	 * Get the default display width.
	 * @param context The application context.
	 * @return The default display width in pixels.
	 * @see Display#getWidth()
	 */
	public static int getDefaultDisplayWidth(final Context context) {
		
		return getDefaultDisplayDimensions(context).getA();
	}
	
	/**
	 * Get the default display height.
	 * @param context The application context.
	 * @return The default display height in pixels.
	 * @see Display#getHeight()
	 */
	public static int getDefaultDisplayHeight(final Context context) {
		
		return getDefaultDisplayDimensions(context).getB();
	}
	
	/**
	 * Get the default display dimensions as an (int-width, int-height) tuple.
	 * @param context The application context.
	 * @return A tuple with display width and height as integers. 
	 */
	public static JSATuple<Integer, Integer> getDefaultDisplayDimensions(final Context context) {
		
		// Width and height come from the default display in pixels, so they swap when the device
		// rotates.
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		@SuppressWarnings("deprecation")
		final int width = windowManager.getDefaultDisplay().getWidth();
		
		@SuppressWarnings("deprecation")
		final int height = windowManager.getDefaultDisplay().getHeight();
		
		// Autoboxed into Integer values for the tuple.
		return new JSATuple<Integer, Integer>(width, height);
	}
	
	/**
	 * Get the default display width in dips.
	 * <p>This can then be used in {@link #getPixelsForDips} to convert to real pixels.
	 * @param context The application context.
	 * @return The default display width in dips.
	 * @see #getDefaultDisplayWidth
	 */
	public static float getDefaultDisplayWidthDips(final Context context) {
		
		return getDefaultDisplayDimensionsDips(context).getA();
	}
	
	/**
	 * Get the default display height in dips.
	 * <p>This can then be used in {@link #getPixelsForDips} to convert to real pixels.
	 * @param context The application context.
	 * @return The default display height in dips.
	 * @see #getDefaultDisplayHeight
	 */
	public static float getDefaultDisplayHeightDips(final Context context) {
		
		return getDefaultDisplayDimensionsDips(context).getB();
	}
	
	/**
	 * Get the default display dimensions as an (float-width, float-height) tuple.
	 * <p>This is equivalent to calling {@link #getDefaultDisplayDimensions} and then passing 
	 * each value to {@link #getDipsForPixels}.
	 * @param context The application context.
	 * @return A tuple with display width and height as dips. 
	 */
	public static JSATuple<Float, Float> getDefaultDisplayDimensionsDips(final Context context) {
		
		final WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		
		// Uses the same density as getDipsForPixels, so this matches converting
		// getDefaultDisplayDimensions value by value.
		@SuppressWarnings("deprecation")
		final float width = getDipsForPixels(windowManager.getDefaultDisplay().getWidth(), context);
		
		@SuppressWarnings("deprecation")
		final float height = getDipsForPixels(windowManager.getDefaultDisplay().getHeight(), context);
		
		return new JSATuple<Float, Float>(width, height);
	}
}
