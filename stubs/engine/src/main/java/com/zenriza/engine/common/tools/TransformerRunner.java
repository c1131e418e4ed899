/*
 * Stand-in for the engine's part in running a transformer: it reads the transformer's
 * properties from a .properties file, hands stdin and stdout to transform, and prints each
 * statistic that it is handed to stderr.
 * Usage: TransformerRunner <transformer class> <properties file>
 */
package com.zenriza.engine.common.tools;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public final class TransformerRunner {

	private TransformerRunner() {
	}

	public static void main(final String[] args) throws Exception {
		final OutputStreamTransformer transformer = (OutputStreamTransformer) Class.forName(args[0])
				.getConstructor().newInstance();
		final Properties properties = new Properties();
		try (InputStream propertiesStream = Files.newInputStream(Paths.get(args[1]))) {
			properties.load(propertiesStream);
		}
		for (final String name : properties.stringPropertyNames()) {
			transformer.setProperty(name, properties.getProperty(name));
		}
		transformer.setStatisticHandler((name, value) -> System.err.println(name + "=" + value));
		// Like the engine, the run ends here, whatever threads the transformer's clients left.
		try {
			transformer.transform(System.in, System.out);
			System.out.println();
			System.out.flush();
		} catch (final Exception e) {
			System.out.println();
			System.out.flush();
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
