/*
 * Builds a JDK dependency from an XML element, turning each child element's majorVersion,
 * minorVersion, patchLevel, osName and osVersion attributes into a JDKBean child. Verification
 * first requires that the Java runtime behind the ApplicationServerResource is a full JDK, meaning
 * JdkInfo found javac under its bin directory. If it is not, NOT_JDK is recorded as the error
 * message and the check fails. Only then does it defer to the inherited check. The JdkInfo is
 * cached and rebuilt whenever the resource object differs from the one it was built from.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.ApplicationServerResource;

import java.util.List;

import org.jdom.Element;

public class JDKDependency extends AbstractDependency {

    private static final Log log = Logging.getLog (JDKDependency.class);

    private static final String CLASS_NAME = "JDKDependency";
    private static final String MAJOR_VERSION = "majorVersion";
    private static final String MINOR_VERSION = "minorVersion";
    private static final String PATCH_LEVEL = "patchLevel";
    private static final String OS_NAME = "osName";
    private static final String OS_VERSION = "osVersion";
    
    public static final String NOT_JDK = "Java instance running application server is not considered a JDK.";

    private JDKBean.JdkInfo jdkInfo = null;
    
    /** Create a new JDK Dependency */
    public JDKDependency (Element e) throws InstallerException {
        // Iterate over all direct sub-elements adding it as a child
        
        List envElems = e.getChildren ();
        // An empty element is both logged and rejected.
        if (envElems.size () == 0) {
            log.error ("Installer module parsing exception.",
                       " Element " + CLASS_NAME + " should have at least one element");
            throw new InstallerException ("Installer module parsing exception.",
                                             " Element " + CLASS_NAME + " should have at least one element");
        }

        for (int i=0; i<envElems.size (); i++) {
            Element envElem = (Element) envElems.get (i);

            // A missing majorVersion attribute yields null, which the JDKBean constructor rejects;
            // the error is logged and rethrown, so one bad child aborts the whole dependency. The
            // attribute values act as regular expressions in JDKBean.verify, and null ones are
            // skipped there.
            try {
                // Create a new JDK bean, the major version MUST be present (or else exception thrown)
                JDKBean bean = new JDKBean (envElem.getAttributeValue (MAJOR_VERSION));
                bean.setMinorVersion (envElem.getAttributeValue (MINOR_VERSION));
                bean.setPatchLevel (envElem.getAttributeValue (PATCH_LEVEL));
                bean.setOSName (envElem.getAttributeValue (OS_NAME));
                bean.setOSVersion (envElem.getAttributeValue (OS_VERSION));

                addChild (bean);
            } catch (InstallerException ie) {
                log.error ("Error encountered while constructing bean: " + ie.getMessage ());
                throw (ie);
            }
        }
    }

    @Override
    public boolean verify () throws InstallerException {
        // Regardless of the child elements, the application server must run on a JDK
        JDKBean.JdkInfo jdkInfo = (JDKBean.JdkInfo) getDependencyInfo ();
        if (!jdkInfo.isJdk ()) {
            log.warn (NOT_JDK);
            // The message is stored so the reason for the failure can be reported later, not just
            // logged.
            setErrorMessage (new StringBuffer (NOT_JDK));
            return false;
        }

        return super.verify ();
    }
    
    /**
     * Gets the JDK information of the application server resource
     */
    @Override
    protected DependencyInfo getDependencyInfo() throws InstallerException {
        // The comparison is by reference, so a different resource object, even an equal one,
        // forces a fresh lookup.
        if (jdkInfo == null ||
                (jdkInfo.getAssociatedResource() != getResource()) ) {
            // NULL happens first time through or the associated resource changed
            
            ApplicationServerResource resource = null;
            try {
                resource = (ApplicationServerResource) getResource ();
            } catch (ClassCastException cce) {
                // A resource of another type is reported as an InstallerException instead of a
                // ClassCastException.
                throw new InstallerException ("Unable to verify JDK resource without application server.");
            }
            
            if (resource == null) {
                throw new InstallerException ("Cannot verify JDK instance without specifying an application server as a resource.");
            }
            // JdkInfo splits the version at its last dot and last underscore, so for example
            // 1.6.0_45 gives major 1.6, minor 0 and patch 45.
            jdkInfo = new JDKBean.JdkInfo ((ApplicationServerResource) getResource());
        }
        
        return jdkInfo;
    }
}
