/*
 * Groups an optional key store and trust store, each with its password, plus a flag for
 * certificate validation. Each Store opens and loads its KeyStore file when constructed. SslStore
 * only holds the two stores and the flag for callers to read through its getters.
 */
package com.drarara.xdi.elasticsearch.common;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

public class SslStore {

	public static class Store {

		private String password;
		private KeyStore keyStore;

		/**
		 * A null or empty path leaves getStore returning null, while the password is still kept.
		 * Otherwise type is the KeyStore type name passed to KeyStore.getInstance, such as
		 * "PKCS12". Failures from loadKeyStore are caught here again, so they arrive wrapped
		 * twice.
		 */
		public Store(final String path, final String type, final String password) throws ElasticSearchException {
			this.password = password;

			if (path != null && !path.isEmpty()) {

				final Path storePath = Paths.get(path);

				try {
					keyStore = KeyStore.getInstance(type);
					loadKeyStore(storePath);

				} catch (Exception e) {
					throw new ElasticSearchException(e);
				}

			}
		}

		private void loadKeyStore(final Path storePath) throws ElasticSearchException {
			try (InputStream is = Files.newInputStream(storePath)) {
				// A null password fails here with a NullPointerException, which is wrapped like
				// any load error; try-with-resources closes the stream either way.
				keyStore.load(is, password.toCharArray());
			} catch (Exception e) {
				throw new ElasticSearchException(e);
			}

		}

		public String getPassword() {
			return password;
		}

		public KeyStore getStore() {
			return keyStore;
		}

	}

	private Store keyStore;
	private Store trustStore;
	private boolean enableCertificateValidation;

	public SslStore(final Store keyStore, final Store trustStore, final boolean enableCertificateValidation) {
		super();
		this.keyStore = keyStore;
		this.trustStore = trustStore;
		this.enableCertificateValidation = enableCertificateValidation;

	}

	public Store getTrustStore() {
		return trustStore;
	}

	public Store getKeyStore() {
		return keyStore;
	}

	public boolean isCertificateValidationEnabled() {
		return enableCertificateValidation;
	}

}
