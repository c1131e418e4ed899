/*
 * Produces schema text by running the TO_JSON_SCHEMA XPath transformation on a JSON structure the
 * user builds in a modal dialog. convertJsonDataToSchema saves a temporary metadata file holding a
 * JSON schema node, reloads it into a fresh transactional domain, and opens JsonReverseDialog on a
 * new root-object child. It returns the dialog's result on OK and null otherwise. Each time the
 * embedded composite reports a message, the dialog replaces its current root with the composite's
 * reversed node, saves the file, runs the transformation and shows the output in a read-only
 * footer.
 */
package com.zenriza.addons.snowflake.reverse;

import com.zenriza.addons.json.composite.JSonReverseComposite;
import com.zenriza.md.ui.editor.ui.XPathAction;
import com.drarara.xdi.designer.core.models.InternalResourceURIConverter;
import com.drarara.xdi.designer.core.services.ICacheService;
import com.drarara.xdi.designer.core.utils.E4InjectorHelper;
import com.torrimex.md.DocumentRoot;
import com.torrimex.md.MdFactory;
import com.torrimex.md.MdNode;
import com.torrimex.md.MdPackage;
import com.torrimex.md.Version;
import com.torrimex.md.custom.Util;
import com.torrimex.tech.XpathExpression;

import java.io.IOException;
import java.util.HashMap;

import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.AnyType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.transaction.TransactionalEditingDomain;
import org.eclipse.emf.transaction.util.TransactionUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.osgi.service.log.LogService;

class JsonToSchemaConverter {
  private static final String XPATH_JSON_DATA_TO_SCHEMA = "TO_JSON_SCHEMA"; //$NON-NLS-1$
  private static final String DEFTYPE_JSON_SCHEMA = "com.torrimex.json.schema"; //$NON-NLS-1$
  private static final String DEFTYPE_JSON_ROOT_OBJECT = "com.torrimex.json.rootObject"; //$NON-NLS-1$
  private static final String JSON_TECH_UUID = "UUID_TECH_JSON1"; //$NON-NLS-1$
  private static final String TEMPORARY_MD_PATH = "global/__reverseJsonStructure.md"; //$NON-NLS-1$

  public String convertJsonDataToSchema() throws IOException {
    Resource resource = null;
    TransactionalEditingDomain domain = null;
    try {
      // The temporary resource and its domain are captured before the dialog may swap the root
      // node, so the finally block deletes that same file and disposes that domain on every exit
      // path, including cancel and exceptions.
      MdNode dummyRoot = createDummyJsonMD();
      resource = dummyRoot.eResource();
      domain = TransactionUtil.getEditingDomain(dummyRoot);
      JsonReverseDialog dialog = new JsonReverseDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), dummyRoot);
      // Any close other than OK, such as cancel or the window close box, returns null, and the
      // finally block still cleans up.
      if (dialog.open() != IDialogConstants.OK_ID) {
        return null;
      }
      // res holds the output of the last transformation that succeeded, or null if the last
      // attempt threw.
      return dialog.res;
    }
    finally {
      try {
        if (resource != null) {
          resource.delete(new HashMap<>());
        }
      }
      catch (IOException e) {
        // A failed delete is only logged, so it cannot replace the value being returned or an
        // exception already in flight.
        E4InjectorHelper.getService(LogService.class).getLogger(getClass()).error(Messages.JsonToSchemaConverter_4);
      }
      if (domain != null) {
        domain.dispose();
      }
    }
  }

  /**
   * Builds the model in two stages. First a document root is assembled and saved through a plain
   * resource set. Then it is reloaded in a new transactional domain, where a child node is added
   * by command. The returned child's container is the saved schema node, and its resource and
   * domain are what the caller later deletes and disposes.
   */
  private MdNode createDummyJsonMD() throws IOException
  {
    EClass eClass = ExtendedMetaData.INSTANCE.getDocumentRoot(MdPackage.eINSTANCE);
    EStructuralFeature eStructuralFeature = MdPackage.eINSTANCE.getDocumentRoot_Node();

    DocumentRoot rootObject = (DocumentRoot) MdFactory.eINSTANCE.create(eClass);
    // The document root's node feature gets a new instance of that feature's own type, so
    // getNode() below is non-null.
    rootObject.eSet(eStructuralFeature, EcoreUtil.create((EClass) eStructuralFeature.getEType()));

    rootObject.getNode().setInternalVersion(Version.V100);
    rootObject.getNode().setDefType(DEFTYPE_JSON_SCHEMA);

    AnyType proxy = XMLTypeFactory.eINSTANCE.createAnyType();
    ((InternalEObject) proxy).eSetProxyURI(E4InjectorHelper.getService(ICacheService.class).findResourceURIByFileId(JSON_TECH_UUID)
        .appendFragment(String.format("%s?fileId=%s?", JSON_TECH_UUID, JSON_TECH_UUID))); //$NON-NLS-1$
    rootObject.getNode().setRef(proxy);

    ResourceSet resourceSet = new ResourceSetImpl();
    resourceSet.setURIConverter(new InternalResourceURIConverter());
    URI fileURI = URI.createPlatformResourceURI(TEMPORARY_MD_PATH, true);
    Resource resource = resourceSet.createResource(fileURI);
    resource.getContents().add(rootObject);
    // The file must exist on disk before it is reloaded below into the transactional domain's
    // resource set.
    resource.save(new HashMap<>());

    TransactionalEditingDomain domain = TransactionalEditingDomain.Factory.INSTANCE.createEditingDomain();
    domain.getResourceSet().setURIConverter(new InternalResourceURIConverter());
    // getResource with load set to true reads the saved file into the domain's resource set; the
    // first resource set is not used after this.
    resource = domain.getResourceSet().getResource(resource.getURI(), true);
    MdNode main = MdFactory.eINSTANCE.createMdNode();
    main.setDefType(DEFTYPE_JSON_ROOT_OBJECT);
    // Changes to a transactional domain's resources must happen in a write transaction, which the
    // command stack provides; the new node is appended under the loaded document's root node.
    domain.getCommandStack()
        .execute(new AddCommand(domain, (((DocumentRoot) resource.getContents()
            .get(0)).getNode()), MdPackage.eINSTANCE.getMdNode_Node(), main));
    return main;
  }

  /**
   * Modal dialog that tracks the current root node and the latest result; rootNode starts as the
   * initial child and is replaced by each reversed node.
   */
  class JsonReverseDialog extends Dialog {
    JSonReverseComposite composite;
    Text jsonStructure;
    MdNode rootNode;
    String res;

    protected JsonReverseDialog(Shell parentShell, MdNode rootNode) {
      super(parentShell);
      this.rootNode = rootNode;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
      super.createButtonsForButtonBar(parent);
      // OK starts disabled and is enabled only through handleIsComplete or a handleErrorMessage
      // call with a null message.
      getButton(OK).setEnabled(false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
      composite = new JSonReverseComposite(parent, SWT.NONE) {
        @Override
        protected void createFooter(Composite composite) {
          jsonStructure = new Text(composite, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
          jsonStructure.setEditable(false);
          GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, true);
          jsonStructure.setLayoutData(gd);
          // The height hint still takes effect after setLayoutData because the same GridData
          // instance is held by the control.
          gd.heightHint = 200;
        }

        @Override
        public boolean isComplete() {
          // Completion only means the composite has produced a reversed node, whether or not a
          // transformation has succeeded on it.
          if (jSonReverseNode != null) {
            return true;
          }
          return false;
        }

        @Override
        public void handleMessage(String message) {
          try {
            TransactionalEditingDomain domain = TransactionUtil.getEditingDomain(rootNode);
            CompoundCommand cc = new CompoundCommand();
            // The add is queued before the remove, so the container gains the new node before
            // losing the old one; the compound command executes both on the same feature as one
            // undoable step.
            cc.append(new AddCommand(domain, rootNode.eContainer(), MdPackage.eINSTANCE.getMdNode_Node(), JsonReverseDialog.this.composite.jSonReverseNode));
            cc.append(new RemoveCommand(domain, rootNode.eContainer(), MdPackage.eINSTANCE.getMdNode_Node(), rootNode));
            domain.getCommandStack().execute(cc);
            // From here getRoot returns the new node, and the next message replaces it in turn.
            rootNode = JsonReverseDialog.this.composite.jSonReverseNode;
            // Delivery is off while saving, so adapters on the resource get no notifications from
            // the save; it is switched back on right after.
            rootNode.eResource().eSetDeliver(false);
            rootNode.eResource().save(new HashMap<>());
            rootNode.eResource().eSetDeliver(true);
            XpathExpression expr = Util.findXpathExpressions(rootNode, XPATH_JSON_DATA_TO_SCHEMA);
            XPathAction action = new XPathAction(rootNode, expr, XPathAction.transformName(XPATH_JSON_DATA_TO_SCHEMA),
                XPathAction.transformName(XPATH_JSON_DATA_TO_SCHEMA));
            // The transformation runs against the newly saved root node, and its last result
            // becomes both the dialog result and the footer text.
            action.run();
            res = action.getLastResult();
            jsonStructure.setText(res);
          }
          catch (Exception e) {
            // On failure the result is cleared and the error text, or the exception itself when it
            // has none, is shown in the read-only footer.
            res = null;
            jsonStructure.setText(e.getMessage() == null ? e.toString() : e.getMessage());
          }
        }

        @Override
        public void handleIsComplete(boolean complete) {
          getButton(OK).setEnabled(complete);
        }

        @Override
        public void handleErrorMessage(String message) {
          // A null message means no error, so OK is enabled and the footer cleared; any other
          // message disables OK and is shown in the footer.
          getButton(OK).setEnabled(message == null);
          jsonStructure.setText(message == null ? "" : message); //$NON-NLS-1$
        }

        @Override
        public MdNode getRoot() {
          return rootNode;
        }
      };
      composite.setLayoutData(new GridData(GridData.FILL_BOTH));

      return composite;
    }

  }
}
