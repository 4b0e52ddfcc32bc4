package com.cyrerix.SugarDrone.Utils;

/**
 * Describes a crash for Google Analytics: the root cause, where it was thrown (the first frame in
 * the app's own code when there is one) and the thread, e.g.
 * "NullPointerException: msg (@JobDetailsFragment:onClick:120) {main}".
 */
public class GoogleAnalyticsExceptionParser {
	private static final String APP_PACKAGE = "com.cyrerix.SugarDrone";

	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}

		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		if (cause.getMessage() != null) {
			description.append(": ").append(cause.getMessage());
		}

		StackTraceElement[] trace = cause.getStackTrace();
		StackTraceElement frame = trace.length > 0 ? trace[0] : null;
		for (StackTraceElement element : trace) {
			if (element.getClassName().startsWith(APP_PACKAGE)) {
				frame = element;
				break;
			}
		}
		if (frame != null) {
			String className = frame.getClassName();
			description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
					.append(':').append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
		}

		return description.append(" {").append(threadName).append('}').toString();
	}
}
