/*
 * Stand-in for the designer's cache of workspace files by file id.
 */
package com.drarara.xdi.designer.core.services;

import org.eclipse.emf.common.util.URI;

public interface ICacheService {
	URI findResourceURIByFileId(String fileId);
}
