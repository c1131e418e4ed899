/*
 * Stand-in for the designer's access to its services. The cache service finds a technology file
 * by id under the workspace's technologies folder; the OSGi log service is the one of an
 * embedded Equinox framework, started on first use.
 */
package com.drarara.xdi.designer.core.utils;

import com.drarara.xdi.designer.core.services.ICacheService;

import java.nio.file.Files;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.launch.EquinoxFactory;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public final class E4InjectorHelper {

	private static final ICacheService CACHE_SERVICE = fileId -> URI.createPlatformResourceURI("technologies/" + fileId + ".md", true); //$NON-NLS-1$ //$NON-NLS-2$
	private static BundleContext frameworkContext;

	private E4InjectorHelper() {
	}

	public static synchronized <T> T getService(final Class<T> serviceClass) {
		if (serviceClass == ICacheService.class) {
			return serviceClass.cast(CACHE_SERVICE);
		}
		try {
			if (frameworkContext == null) {
				final Framework framework = new EquinoxFactory().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
						Files.createTempDirectory("equinox").toString()));
				framework.start();
				frameworkContext = framework.getBundleContext();
			}
			return frameworkContext.getService(frameworkContext.getServiceReference(serviceClass));
		} catch (final Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
