package nz.co.meldavia.android.util;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * ActionBar-specific helpers.
 * <p>These helpers allow for backward-compatibility. However, compatibility is somewhat 
 * limited as the lack of types leads to a blurry interface. 
 */
public class JSAActionBarUtil {
	
	/**
	 * Check whether the activity has an ActionBar.
	 * <p>The ActionBar is looked up with reflection; any failure is treated as no ActionBar.
	 * @param activity The activity.
	 * @return {@code true} when the activity has an ActionBar.
	 * @see Activity#getActionBar()
	 */
	public static boolean hasActionBar(final Activity activity) {
		
		// Any lookup or invoke failure leaves this false, and so does a null action bar.
		boolean hasActionBar = false;
		try {
			
			// getMethod finds public methods, including inherited ones. An activity class without
			// getActionBar throws NoSuchMethodException, which is caught.
			hasActionBar = activity.getClass().getMethod("getActionBar")
					.invoke(activity, new Object[] { }) != null;
		} catch(Exception e) {
			//no action bar available
		}
		
		return hasActionBar;
	}
	
	/**
	 * Get the activity's  action bar if it's available.
	 * <p>This is a backwards compatible method for {@code ActionBar}, and thus partially 
	 * for {@code Tab}.
	 * <p>Returns an {@code ActionBar}.
	 * @param activity The activity.
	 * @return The action bar, or else {@code null}.
	 */
	public static Object getActionBar(final Activity activity) {
		
		Object actionBar = null;
		try {
			
			// Unlike hasActionBar, a failure is logged; null is returned either way.
			final Method method = activity.getClass().getMethod("getActionBar");
			actionBar = method.invoke(activity, new Object[] { });
		} catch(Exception e) {
			JSALogUtil.e("action bar could not be retrieved", e, JSAActionBarUtil.class);
		}
		
		return actionBar;
	}
	
	/**
	 * Get the activity's support action bar if it's available.
	 * <p>This is a backwards compatible method for {@code ActionBar}, and thus partially 
	 * for {@code Tab}.
	 * <p>Returns a support {@code ActionBar}.
	 * @param activity The activity.
	 * @return The support action bar, or else {@code null}.
	 */
	public static Object getSupportActionBar(final Activity activity) {
		
		Object actionBar = null;
		try {
			
			// Only activities that declare a public getSupportActionBar succeed; others log and
			// return null.
			final Method method = activity.getClass().getMethod("getSupportActionBar");
			actionBar = method.invoke(activity, new Object[] { });
		} catch(Exception e) {
			JSALogUtil.e("support action bar could not be retrieved", e, JSAActionBarUtil.class);
		}
		
		return actionBar;
	}
	
	/**
	 * Set the navigation mode of the action bar.
	 * <p>This is a backwards compatible method for {@code ActionBar}.
	 * @param actionBar The action bar.
	 * @param navigationMode The navigation mode.
	 */
	public static void setNavigationMode(final Object actionBar, final int navigationMode) {
		
		try {
			
			// Looked up with the primitive int.class, so the boxed Integer argument is unboxed by
			// invoke.
			final Method method = actionBar.getClass().getMethod("setNavigationMode", 
					new Class[] { int.class });
			method.invoke(actionBar, new Object[] { navigationMode });
		} catch(Exception e) {
			JSALogUtil.e("navigation mode could not be set", e, JSAActionBarUtil.class);
		}
	}
	
	/**
	 * Create a new ActionBar tab.
	 * <p>This is a backwards compatible method for {@code ActionBar}. This means that 
	 * the return type is blurry, but too bad; we need this for old-fashioned Activities.
	 * @param activity The activity.
	 * @param tabTag The tab tag.
	 * @param tabText The tab title.
	 * @return The tab, or else {@code null}.
	 */
	public static Object newTab(final FragmentActivity activity, 
			final String tabTag, final String tabText) {
		
		Object tab = null;
		try {
			
			final Object actionBar = getActionBar(activity);
			// Uses the framework action bar only. A null bar throws NullPointerException here,
			// which the catch turns into a null tab.
			tab = actionBar.getClass().getMethod("newTab").invoke(actionBar, new Object[] { });
			
			// The parameter types must match the declared signatures exactly: setTag(Object) here,
			// setText(CharSequence) below.
			tab.getClass().getMethod("setTag", new Class[] { Object.class }).invoke(tab, 
					new Object[] { tabTag });
			
			tab.getClass().getMethod("setText", new Class[] { CharSequence.class }).invoke(tab, 
					new Object[] { tabText });
		} catch(Exception e) {
			JSALogUtil.e("new tab could not be created", e, JSAActionBarUtil.class);
			// Reset so that a tab whose setTag or setText failed is never returned half
			// configured.
			tab = null;
		}
		
		return tab;
	}
	
	/**
	 * Add an ActionBar tab.
	 * <p>This is a backwards compatible method for {@code ActionBar}.
	 * @param actionBar The action bar.
	 * @param tab The tab.
	 */
	public static void addTab(final Object actionBar, final Object tab) {
		
		try {
			
			// The parameter type is the framework ActionBar.Tab, so only framework action bars and
			// tabs are matched here. Anything else fails the lookup and is only logged.
			final Class<?> tabClass = Class.forName("android.app.ActionBar$Tab");
			final Method method = actionBar.getClass().getMethod("addTab", 
					new Class[] { tabClass });
			method.invoke(actionBar, new Object[] { tab });
		} catch(Exception e) {
			JSALogUtil.e("tab could not be added", e, JSAActionBarUtil.class);
		}
	}
	
	/**
	 * Get a tab's tag.
	 * <p>This is a backwards compatible method for {@code ActionBar}. This means that 
	 * the return type is blurry, but too bad; we need this for old-fashioned Activities.
	 * @param tab The tab.
	 * @return The tag, or else {@code null}.
	 */
	public static Object getTabTag(final Object tab) {
		
		Object tag = null;
		try {
			
			final Method method = tab.getClass().getMethod("getTag");
			tag = method.invoke(tab, new Object[] { });
		} catch(Exception e) {
			JSALogUtil.e("tab tag could not be retrieved", e, JSAActionBarUtil.class);
		}
		
		return tag;
	}
	
	/**
	 * Set a tab listener that listens to when a tab is selected/unselected/reselected.
	 * <p>This is a backwards compatible method for {@code ActionBar}.
	 * <p>Tab listener classes are loaded with reflection and constructors using 
	 * {@link #constructProxiedActionBarTabListener}.
	 * @param tab The tab.
	 * @param tabListener The tab listener.
	 */
	public static void setTabListener(final Object tab, final Object tabListener) {
		
		try {
			
			// The listener must implement the framework ActionBar.TabListener; otherwise invoke
			// throws, and the error is caught and logged.
			final Class<?> tabListenerClass = Class.forName("android.app.ActionBar$TabListener");
			final Method method = tab.getClass().getMethod("setTabListener", 
					new Class[] { tabListenerClass });
			method.invoke(tab, new Object[] { tabListener });
		} catch(Exception e) {
			JSALogUtil.e("tab listener could not be set", e, JSAActionBarUtil.class);
		}
	}
	
	/**
	 * Selects the drop down item at the specified position in the action bar.
	 * <p>This method only has an effect when the navigation mode of the {@code ActionBar} is 
	 * set to {@code ActionBar#NAVIGATION_MODE_LIST}.
	 * <p>This is a backwards compatible method for {@code ActionBar}.
	 * @param actionBar The action bar.
	 * @param index Position of item to select in the dropdown.
	 */
	public static void setSelectedNavigationItem(final Object actionBar, final int index) {
		
		try {
			
			final Method method = actionBar.getClass().getMethod("setSelectedNavigationItem", 
					new Class[] { int.class });
			method.invoke(actionBar, new Object[] { index });
		} catch(Exception e) {
			JSALogUtil.e("navigation item could not be selected", e, JSAActionBarUtil.class);
		}
	}
	
	/**
	 * Constructor for proxied ActionBar TabListeners.
	 * <p>This method abstracts this process to a central location in order to keep our generic 
	 * library classes generic.
	 * @param proxiedClass The proxied class.
	 * @param proxyTabListener The proxy tab listener.
	 * @param owner The activity that owns the tab.
	 * @return A suitable proxied tab listener, or else {@code null}.
	 */
	public static Object constructProxiedActionBarTabListener(final Class<?> proxiedClass, 
			final JSATabManagerUtil.ActionBarTabListener proxyTabListener, final FragmentActivity owner) {
		
		Object tabListener = null;
		try {
			
			// proxiedClass needs a public constructor taking exactly (ActionBarTabListener,
			// FragmentActivity), in that order.
			final Constructor<?> constructor = proxiedClass.getConstructor(
					new Class[] { JSATabManagerUtil.ActionBarTabListener.class, FragmentActivity.class });
			tabListener = constructor.newInstance(new Object[] { proxyTabListener, owner });
		}catch(Exception e) {
			JSALogUtil.e("proxied action bar tab listener could not be constructed", 
					e, JSAActionBarUtil.class);
		}
		
		return tabListener;
	}
	
	/**
	 * Get the ActionBar height.
	 * <p>This is a backwards compatible method for {@code ActionBar}.
	 * <p>This method first checks the current theme for the {@code actionBarSize} attribute, 
	 * and resolves the resource attribute to an actual dimension. If the theme does not have 
	 * this attribute, then it checks the existing action bar (if available) for the height. If 
	 * an actionbar cannot be found associated with this activity either, then it tries getting 
	 * the support ActionBar; failing that, zero is returned.
	 * @param activity The Activity whose theme will be resolved.
	 * @return The ActionBar height.
	 */
	public static int getActionBarHeight(final Activity activity) {
		
		final int actionBarSize = android.R.attr.actionBarSize;
		// A resourceId of 0 means the theme supplied no resource for actionBarSize, since 0 is
		// never a valid resource id.
		final int resourceId = JSAResourceUtil.resolveThemeAttribute(activity, actionBarSize).
				resourceId;
		
		int height;
		if(resourceId != 0) { //theme has actionBarSize attribute defined: use it
			
			// getDimension returns float pixels; the cast truncates, so 56.7 becomes 56.
			height = (int)activity.getResources().getDimension(resourceId);
		} else { //use existing actionbar
			
			Object actionBar = JSAActionBarUtil.getActionBar(activity);
			// The framework action bar is tried before the support one.
			if(actionBar == null) { //(try to) get the support actionbar otherwise
				
				actionBar = JSAActionBarUtil.getSupportActionBar(activity);
			}
			
			if(actionBar == null) { //unable to get an actionbar
				
				height = 0;
			} else { //actionbar exists: get its height
				
				try {
					
					final Method method = actionBar.getClass().getMethod("getHeight");
					// invoke boxes the int returned by getHeight as an Integer.
					height = ((Integer)method.invoke(actionBar, new Object[] { })).intValue();
				} catch(Exception e) {
					JSALogUtil.e("action bar height cannot be retrieved", 
							e, JSAActionBarUtil.class);
					
					// A failed read gives 0, the same as having no action bar.
					height = 0;
				}
			}
		}
		
		return height;
	}
}
