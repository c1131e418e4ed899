/*
 * Builds an Elasticsearch client from a URL, optional credentials and an optional SSL context, and
 * runs searches across several indexes. The constructor splits the URL into host, port and path,
 * prepares either an API key header or basic credentials, and installs them on the low-level
 * RestClient through an HTTP client callback. The Java API client wraps that RestClient, and a
 * Spring Data ElasticsearchTemplate built on the Java API client serves search.
 */
package com.drarara.xdi.elasticsearch.springdata;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.json.jackson.JacksonJsonpMapper;
import co.elastic.clients.transport.ElasticsearchTransport;
import co.elastic.clients.transport.rest_client.RestClientTransport;

import com.drarara.xdi.elasticsearch.common.Authentication;
import com.drarara.xdi.elasticsearch.common.ElasticSearchException;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.message.BasicHeader;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.springframework.data.elasticsearch.client.elc.ElasticsearchTemplate;
import org.springframework.data.elasticsearch.core.ElasticsearchOperations;
import org.springframework.data.elasticsearch.core.SearchHit;
import org.springframework.data.elasticsearch.core.SearchHits;
import org.springframework.data.elasticsearch.core.query.Query;

public class ElasticSearchConfiguration {

	public static final String HOST_PORT_SEPARATOR = ":";
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	private static final String CREDENTIAL_SEPARATOR = ":";
	private static final String API_KEY_PREFIX = "ApiKey ";
	private static final String CREDENTIAL_HEADER = "Authorization";
	
	/**
	 * Spring Data view over elasticsearchClient; the constructor sets both fields once.
	 */
	private ElasticsearchOperations elasticsearchOperations;
	private ElasticsearchClient elasticsearchClient;

	public ElasticSearchConfiguration(final String httpUrl, final Authentication authentication, final SSLContext sslContext) throws ElasticSearchException {
		try {
			// A malformed URL throws here, and the exception is rethrown as
			// ElasticSearchException.
			final URL url = new URL(httpUrl);
			final String host = url.getHost();
			// getPort returns -1 when the URL names no port.
			final int port = url.getPort();
			final String path = url.getPath();
			final Set<Header> defaultHeaders = new HashSet<>();
			final CredentialsProvider credentialsProvider = new BasicCredentialsProvider(); 
			final boolean useApiKey = setAuthentication(authentication, defaultHeaders, credentialsProvider);
			final HttpHost httpHost = new HttpHost(host, port, sslContext == null ? HTTP : HTTPS);
			RestClientBuilder restClientBuilder = RestClient.builder(httpHost);
			// The lambda captures the header set and credentials provider filled just above, and
			// the builder applies it to its async HTTP client when the client is built.
			restClientBuilder
					.setHttpClientConfigCallback(httpClientBuilder -> setHttpClientConfigCallback(httpClientBuilder,
							sslContext, authentication, useApiKey, defaultHeaders, credentialsProvider));
			
			if(!path.isEmpty()) {
				restClientBuilder = restClientBuilder.setPathPrefix(path);
			}
			
			final RestClient restClient = restClientBuilder.build();
			final ElasticsearchTransport elasticsearchTransport = new RestClientTransport(restClient, new JacksonJsonpMapper());
			this.elasticsearchClient = new ElasticsearchClient(elasticsearchTransport);
			this.elasticsearchOperations = new ElasticsearchTemplate(this.elasticsearchClient);
		} catch (final Exception e) {
			throw new ElasticSearchException(e);
		}

	}

	/**
	 * Fills exactly one of the two outputs and returns which one. With an API key, "id:secret" is
	 * encoded as UTF-8, then Base64, and sent as "Authorization: ApiKey <encoded>". Otherwise id
	 * and secret become basic credentials for any host and realm. With no authentication nothing
	 * is filled and false is returned.
	 */
	private static boolean setAuthentication(final Authentication authentication, final Set<Header> defaultHeaders,
			final CredentialsProvider credentialsProvider) {
		final boolean useApiKey;
		if (null != authentication) {
			useApiKey = authentication.useApiKey();
			final String id = authentication.id();
			final String secret = authentication.secret();
			if (useApiKey) {
				final String credential = new StringBuilder(id).append(CREDENTIAL_SEPARATOR).append(secret).toString();
				final String apiKeyAuth = Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8));
				final String headerValue = new StringBuilder(API_KEY_PREFIX).append(apiKeyAuth).toString();
				defaultHeaders.add(new BasicHeader(CREDENTIAL_HEADER, headerValue));
			} else {
				credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(id, secret));
			}
		} else {
			useApiKey = false;
		}
		return useApiKey;
	}

	/**
	 * SSL is applied only when a context exists, and authentication only when it was given. The
	 * same useApiKey flag that setAuthentication used decides the branch, so the header set and
	 * the credentials provider are never both installed.
	 */
	private static HttpAsyncClientBuilder setHttpClientConfigCallback(
			final HttpAsyncClientBuilder httpClientBuilder, final SSLContext sslContext, final Authentication authentication,
			final boolean useApiKey, final Set<Header> defaultHeaders,
			final CredentialsProvider credentialsProvider) {
		if (null != sslContext) {
			httpClientBuilder.setSSLContext(sslContext);
		}
		if (null != authentication) {
			if (useApiKey) {
				httpClientBuilder.setDefaultHeaders(defaultHeaders);
			} else {
				httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
			}
		}
		return httpClientBuilder;
	}

	public ElasticsearchClient getElasticsearchClient() {
		return this.elasticsearchClient;
	}

	/**
	 * Runs the same query once for each index name, in the iteration order of indexNames, using
	 * the document class mapped to that name, and joins all hits into one list. Returns null, not
	 * an empty list, if any argument is null; an empty indexNames gives an empty list.
	 */
	public Iterable<SearchHit<SpringDataDocumentModel>> search(final Query query, final Map<String,Class<? extends SpringDataDocumentModel>> indexDocumentAssociation, final Iterable<String> indexNames) {
		List<SearchHit<SpringDataDocumentModel>> results = null;
		if(null!= query && null!= indexDocumentAssociation && null != indexNames) {
			results = new ArrayList<>();
			for(final String indexName : indexNames) {				
				// The cast only narrows the wildcard type for the template call and is not checked
				// at runtime.
				final Class<SpringDataDocumentModel> documentClass = (Class<SpringDataDocumentModel>)indexDocumentAssociation.get(indexName);
				final SearchHits<SpringDataDocumentModel> searchHits = this.elasticsearchOperations.search(query, documentClass);
				results.addAll(searchHits.getSearchHits());
			}
			
		}
		return results;
	}
}
