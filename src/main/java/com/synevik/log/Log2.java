/*
 * Passes debug messages to a static logger only while the enabled flag, which starts false, is
 * true.
 */
package com.synevik.log;

import org.apache.log4j.d;

public class Log2 {
	
	protected static d logger;

	private static boolean enabled = false;
	
	public static void logDebug(Object message)
	{
		if (enabled)
		{
			logger.a(message);
		}
	}
	
	public static void logDebugWithThrowable(Object message, Throwable throwable)
	{
		if (enabled)
		{
			logger.a(message, throwable);
		}
	}
}
