/*
 * Stand-in for the designer's status manager: the real one needs a running workbench. LOG
 * writes the status to the error stream; BLOCK shows it in an error dialog over the host's shell.
 */
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.ui.PlatformUI;

public final class StatusManager {

	public static final int LOG = 0x01;
	public static final int BLOCK = 0x04;

	private static final StatusManager MANAGER = new StatusManager();

	private StatusManager() {
	}

	public static StatusManager getManager() {
		return MANAGER;
	}

	/**
	 * Only LOG and BLOCK act here; the real manager's SHOW (0x02) does nothing.
	 */
	public void handle(final IStatus status, final int style) {
		if ((style & LOG) != 0) {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
		if ((style & BLOCK) != 0) {
			ErrorDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), null, null, status);
		}
	}
}
