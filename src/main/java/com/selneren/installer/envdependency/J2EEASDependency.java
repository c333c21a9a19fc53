/*
 * Builds an application-server version dependency from an XML element, turning each child
 * element's majorVersion, minorVersion and patchLevel attributes into a J2EEASBean child. At
 * verify time it gets server information from the dependency's resource, which must be an
 * ApplicationServerResource. That information is cached for the life of this object. The inherited
 * check runs only when that information reports the server as installed.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.ApplicationServerResource;

import java.util.List;

import org.jdom.Element;

/** Checks the application server version */
public class J2EEASDependency extends AbstractDependency {

    private static final Log log = Logging.getLog (J2EEASDependency.class);
    
    public static final String CLASS_NAME = "J2EEASDependency";
    /**
     * Attribute names read from each child element; they are protected so a subclass parsing the
     * same element format can reuse them.
     */
    protected static final String MAJOR_VERSION = "majorVersion";
    protected static final String MINOR_VERSION = "minorVersion";
    protected static final String PATCH_LEVEL = "patchLevel";
    
    /** Application server version information object */
    private J2EEASBean.J2EEInfo eeInfo = null;
    
    public J2EEASDependency (Element e) throws InstallerException {
        
        try {
            List envElems = e.getChildren ();
            // An element with no children is rejected, since there would be no version to compare
            // the server against.
            if (envElems.size () == 0) {
                throw new InstallerException ("Installer module parsing exception.",
                        " Element J2EEASDependency should have at least one element");
            }

            // Iterate over all direct sub-elements adding it as a child
            for (int i=0; i<envElems.size (); i++) {
                Element envElem = (Element) envElems.get (i);

                J2EEASBean bean = new J2EEASBean ();
                bean.setMajorVersion (envElem.getAttributeValue (MAJOR_VERSION));
                bean.setMinorVersion (envElem.getAttributeValue(MINOR_VERSION));
                bean.setPatchLevel(envElem.getAttributeValue (PATCH_LEVEL));

                addChild (bean);
            }
        } catch (InstallerException ie) {
            // Rewraps the error with a message naming this dependency; only the message text of
            // the caught exception is carried over.
            throw new InstallerException("An exception was thrown while constructing the J2EEASDependency: " + ie.getMessage());
        }
    }
    
    
    /**
     * Checks that the application server could be reached before verifying the versions.
     */
    @Override
    public boolean verify () throws InstallerException {
        J2EEASBean.J2EEInfo eeInfo = (J2EEASBean.J2EEInfo) getDependencyInfo ();
        // When the server is not reported as installed, no version child is consulted and the
        // result is false.
        if (!eeInfo.isInstalled ()) {
            log.warn ("Unabe to connect to application server to verify version.");
            return false;
        } else {
            return super.verify ();
        }
        
    }
    
    @Override
    protected DependencyInfo getDependencyInfo() throws InstallerException {
        // The info is built on the first call and reused afterwards, even if the resource is
        // changed later.
        if (eeInfo == null) {
            
            ApplicationServerResource resource = null;
            try {
                // A resource of another type surfaces as an InstallerException rather than a
                // ClassCastException.
                resource = (ApplicationServerResource) getResource();
            } catch (ClassCastException cce) {
                throw new InstallerException("Resource was not properly established and caused an exception: " + cce.getMessage());
            }
            if (resource == null) {
                throw new InstallerException("Cannot verify Application Server instance [" + resource + "].");
            } else {
                eeInfo = createJ2eeInfo (resource);
            }
        }
        return eeInfo;
    }
    
    /**
     * Factory hook so a subclass can supply its own J2EEInfo for the given resource.
     */
    protected J2EEASBean.J2EEInfo createJ2eeInfo (ApplicationServerResource resource) throws InstallerException {
        return new J2EEASBean.J2EEInfo (resource);
    }
}
