/*
 * Supplies the model base with a composite listener that delivers each property-change event to
 * every registered listener and, by reflection, to that listener's methods annotated with
 * EventMethod for the event's property name. On registration, a ModelEventMethodContainer scans
 * the listener's class once and maps property names to the annotated methods that take a single
 * JSAPropertyChangeEvent. For each event, the container calls the plain onEvent unless the
 * listener annotates onEvent itself, then invokes the mapped methods, logging reflection failures
 * instead of propagating them. Listener classes marked IgnoreEventMethods are not scanned and
 * receive only onEvent.
 */
package nz.co.meldavia.android.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.event.JSACompositeEventListener;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 *
 * A simple model pattern implementation.
 *
 */
public abstract class JSAModel extends JSAModelBase {

	@Override
	protected final JSACompositeEventListener<JSAPropertyChangeEvent> constructEventListener() {
		return new ModelEventListener();
	}

	@Override
	protected final ModelEventListener getEventListener() {
		return (ModelEventListener) super.getEventListener();
	}

	private static class ModelEventListener extends JSACompositeEventListener<JSAPropertyChangeEvent> {

		/**
		 * Holds one container per registered listener, kept in step with the parent's
		 * registrations by the two overrides below, which change this map only when the parent
		 * call succeeds.
		 */
		private final Map<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer> mContainerMap;

		private ModelEventListener() {
			mContainerMap = new HashMap<JSAOnEventListener<JSAPropertyChangeEvent>, ModelEventMethodContainer>();
		}

		@Override
		public synchronized boolean registerListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
			boolean registered = super.registerListener(listener);
			if (!registered) return false;

			// Scanning happens once per registration, before any event is delivered; a duplicate
			// registration that the parent refuses does not rescan.
			mContainerMap.put(listener, new ModelEventMethodContainer(listener));
			return true;
		}

		@Override
		public synchronized boolean unregisterListener(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
			boolean registered = super.unregisterListener(listener);
			if (!registered) return false;

			mContainerMap.remove(listener);
			return true;
		}

		@Override
		public void onEvent(JSAPropertyChangeEvent event) {
			List<ModelEventMethodContainer> containers;
			synchronized (this) {
				// populate a new list so as to not hold the lock while iterating
				containers = new ArrayList<ModelEventMethodContainer>(mContainerMap.values());
			}

			// notify via containers
			for (ModelEventMethodContainer container : containers) {
				// Runs outside the lock, so a listener registered or removed during delivery
				// affects only later events. An exception thrown by a plain onEvent is not caught
				// and stops delivery to the remaining containers.
				container.onEvent(event);
			}
		}

	}

	private static class ModelEventMethodContainer {

		/**
		 * Used to tell onEvent itself from longer names that share the prefix, such as
		 * onEventVolume.
		 */
		private static final int ON_EVENT_METHOD_NAME_LENGTH = "onEvent".length();
		private static final String ON_EVENT_PREFIX = "onEvent";

		private final JSAOnEventListener<JSAPropertyChangeEvent> mListener;
		private final Map<String, List<Method>> mEventMethodMap;
		private final boolean mIsOnEventAnnotated;

		private ModelEventMethodContainer(JSAOnEventListener<JSAPropertyChangeEvent> listener) {
			if (listener == null) throw new IllegalArgumentException();

			mEventMethodMap = new HashMap<String, List<Method>>();
			mListener = listener;

			// getDeclaredMethods covers only the listener's own class, so annotated methods
			// inherited from a superclass are not found.
			boolean ignore = listener.getClass().getAnnotation(IgnoreEventMethods.class) != null;
			Method[] methods = ignore ?
					new Method[0] : listener.getClass().getDeclaredMethods();
			boolean isOnEventAnnotated = false;
			EventMethod annotation;
			for (Method m : methods) {
				// Only methods whose names start with onEvent and carry EventMethod are mapped;
				// other annotated methods are skipped without a warning.
				if (!m.getName().startsWith(ON_EVENT_PREFIX)) continue;
				annotation = m.getAnnotation(EventMethod.class);
				if (annotation == null) continue;

				// an annotated onEvent method itself replaces the plain onEvent call
				if (m.getName().length() == ON_EVENT_METHOD_NAME_LENGTH) {
					isOnEventAnnotated = true;
				}

				// catch any annotation errors as we go
				addAnnotatedMethodToMap(m, annotation);
			}

			mIsOnEventAnnotated = isOnEventAnnotated;
		}

		private void addAnnotatedMethodToMap(Method method, EventMethod annotation) {
			if (method == null || annotation == null) throw new IllegalArgumentException();

			Class<?>[] params = method.getParameterTypes();
			// The parameter type must match exactly: one declared as a supertype or subtype of
			// JSAPropertyChangeEvent is rejected with a warning and never invoked.
			if (params.length != 1 || !params[0].equals(JSAPropertyChangeEvent.class)) {
				JSALogUtil.w("the method " + method.getName() +
						" has an invalid signature for @EventMethod annotation");
				return;
			}

			// Lets private annotated methods be invoked from onEvent below.
			method.setAccessible(true);

			String[] values = annotation.value();
			List<Method> groups;
			// One method may be listed under several property names, and one name may hold several
			// methods; a name repeated in the same annotation adds the method twice, so it then
			// runs twice per event.
			for (String v : values) {
				groups = mEventMethodMap.get(v);
				if (groups != null) {
					groups.add(method);
				} else {
					groups = new ArrayList<Method>();
					groups.add(method);
					mEventMethodMap.put(v, groups);
				}
			}
		}

		private void onEvent(JSAPropertyChangeEvent event) {
			// An annotated onEvent is reached only through the map, so it receives only events for
			// the property names it lists.
			if (!mIsOnEventAnnotated) {
				mListener.onEvent(event);
			}
			List<Method> eventMethods = mEventMethodMap.get(event.getPropertyName());
			if (eventMethods != null) {
				for (Method m : eventMethods) {
					try {
						// For @EventMethod({"volume"}) on onEventVolume, a volume event calls the
						// plain onEvent first (when it is not annotated) and then onEventVolume;
						// methods under one name run in getDeclaredMethods order, which is not
						// fixed.
						m.invoke(mListener, event);
					} catch (IllegalArgumentException iae) {
						logOnEventException(iae, m);
					} catch (IllegalAccessException iae) {
						logOnEventException(iae, m);
					} catch (InvocationTargetException ite) {
						// An exception thrown inside the annotated method arrives wrapped here and
						// is logged, so it neither stops the remaining methods nor reaches the
						// dispatcher.
						logOnEventException(ite, m);
					}
				}
			}
		}

		private void logOnEventException(Exception e, Method method) {
			JSALogUtil.e("error invoking annotated event method " + method.getName() +
					" on object " + mListener.getClass().getSimpleName());
		}

	}

	/**
	 * Apply this annotation to methods that should be invoked when properties change on a model.
	 * Valid methods signatures include:
	 * <br/>
	 * {@code EventMethod(value = {"propertyA", "propertyB"}) void testMethod1(JSAPropertyChangeEvent event)}
	 *
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface EventMethod {
		/**
		 * Property names matched exactly against the event's getPropertyName.
		 */
		public String[] value();
	}

	/**
	 * SOURCE retention keeps this annotation out of the class files, so the scan above never sees
	 * it.
	 */
	@Target(ElementType.METHOD)
	@Retention(RetentionPolicy.SOURCE)
	public @interface Event {
		public String[] value();
	}

	/**
	 * Apply this annotation to listener implementations whose methods should not be scanned for
	 * the {@link EventMethod} annotation; such listeners only receive calls to onEvent.
	 *
	 */
	@Target(ElementType.TYPE)
	@Retention(RetentionPolicy.RUNTIME)
	public @interface IgnoreEventMethods {}

}
