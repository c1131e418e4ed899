/*
 * Stand-in for the designer's URI converter: platform:/resource/... URIs name files of the
 * workspace, a folder on disk given by the designer.workspace setting (a temporary folder by
 * default).
 */
package com.drarara.xdi.designer.core.models;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;

public class InternalResourceURIConverter extends ExtensibleURIConverterImpl {

	public static Path getWorkspace() {
		return Paths.get(System.getProperty("designer.workspace", //$NON-NLS-1$
				Paths.get(System.getProperty("java.io.tmpdir"), "designer-workspace").toString())); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public URI normalize(final URI uri) {
		if (uri.isPlatformResource()) {
			final URI file = URI.createFileURI(getWorkspace().resolve(uri.toPlatformString(true).substring(1)).toString());
			return uri.hasFragment() ? file.appendFragment(uri.fragment()) : file;
		}
		return super.normalize(uri);
	}
}
