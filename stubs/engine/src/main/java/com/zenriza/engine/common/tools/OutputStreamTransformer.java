/*
 * Stand-in for the integration engine's transformer base class. The engine is the host program
 * and can't be had here: this gives the transformers only what they call (their properties, the
 * statistic handler and transform), and what the host needs to set them.
 */
package com.zenriza.engine.common.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public abstract class OutputStreamTransformer {

	/**
	 * Receives each statistic that a transformer reports, by name.
	 */
	public interface OutputStreamTransformerStatisticHandler {
		void handle(String name, Long value);
	}

	private final Properties properties = new Properties();
	private OutputStreamTransformerStatisticHandler statisticHandler;

	/**
	 * A property that the user left unset reads as an empty string, never null.
	 */
	public String getProperty(final String name) {
		return this.properties.getProperty(name, "");
	}

	public void setProperty(final String name, final String value) {
		this.properties.setProperty(name, value);
	}

	public OutputStreamTransformerStatisticHandler getStatisticHandler() {
		return this.statisticHandler;
	}

	public void setStatisticHandler(final OutputStreamTransformerStatisticHandler statisticHandler) {
		this.statisticHandler = statisticHandler;
	}

	public abstract void transform(InputStream inputStream, OutputStream outputStream) throws Exception;
}
