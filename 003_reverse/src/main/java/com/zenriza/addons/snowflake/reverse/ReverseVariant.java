/*
 * Runs an incremental JDBC reverse for one node whose TYPE_NAME is VARIANT and whose dataStructure
 * is non-empty. The node is reversed within its parent using the node's own reverse method, and
 * rdbms columns that no longer exist are deleted. An invalid context raises ExecuteException with
 * a localized message, and any failure during the reverse is wrapped in ExecuteException.
 */
package com.zenriza.addons.snowflake.reverse;

import com.zenriza.jdbc.editor.JDBCHelper;
import com.zenriza.jdbc.editor.JdbcConnectionNew;
import com.torrimex.md.MdNode;
import com.torrimex.md.custom.IncrementalReverser;
import com.torrimex.md.custom.MdReverse;
import com.torrimex.md.custom.ReverseUtil;
import com.torrimex.md.custom.exception.ExecuteException;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReverseVariant extends JdbcConnectionNew {
  private final Logger logger = LogManager.getLogger(ReverseVariant.class);

  @Override
  public Object run(Object object, String configuration, Map<String, String> params) throws ExecuteException {
    Boolean validContext = null;
    try {
      // concat with an empty string turns the boolean test into the text "true" or "false" for
      // Boolean.valueOf; if evaluation throws, validContext stays null and is treated as invalid.
      String check = ((MdNode) object).evaluate("concat(\"\", @TYPE_NAME='VARIANT' and @dataStructure!='')"); //$NON-NLS-1$
      validContext = Boolean.valueOf(check);
    }
    catch (Exception ex) {
      logger.warn("Unable to check if the context is valid for the reverse variant", ex); //$NON-NLS-1$
    }
    if (validContext != null && validContext) {
      // Try-with-resources closes the connection once the reverse finishes or fails.
      try (Connection conn = JDBCHelper.INSTANCE.createJDBCConnection((MdNode) object)) {
        MdNode mdNode = (MdNode) object;
        MdReverse reverse = ReverseUtil.retrieveMethod(mdNode);
        reverse.setConnection(conn);
        reverse.setConf(configuration);
        reverse.setNode(mdNode);
        reverse.setProperty("deleteUnexistentColumn", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        Map<String, Boolean> incrementalDelete = new HashMap<>();
        incrementalDelete.put("com.torrimex.rdbms.column", true); //$NON-NLS-1$
        Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode = new HashMap<>();
        // The parent is reversed with only this node as target; the empty strategy map adds no
        // custom matching.
        ReverseUtil.incrementalReverse((MdNode) mdNode.eContainer(), reverse, conn, new Object[] { mdNode }, incrementalDelete, reverseMode);
      }
      catch (Exception e) {
        throw new ExecuteException(e);
      }
    }
    else {
      throw new ExecuteException(Messages.ReverseVariant_invalidRequirements);
    }

    // Success always returns null; every failure path throws instead.
    return null;
  }

}
