/*
 * Stand-in for the designer's PlatformUI: the real one throws outside a running workbench. The
 * host program sets its shell here, and the workbench's active window gives it back.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public final class PlatformUI {

	private static Shell hostShell;

	private PlatformUI() {
	}

	public static void setHostShell(final Shell shell) {
		hostShell = shell;
	}

	public static IWorkbench getWorkbench() {
		// Unlike the workbench, whose active window is null off the UI thread, this always gives a
		// window.
		return () -> () -> hostShell;
	}
}
