/*
 * Runs INSERT then GET over HTTPS against an ElasticsearchStandIn protected by a freshly made key
 * store, a user and password, and an API key id and secret. Setup uses the JDK's keytool in three
 * steps: create a server key pair, export its certificate, and import that certificate into a
 * PKCS12 trust store that the client can validate against. One test validates the certificate and
 * sends basic credentials. Another skips validation and sends the API key. A third expects HTTP
 * 401 for a wrong password or a wrong key secret.
 */
package com.drarara.xdi.elasticsearch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.stubs.elasticsearch.ElasticsearchStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * INSERT then GET over HTTPS against a stand-in that asks for basic credentials or an API key.
 */
class ElasticSearchSecurityTest {

	/**
	 * One password protects both the server key store and the trust store.
	 */
	private static final String PASSWORD = "changeit";
	private static ElasticsearchStandIn standIn;
	private static Path trustStore;

	/**
	 * Calls keytool from the running JDK's java.home rather than relying on the PATH. Its output
	 * is shown through inheritIO, and any non-zero exit fails setup.
	 */
	private static void keytool(final String... args) throws Exception {
		final String[] command = new String[args.length + 1];
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
	}

	@BeforeAll
	static void startProtectedStandIn() throws Exception {
		final Path folder = Files.createTempDirectory("es-tls");
		final Path keyStore = folder.resolve("server.p12");
		final Path certificate = folder.resolve("server.cer");
		trustStore = folder.resolve("trust.p12");
		keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", PASSWORD);
		// Export must follow key generation, because it reads the alias that generation created.
		keytool("-exportcert", "-alias", "server", "-keystore", keyStore.toString(), "-storepass", PASSWORD, "-file",
				certificate.toString());
		keytool("-importcert", "-noprompt", "-alias", "server", "-file", certificate.toString(), "-storetype", "PKCS12",
				"-keystore", trustStore.toString(), "-storepass", PASSWORD);
		// The Protection holds the key store, the password, and the user and API key credentials
		// that the server accepts.
		standIn = ElasticsearchStandIn.start(0,
				new ElasticsearchStandIn.Protection(keyStore, PASSWORD, "elastic", "secret", "key1", "keysecret"));
	}

	@AfterAll
	static void stopStandIn() throws Exception {
		standIn.close();
	}

	/**
	 * Copies the credentials into a mutable map, then adds the index and the HTTPS address.
	 * Callers add the operator.
	 */
	private static Map<String, String> properties(final String index, final Map<String, String> security) {
		final Map<String, String> properties = new HashMap<>(security);
		properties.put("indexes", index);
		properties.put("httpUrl", "https://127.0.0.1:" + standIn.getPort());
		return properties;
	}

	/**
	 * The same properties serve both runs, and only the operator changes. The check reads the raw
	 * output text rather than parsing it.
	 */
	private static void insertThenGet(final String index, final Map<String, String> security) throws Exception {
		final Map<String, String> properties = properties(index, security);
		properties.put("operator", "INSERT");
		TransformerRun.run(properties, "[{\"id\":\"s1\",\"name\":\"sam\"}]");
		properties.put("operator", "GET");
		final TransformerRun get = TransformerRun.run(properties, "[{\"id\":\"s1\"}]");
		assertTrue(get.output.contains("\"name\":\"sam\""), get.output);
		assertEquals(1L, get.statistics.get("ESEARCH_GET"));
	}

	@Test
	void trustStoreWithUserAndPassword() throws Exception {
		insertThenGet("basic", Map.of("truststoreFilepath", trustStore.toString(), "truststoreType", "PKCS12",
				"truststorePassword", PASSWORD, "enableCertificateValidation", "true",
				"httpUser", "elastic", "httpPassword", "secret"));
	}

	@Test
	void noCertificateValidationWithApiKey() throws Exception {
		// No trust store path is given, because certificate validation is switched off.
		insertThenGet("apikey", Map.of("truststoreType", "PKCS12", "enableCertificateValidation", "false",
				"authenticationMethod", "API Key", "apiKeyId", "key1", "apiKeySecret", "keysecret"));
	}

	@Test
	void wrongPasswordOrSecretIsRefused() {
		// A raw Map array is used because Java cannot create an array of a generic type. The loop
		// tries a wrong password, then a wrong API key secret.
		for (final Map<String, String> security : new Map[] {
				Map.of("truststoreType", "PKCS12", "enableCertificateValidation", "false", "httpUser", "elastic",
						"httpPassword", "wrong"),
				Map.of("truststoreType", "PKCS12", "enableCertificateValidation", "false",
						"authenticationMethod", "API Key", "apiKeyId", "key1", "apiKeySecret", "wrong") }) {
			final Map<String, String> properties = properties("refused", security);
			properties.put("operator", "INSERT");
			final ElasticSearchException e = assertThrows(ElasticSearchException.class,
					() -> TransformerRun.run(properties, "[{\"id\":\"r1\"}]"));
			// The refusal surfaces as an ElasticSearchException whose message carries the HTTP
			// status 401.
			assertTrue(e.getMessage().contains("401"), e.getMessage());
		}
	}
}
