/*
 * Builds a JServer dependency from an XML element, turning each child element's version attributes
 * into a JServerBean child. Verification looks up, once per instance, how many DBMS_JAVA objects
 * the Oracle database holds, along with the database version. It fails when that count is zero and
 * otherwise defers to the inherited check. The resource must be an OracleDatabaseConnection.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.OracleDatabaseConnection;

import java.util.List;

import org.jdom.Element;

public class JServerDependency extends AbstractDependency {

    private static final Log log = Logging.getLog (JServerDependency.class);

    public static final String CLASS_NAME = "JServerDependency";
    private static final String MAJOR_VERSION = "majorVersion";
    private static final String MINOR_VERSION = "minorVersion";
    private static final String PATCH_LEVEL = "patchLevel";
    
    /** JServer information object */
    private JServerBean.JServerInfo jsInfo = null;
        
    public JServerDependency (Element e) {
        // Iterate over all direct sub-elements adding it as a child
        List envElems = e.getChildren ();
        // Unlike the other dependencies, an empty element is only logged, so construction
        // completes with no children.
        if (envElems.size () == 0) {
            log.error ("Installer module parsing exception.",
                    " Element " + CLASS_NAME + " should have at least one element");
        }

        for (int i=0; i<envElems.size (); i++) {
            Element envElem = (Element) envElems.get (i);
            // A child missing majorVersion fails in the JServerBean constructor; that child is
            // logged and skipped, while the remaining children are still added.
            try {
                JServerBean bean = new JServerBean (envElem.getAttributeValue (MAJOR_VERSION));
                bean.setMinorVersion (envElem.getAttributeValue (MINOR_VERSION));
                bean.setPatchLevel (envElem.getAttributeValue (PATCH_LEVEL));

                addChild (bean);
            } catch (InstallerException ie) {
                log.error ("Error thrown while constructing bean: " + ie.getMessage ());
            }
        }
    }
    
    @Override
    public boolean verify () throws InstallerException {
        JServerBean.JServerInfo jsInfo = (JServerBean.JServerInfo) getDependencyInfo ();
        // isInstalled is true only when the DBMS_JAVA count query returned more than zero.
        if (!jsInfo.isInstalled ()) {
            log.warn ("This database instance does not have JServer installed.");
            return false;
        }
        return super.verify ();
    }
    
    /**
     * Looks up the JServer information once from the Oracle database resource.
     * 
     * @throws InstallerException If the resource is missing or not an Oracle database connection
     */
    @Override
    protected DependencyInfo getDependencyInfo () throws InstallerException {
        // Built on the first call; later calls return the cached info even if the resource
        // changes.
        if (jsInfo == null) {
            
            OracleDatabaseConnection resource = null;
            try {
                // A resource of another type is reported as an InstallerException instead of a
                // ClassCastException.
                resource = (OracleDatabaseConnection) getResource();
            } catch (ClassCastException cce) {
                // Resource was not castable to an Oracle database connection
                throw new InstallerException ("Cannot cast resource to Oracle DB Connection. Resource invalid: " + cce.getMessage ());
            }
            if (resource == null) {
                // Cannot validate against a non-oracle database
                throw new InstallerException ("Cannot verify JServer on non-Oracle database [" + resource + "].");
            }

            jsInfo = createJServeInfo (resource);            
        }
        
        return jsInfo;
    }

    /**
     * Factory hook so a subclass can supply its own JServerInfo, which queries the connection when
     * it is constructed.
     */
    protected JServerBean.JServerInfo createJServeInfo (OracleDatabaseConnection resource) throws InstallerException {
        return new JServerBean.JServerInfo (resource);
    }
}
