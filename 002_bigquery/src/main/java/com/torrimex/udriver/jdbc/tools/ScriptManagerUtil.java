package com.torrimex.udriver.jdbc.tools;

import javax.script.ScriptEngineManager;

/**
 * Script engines for the driver's script statements.
 */
public final class ScriptManagerUtil {

	private ScriptManagerUtil() {
	}

	/**
	 * The engines are those found through the given class loader, so a driver's own engines are
	 * seen even when the caller's context class loader doesn't know them.
	 */
	public static ScriptEngineManager getScriptEngineManager(final ClassLoader classLoader) {
		// A new manager on every call, so engines are looked up again each time and nothing is
		// cached.
		return new ScriptEngineManager(classLoader);
	}
}
