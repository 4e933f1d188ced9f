package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

import nz.co.meldavia.android.tuple.JSATuple;

/**
 * Device helpers.
 * <p>Device identification is built from the following identifiers where requested:
 * <ul>
 * <li>User DeviceID: {@link TelephonyManager#getDeviceId()}.
 * <li>{@code Build.SERIAL}, obtained with reflection as it may not be available.
 * <li>Android ID: {@link android.provider.Settings.Secure#ANDROID_ID}.
 * </ul>
 * These are by no means unique identifiers, but are as close as possible to it. When none 
 * are available, a random {@link UUID} is stored in the default shared preferences and 
 * reused. 
 * @see Build
 * @see android.provider.Settings.Secure#ANDROID_ID
 * @see TelephonyManager#getDeviceId()
 */
public final class JSADeviceUtil {
	
	/**
	 * The default shared preference key to use for install identification.
	 * @see #DEFAULT_SHARED_PREFERENCE_KEY_DEVICE
	 */
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_INSTALL = "_uniqueInstallId";
	
	/**
	 * The default shared preference key to use for device identification.
	 * @see #DEFAULT_SHARED_PREFERENCE_KEY_INSTALL
	 */
	private static final String DEFAULT_SHARED_PREFERENCE_KEY_DEVICE = "_uniqueDeviceId";
	
	/**
	 * Default systembar height in landscape orientations.
	 */
	public static final int DEFAULT_SYSTEMBAR_HEIGHT_LANDSCAPE = 48;
	
	/**
	 * Obtain a unique identifier for the app installation.
	 * <p>A random {@link UUID} string is stored locally on the device under the 
	 * shared preference key {@code JSADeviceUtil#DEFAULT_SHARED_PREFERENCE_KEY_INSTALL}.
	 * @param context An instance of the application's context.
	 * @return An install ID.
	 * @see #getDeviceId(Context, boolean, boolean, boolean, String)
	 * @see #DEFAULT_SHARED_PREFERENCE_KEY_INSTALL
	 */
	public static String getInstallId(final Context context) {
		
		// All sources are off, so this always takes the stored-UUID path under its own key,
		// separate from the device key.
		return getInstallId(context, DEFAULT_SHARED_PREFERENCE_KEY_INSTALL);
	}
	
	/**
	 * Obtain a unique identifier for the app installation.
	 * <p>A random {@link UUID} string is stored locally on the device under the 
	 * given shared preference key.
	 * <p>This is equivalent to passing {@code false} to the respective parameters in 
	 * {@link #getDeviceId}, only bypassing device type identification.
	 * @param context An instance of the application's context.
	 * @param sharedPreferenceKey The shared preference key to use.
	 * @return An install ID.
	 * @see #getDeviceId(Context, boolean, boolean, boolean, String)
	 */
	public static String getInstallId(final Context context, final String sharedPreferenceKey) {
		
		// With every flag false the result never depends on hardware identifiers, only on the
		// stored UUID.
		return getDeviceId(context, false, false, false, sharedPreferenceKey);
	}
	
	/**
	 * Obtain a unique identifier for the device.
	 * <p>The identifier is built from the hash codes of the ANDROID_ID, the serial number 
	 * and {@link TelephonyManager#getDeviceId()}.
	 * <p>When none of these are available, a random {@link UUID} string is stored locally 
	 * under the key {@code JSADeviceUtil#DEFAULT_SHARED_PREFERENCE_KEY_DEVICE}.
	 * @param context An instance of the application's context.
	 * @return A device ID.
	 * @see #getDeviceId(Context, boolean, boolean, boolean, String)
	 * @see #DEFAULT_SHARED_PREFERENCE_KEY_DEVICE
	 */
	public static String getDeviceId(final Context context) {
		
		// All three sources are used; the stored UUID is used only when every one of them is null.
		return getDeviceId(context, true, true, true, DEFAULT_SHARED_PREFERENCE_KEY_DEVICE);
	}
	
	/**
	 * Obtain a unique identifier for the device with flexible input options.
	 * <p>None of the identifiers are guaranteed to be available (especially in emulators). 
	 * When none of the requested identifiers are available, a random {@link UUID} string 
	 * is stored locally under the shared preference key.
	 * <p>As the identifiers are hashed, they may cause slight hash collisions.
	 * @param context An instance of the application's context.
	 * @param useAndroidId Whether to use the Android ID.
	 * @param useSerial Whether to use the Device's serial number.
	 * @param useDeviceId Whether to use the User's device ID ({@link TelephonyManager#getDeviceId()})
	 * @param sharedPreferenceKey The shared preference key to use.
	 * @return A device ID.
	 * @throws IllegalArgumentException when the context is {@code null}, or no identifier and 
	 * no key are given.
	 * @throws IllegalStateException when no identifier is available and the key is {@code null}.
	 * @see android.provider.Settings.Secure#ANDROID_ID
	 * @see android.os.Build#SERIAL
	 * @see TelephonyManager#getDeviceId()
	 */
	public static String getDeviceId(final Context context, final boolean useAndroidId, 
			final boolean useSerial, final boolean useDeviceId, 
			final String sharedPreferenceKey) {
		
		if(context == null) {
			throw new IllegalArgumentException();
		}
		
		// Without any source or key nothing could produce an id, so this fails before touching the
		// device.
		if(!useAndroidId && !useSerial && !useDeviceId && sharedPreferenceKey == null) {
			throw new IllegalArgumentException();
		}
		
		String androidId;
		if(useAndroidId) {
			// May be null, for example on emulators; a null source counts as missing below.
			androidId = Settings.Secure.getString(context.getContentResolver(), 
					Settings.Secure.ANDROID_ID);
		} else {
			androidId = null;
		}
		
		String serial;
		if(useSerial) {
			// Null when the SERIAL field does not exist on this platform.
			serial = getDeviceSerial();
		} else {
			serial = null;
		}
		
		String id;
		String telephonyDeviceId;
		if(useDeviceId) {
			// getDeviceId requires the READ_PHONE_STATE permission and may return null on devices
			// without telephony.
			telephonyDeviceId = getTelephonyDeviceId(context);
		} else {
			telephonyDeviceId = null;
		}
		
		//no identification is available, so an ID is stored for later use
		if(androidId == null && serial == null && telephonyDeviceId == null) {
			
			// Reached only when some sources were requested but every one returned null.
			if(sharedPreferenceKey == null) {
				throw new IllegalStateException("null ids with no shared preference key: " + 
						useAndroidId + " " + useSerial + " " + useDeviceId);
			}
			
			final SharedPreferences sharedPreferences = 
					PreferenceManager.getDefaultSharedPreferences(context);
			// The stored value is reused, so later calls return the same id until app data is
			// cleared.
			id = sharedPreferences.getString(sharedPreferenceKey, null);
			
			if(id == null) {
				
				//store a new random uuid string
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				id = UUID.randomUUID().toString();
				editor.putString(sharedPreferenceKey, id);
				// commit writes synchronously, so the next call reads this same id back.
				editor.commit();
			}
		} else {
			
			//android id forms the most significant bits, serial and telephony id the least
			final long androidId64 = androidId != null ? androidId.hashCode() : 0;
			
			long tempId64 = serial != null ? serial.hashCode() : 0;
			// The serial hash fills the upper 32 bits of the least significant half: a hash of 1
			// gives 0x0000000100000000.
			long id64 = tempId64 << 32;
			
			// The hash is taken unsigned, so a negative one leaves the serial bits in place.
			tempId64 = telephonyDeviceId != null ? telephonyDeviceId.hashCode() & 0xffffffffL : 0;
			// With a telephony hash of 2, the example value becomes 0x0000000100000002.
			id64 |= tempId64;
			
			// Nothing is stored on this path; the same identifiers rebuild the same 36-character
			// UUID string on every call.
			id = new UUID(androidId64, id64).toString();
		}
		
		return id;
	}
	
	/**
	 * Get the device serial number.
	 * <p>This method retrieves the device serial number with reflection, as the field 
	 * may not exist on older platforms.
	 * @return The device serial number, or else {@code null}.
	 */
	private static String getDeviceSerial() {
		
		// Stays null when the field is missing or unreadable.
		String serial = null;
		try {
			
			//Build.SERIAL (2.3+)
			serial = (String)Build.class.getField("SERIAL").get(null);
		} catch(Exception ignored) {
			//field unavailable, so ignore
		}
		
		return serial;
	}
	
	/**
	 * Get the Telephony Device ID for the device.
	 * <p>This method retrieves the telephony device identifier with 
	 * the use of the TelephonyManager. See {@link TelephonyManager#getDeviceId()} 
	 * for more information.
	 * @param context The application context (or Activity).
	 * @return The device phone ID.
	 */
	private static String getTelephonyDeviceId(final Context context) {
		
		final TelephonyManager tm = //retrieve the application context service (or use an Activity)
				(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// Requires READ_PHONE_STATE; without it the platform throws SecurityException, and the
		// identifier counts as unavailable.
		try {
			return tm.getDeviceId();
		} catch(SecurityException e) {
			return null;
		}
	}
	
	/**
	 * Whether the device is large-sized.
	 * @param context The application context.
	 * @return Whether the screen layout size is at least large.
	 * @see Configuration#SCREENLAYOUT_SIZE_XLARGE
	 * @see Configuration#SCREENLAYOUT_SIZE_LARGE
	 * @see JSADimensionUtil
	 */
	public static boolean isLarge(final Context context) {
		
		// Screen sizes are ordered small < normal < large < xlarge, so ">= LARGE" also matches
		// xlarge devices.
		return (context.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) >= 
				Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Whether the device is extra-large.
	 * @param context The application context.
	 * @return Whether the screen layout size is at least extra-large.
	 * @see Configuration#SCREENLAYOUT_SIZE_XLARGE
	 * @see Configuration#SCREENLAYOUT_SIZE_LARGE
	 * @see JSADimensionUtil
	 */
	public static boolean isXlarge(final Context context) {
		
		// Only xlarge passes; large devices return false.
		return (context.getResources().getConfiguration().screenLayout & 
				Configuration.SCREENLAYOUT_SIZE_MASK) >= 
				Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * Whether the device is a (Version.SDK) Honeycomb device or later.
	 * <p>This can be used to switch between activities and fragments, such as in master detail. 
	 * @return Whether the device is a Honeycomb device.
	 * @see Build.VERSION_CODES#HONEYCOMB
	 * @see Build.VERSION#SDK_INT
	 */
	public static boolean isHoneycomb() {
		
		// Compares the running platform level, so later versions also return true.
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB;
	}
	
	/**
	 * Whether the device is an (Version.SDK) IceCreamSandwich device or later.
	 * <p>This can be used to switch between activities and fragments, such as in master detail.
	 * @return Whether the device is an IceCreamSandwich device.
	 * @see Build.VERSION_CODES#ICE_CREAM_SANDWICH
	 * @see Build.VERSION#SDK_INT
	 */
	public static boolean isIceCreamSandwich() {
		
		return android.os.Build.VERSION.SDK_INT >= 
				android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}
	
	/**
	 * Whether the current device is landscape.
	 * @param context The application context.
	 * @return Whether the device is landscape.
	 * @see Configuration#ORIENTATION_LANDSCAPE
	 */
	public static boolean isOrientationLandscape(final Context context) {
		
		return getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Whether the current device is portrait.
	 * @param context The application context.
	 * @return Whether the device is portrait.
	 * @see Configuration#ORIENTATION_PORTRAIT
	 */
	public static boolean isOrientationPortrait(final Context context) {
		
		return getOrientation(context) == Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Whether the current device is square.
	 * @param context The application context.
	 * @return Whether the device is square.
	 * @see Configuration#ORIENTATION_SQUARE
	 */
	public static boolean isOrientationSquare(final Context context) {
		
		return getOrientation(context) == Configuration.ORIENTATION_SQUARE;
	}
	
	/**
	 * Get the current device orientation from the default display dimensions.
	 * @param context The application context.
	 * @return The orientation (one of the public constants of data type int).
	 * @see Configuration#ORIENTATION_LANDSCAPE
	 * @see Configuration#ORIENTATION_PORTRAIT
	 * @see Configuration#ORIENTATION_SQUARE
	 */
	public static int getOrientation(final Context context) {
		
		final JSATuple<Integer, Integer> dimensions = 
				JSADimensionUtil.getDefaultDisplayDimensions(context);
		final int width = dimensions.getA();
		final int height = dimensions.getB();
		
		final int orientation;
		// Derived from raw display pixels, not from Configuration.orientation. Only exactly equal
		// sides count as square, so 800x800 is square and 800x801 is portrait.
		if(width == height) {
			orientation = Configuration.ORIENTATION_SQUARE;
		} else {
			if(width > height) {
				orientation = Configuration.ORIENTATION_LANDSCAPE;
			} else {
				orientation = Configuration.ORIENTATION_PORTRAIT;
			}
		}
		
		return orientation;
	}
}
