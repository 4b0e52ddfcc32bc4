// Stand-in for the Google Analytics hit builders, written from the app's calls.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	@SuppressWarnings("unchecked")
	public static class HitBuilder<T extends HitBuilder<T>> {
		private final Map<String, String> params = new HashMap<String, String>();

		/**
		 * Keys are bare names such as "category" or "cd1" with no hit type, unlike the real
		 * builders' "&ec", "&cd1" and "&t".
		 */
		T set(String key, String value) {
			params.put(key, value);
			return (T) this;
		}

		public T setCustomDimension(int index, String dimension) {
			return set("cd" + index, dimension);
		}

		public Map<String, String> build() {
			return params;
		}
	}

	public static class EventBuilder extends HitBuilder<EventBuilder> {
		public EventBuilder setCategory(String category) {
			return set("category", category);
		}

		public EventBuilder setAction(String action) {
			return set("action", action);
		}
	}

	public static class AppViewBuilder extends HitBuilder<AppViewBuilder> {
	}

	public static class ExceptionBuilder extends HitBuilder<ExceptionBuilder> {
		public ExceptionBuilder setDescription(String description) {
			return set("description", description);
		}

		public ExceptionBuilder setFatal(boolean fatal) {
			return set("fatal", String.valueOf(fatal));
		}
	}
}
