// Stand-in for the obfuscated log4j Logger (org.apache.log4j.d) used by com.synevik.log.Log2: a(...) logs at debug level.
package org.apache.log4j;

import java.util.logging.Level;
import java.util.logging.Logger;

public class d {

	private final Logger logger = Logger.getLogger("com.synevik");

	public void a(Object message) {
		logger.log(Level.FINE, String.valueOf(message));
	}

	public void a(Object message, Throwable t) {
		logger.log(Level.FINE, String.valueOf(message), t);
	}
}
