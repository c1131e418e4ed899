/*
 * Stand-in for the running workbench's window, which only the designer provides: it gives the
 * host's shell.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Shell;

public interface IWorkbenchWindow {
	Shell getShell();
}
