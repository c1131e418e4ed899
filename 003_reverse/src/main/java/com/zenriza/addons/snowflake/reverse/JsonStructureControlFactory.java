/*
 * Adds a "..." push button to a property control's additional-controls area. Pressing it opens the
 * JSON schema conversion dialog and writes the returned text into the property through the
 * descriptor's property setter. A failed conversion does not propagate: it is logged and reported
 * in a blocking error dialog.
 */
package com.zenriza.addons.snowflake.reverse;

import com.zenriza.ui.custom.out.common.properties.UIControl;
import com.zenriza.ui.custom.out.common.properties.UIControlDescriptor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.statushandlers.StatusManager;

@SuppressWarnings("restriction")
public class JsonStructureControlFactory implements UIControlDescriptor.IAddtionalControlBuilder {
  /**
   * @see com.zenriza.ui.custom.out.common.properties.UIControlDescriptor.IAddtionalControlBuilder#createControl(com.zenriza.ui.custom.out.common.properties.UIControlDescriptor, com.zenriza.ui.custom.out.common.properties.UIControl)
   */
  @Override
  public void createControl(final UIControlDescriptor desc, UIControl uiControl) {
    final Button btBrowse = new Button(uiControl.getAdditionalControlComposite(), SWT.PUSH);
    btBrowse.setText("..."); //$NON-NLS-1$
    btBrowse.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        JsonToSchemaConverter converter = new JsonToSchemaConverter();
        try {
          String value = converter.convertJsonDataToSchema();
          // When the dialog is not closed with OK, the converter returns null, and that null is
          // passed to changeValue unchanged.
          desc.getPropertySetter().changeValue(value);
        }
        catch (Exception ex) {
          // LOG | BLOCK records the status in the log and shows it in a modal dialog, so the user
          // sees the failure before continuing.
          StatusManager.getManager().handle(new Status(IStatus.ERROR, this.getClass(), Messages.JsonStructureControlFactory_1, ex), StatusManager.LOG | StatusManager.BLOCK);
        }
      }
    });
    uiControl.addControl(btBrowse, true);
  }

}
