/*
 * Stand-in for the running workbench, which only the designer provides.
 */
package org.eclipse.ui;

public interface IWorkbench {
	IWorkbenchWindow getActiveWorkbenchWindow();
}
