/*
 * Writes an input dataset to Elasticsearch indices, or runs a search against them, using the
 * version 8 integrator. It reads all of its connection, authentication, SSL and operation settings
 * from transformer properties and builds an integrator from them. It then hands both streams to
 * the integrator and forwards the integrator's statistics to the statistic handler. The context
 * class loader is switched for the run and always restored afterwards.
 */
package com.drarara.xdi.elasticsearch.transformer;

import com.zenriza.engine.common.tools.OutputStreamTransformer;
import com.drarara.xdi.elasticsearch.common.Authentication;
import com.drarara.xdi.elasticsearch.common.ElasticSearchException;
import com.drarara.xdi.elasticsearch.common.Operator;
import com.drarara.xdi.elasticsearch.common.SslStore;
import com.drarara.xdi.elasticsearch.integrator.ElasticSearchOutputStreamIntegratorV8;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API V8 transformer for writing a dataset in a node.
 */
public class ElasticSearchOutputStreamTransformerV8 extends OutputStreamTransformer {

	/**
	 * Class loader of this class, set as the thread's context class loader
	 * while the transformation runs.
	 */
	public static final ClassLoader ES8_CLASS_LOADER =
			ElasticSearchOutputStreamTransformerV8.class.getClassLoader();

	private static final Logger logger = LogManager.getLogger(ElasticSearchOutputStreamTransformerV8.class);

	@Override
	public void transform(final InputStream inputStream, final OutputStream outputStream) throws Exception {
		final var currentThread = Thread.currentThread();
		// Saved so the finally block can put it back, whether the run succeeds or throws.
		final var currentClassLoader = currentThread.getContextClassLoader();
		try {
			// Code on this thread that resolves classes through the context class loader now sees
			// this class's loader instead of the caller's.
			currentThread.setContextClassLoader(ES8_CLASS_LOADER);
			
			final var rawIndices = this.getProperty("indexes");
			// A plain comma split with no trimming: "a,b" gives ["a","b"], while "a, b" gives
			// ["a"," b"].
			final var indices = rawIndices.split(",");
			final var rawJsonSchema = this.getProperty("jsonSchema");
			final var httpUrl = this.getProperty("httpUrl");

			final var rawOperator = this.getProperty("operator");
			final var operator = Operator.fromString(rawOperator);

			final var rawQuery = this.getProperty("query");

			final var authenticationMethod = this.getProperty("authenticationMethod");
			// Only the exact, case-sensitive value "API Key" selects key authentication. Any other
			// value falls back to user and password.
			final var useApiKey = "API Key".equals(authenticationMethod);

			// Only the property names differ between the two modes; both feed the same
			// Authentication constructor.
			final var idMarkup = useApiKey ? "apiKeyId" : "httpUser"; 
			final var secretMarkup = useApiKey ? "apiKeySecret" : "httpPassword";

			final var id = this.getProperty(idMarkup);
			final var secret = this.getProperty(secretMarkup);
			final var authentication = new Authentication(useApiKey, id, secret);
			
			final var keystoreFilepath = this.getProperty("keystoreFilepath");
			final var keystoreType = this.getProperty("keystoreType");
			final var keystorePassword = this.getProperty("keystorePassword");
			
			final var keyStore =
					new SslStore.Store(keystoreFilepath, keystoreType, keystorePassword);

			final var truststoreFilepath = this.getProperty("truststoreFilepath");
			final var truststoreType = this.getProperty("truststoreType");
			final var truststorePassword = this.getProperty("truststorePassword");
			final var trustStore =
					new SslStore.Store(truststoreFilepath, truststoreType, truststorePassword);
			
			// True only for "true" in any letter case; any other value gives false.
			final var enableCertificateValidation = Boolean.parseBoolean(this.getProperty("enableCertificateValidation"));

			// Avoid producing a useless sslStore if nothing has been set 
			final SslStore sslStore = 
					keystoreFilepath.isEmpty()
					&& keystoreType.isEmpty()
					&& keystorePassword.isEmpty()
					&& truststoreFilepath.isEmpty()
					&& truststoreType.isEmpty()
					&& truststorePassword.isEmpty()
					? null : new SslStore(keyStore, trustStore, enableCertificateValidation);

			final var elasticSearchOutputStreamIntegratorV8 =
					new ElasticSearchOutputStreamIntegratorV8(httpUrl, authentication, sslStore, indices);
	
			// The query property is used only by the search branch. The CRUD branch also receives
			// the operator itself.
			if (operator.isCrud()) {
				elasticSearchOutputStreamIntegratorV8.integrateCrud(rawJsonSchema, operator, inputStream, outputStream);
			}
			else {
				elasticSearchOutputStreamIntegratorV8.integrateSearch(rawJsonSchema, rawQuery, inputStream, outputStream);
			}
	
			final Map<String, Long> statistics = elasticSearchOutputStreamIntegratorV8.getStatistics();
	
			final OutputStreamTransformerStatisticHandler statHandler = 
					this.getStatisticHandler();
	
			// Each statistic the integrator collected is passed on under its own key.
			for (final Map.Entry<String, Long> statistic : statistics.entrySet()) {
				statHandler.handle(statistic.getKey(), statistic.getValue());
			}
		} catch (ElasticSearchException e) {
			// Only ElasticSearchException is logged here before being rethrown. Other exceptions
			// propagate without logging, and the class loader is still restored.
			logger.error(e);
			throw e;
		} finally {
			currentThread.setContextClassLoader(currentClassLoader);
		}
	}
}
