/*
 * Stand-in for an Elasticsearch 8 server, which can't be had here. An in-process OpenSearch node
 * does the real work; in front of it a small proxy on 127.0.0.1 rewrites the Elasticsearch 8
 * compatibility media types to plain JSON, which OpenSearch refuses otherwise, and adds the
 * X-Elastic-Product header, without which the 8.x Java client refuses the answer.
 * By its own settings the proxy serves HTTPS from a key store and requires basic credentials or
 * an API key pair, answering 401 with a Basic challenge when they are missing or wrong.
 *
 * Start: ElasticsearchStandIn with the system properties stub.port (default 9200) and, optionally,
 * stub.keystore, stub.keystorePassword, stub.user, stub.password, stub.apiKeyId, stub.apiKeySecret.
 */
package com.drarara.xdi.stubs.elasticsearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.opensearch.common.settings.Settings;
import org.opensearch.env.Environment;
import org.opensearch.http.HttpServerTransport;
import org.opensearch.index.reindex.ReindexPlugin;
import org.opensearch.node.InternalSettingsPreparer;
import org.opensearch.node.Node;
import org.opensearch.transport.Netty4Plugin;

public final class ElasticsearchStandIn implements AutoCloseable {

	private static final Set<String> SKIPPED_REQUEST_HEADERS = Set.of("host", "content-length", "connection",
			"expect", "upgrade", "transfer-encoding", "keep-alive");
	private static final Set<String> SKIPPED_RESPONSE_HEADERS = Set.of("content-length", "transfer-encoding",
			"connection");

	/**
	 * What the proxy asks of its clients: a key store for HTTPS (null for plain HTTP), and basic
	 * credentials or an API key pair (nulls when the server is open).
	 */
	public record Protection(Path keyStore, String keyStorePassword, String user, String password,
			String apiKeyId, String apiKeySecret) {
		public static final Protection NONE = new Protection(null, null, null, null, null, null);
	}

	private static final class StandInNode extends Node {
		StandInNode(final Environment environment) {
			// Only the Netty HTTP transport and reindex plug-ins are loaded. The Elasticsearch
			// distribution ships further modules, such as Painless scripting and common analysis,
			// so calls that need them are not served here.
			super(environment, List.of(Netty4Plugin.class, ReindexPlugin.class), true);
		}
	}

	private final Node node;
	private final HttpServer proxy;
	private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private final String nodeUrl;
	private final Protection protection;

	private ElasticsearchStandIn(final int port, final Protection protection) throws Exception {
		this.protection = protection;
		final Path home = Files.createTempDirectory("es-stand-in");
		final Settings settings = Settings.builder()
				.put("path.home", home.toString())
				.put("cluster.name", "stand-in")
				.put("node.name", "stand-in")
				.put("discovery.type", "single-node")
				.put("network.host", "127.0.0.1")
				.put("http.port", 0)
				.put("transport.port", 0)
				.put("cluster.routing.allocation.disk.threshold_enabled", false)
				.build();
		// Each start gets a new temporary home, so nothing indexed survives a restart, unlike an
		// Elasticsearch server that keeps its fixed data path.
		this.node = new StandInNode(InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "stand-in"));
		this.node.start();
		final int nodePort = this.node.injector().getInstance(HttpServerTransport.class).boundAddress()
				.publishAddress().getPort();
		this.nodeUrl = "http://127.0.0.1:" + nodePort;

		final InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		if (protection.keyStore() == null) {
			this.proxy = HttpServer.create(address, 0);
		} else {
			final HttpsServer httpsServer = HttpsServer.create(address, 0);
			httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext(protection)));
			this.proxy = httpsServer;
		}
		this.proxy.createContext("/", this::forward);
		this.proxy.start();
	}

	public static ElasticsearchStandIn start(final int port, final Protection protection) throws Exception {
		return new ElasticsearchStandIn(port, protection);
	}

	public int getPort() {
		return this.proxy.getAddress().getPort();
	}

	private static SSLContext sslContext(final Protection protection) throws Exception {
		final char[] password = protection.keyStorePassword().toCharArray();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream keyStoreStream = Files.newInputStream(protection.keyStore())) {
			keyStore.load(keyStoreStream, password);
		}
		final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		final SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext;
	}

	private boolean authorized(final HttpExchange exchange) {
		if (this.protection.user() == null && this.protection.apiKeyId() == null) {
			return true;
		}
		final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		return authorization != null
				&& (authorization.equals(credential("Basic ", this.protection.user(), this.protection.password()))
						|| authorization.equals(credential("ApiKey ", this.protection.apiKeyId(), this.protection.apiKeySecret())));
	}

	private static String credential(final String scheme, final String id, final String secret) {
		return id == null ? null
				: scheme + Base64.getEncoder().encodeToString((id + ":" + secret).getBytes(StandardCharsets.UTF_8));
	}

	private void forward(final HttpExchange exchange) {
		try (exchange) {
			if (!authorized(exchange)) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stand-in\"");
				exchange.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
				// A missing or wrong credential gets a 401 with no body. Elasticsearch sends a
				// JSON security error body with its 401. The challenge offers only Basic, even
				// when an API key pair is set.
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			final byte[] body = exchange.getRequestBody().readAllBytes();
			final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(this.nodeUrl + exchange.getRequestURI()))
					.method(exchange.getRequestMethod(), body.length == 0 ? HttpRequest.BodyPublishers.noBody()
							: HttpRequest.BodyPublishers.ofByteArray(body));
			for (final Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
				if (!SKIPPED_REQUEST_HEADERS.contains(header.getKey().toLowerCase())) {
					for (final String value : header.getValue()) {
						request.header(header.getKey(), plainMediaType(value));
					}
				}
			}
			final HttpResponse<byte[]> response = this.client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
			for (final Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
				if (!SKIPPED_RESPONSE_HEADERS.contains(header.getKey().toLowerCase()) && !header.getKey().startsWith(":")) {
					exchange.getResponseHeaders().put(header.getKey(), header.getValue());
				}
			}
			exchange.getResponseHeaders().set("X-Elastic-Product", "Elasticsearch");
			final byte[] responseBody = response.body();
			if ("HEAD".equals(exchange.getRequestMethod()) || responseBody.length == 0) {
				exchange.sendResponseHeaders(response.statusCode(), -1);
			} else {
				exchange.sendResponseHeaders(response.statusCode(), responseBody.length);
				exchange.getResponseBody().write(responseBody);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	// application/vnd.elasticsearch+json; compatible-with=8 becomes application/json, and the
	// +x-ndjson form becomes application/x-ndjson.
	private static String plainMediaType(final String value) {
		return value.replaceAll("application/vnd\\.elasticsearch\\+([\\w-]+)\\s*;\\s*compatible-with=\\d+", "application/$1");
	}

	@Override
	public void close() throws Exception {
		this.proxy.stop(0);
		this.node.close();
	}

	public static void main(final String[] args) throws Exception {
		final String keyStore = System.getProperty("stub.keystore");
		final Protection protection = new Protection(keyStore == null ? null : Paths.get(keyStore),
				System.getProperty("stub.keystorePassword"), System.getProperty("stub.user"),
				System.getProperty("stub.password"), System.getProperty("stub.apiKeyId"),
				System.getProperty("stub.apiKeySecret"));
		final ElasticsearchStandIn standIn = start(Integer.getInteger("stub.port", 9200), protection);
		System.out.println("Elasticsearch stand-in listening on 127.0.0.1:" + standIn.getPort());
	}
}
