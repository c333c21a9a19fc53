package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.util.List;

import org.jdom.Element;

/**
 * This class is responsible for executing a database object to see if the
 * logged in user has valid privileges.
 *
 */
public class DBPrivilegeDependency extends AbstractDependency {

    private static final Log log = Logging.getLog(DBPrivilegeDependency.class);
    public static final String CLASS_NAME = "DBPrivilegeDependency";
    private static final String PRIVILEGE = "privilege";

    /**
     * Creates the dependency from its XML element.
     * @param e XML Element.
     */
    public DBPrivilegeDependency(Element e) throws InstallerException {
        // Search all elements for dependencyCheck beans.
        try {
            List envElems = e.getChildren();
            // At least one child element is required. This exception is rewrapped by the catch
            // below.
            if (envElems.size() == 0) {
                throw new InstallerException("Installer module parsing exception.", " Element DBPrivilegeDependency should have at least one element");
            }
            // The first child without a privilege attribute aborts construction of the whole
            // dependency.
            for (int i = 0; i < envElems.size(); i++) {
                Element envElem = (Element) envElems.get(i);
                // If the privilege attribute is null then invalid bean.
                DBPrivilegeBean bean = new DBPrivilegeBean(envElem.getAttributeValue(PRIVILEGE));
                addChild(bean);
            }
        } catch (InstallerException ie) {
            throw new InstallerException("Error thrown while constructing bean.", ie);
        }
    }

    /**
     * Retrieve DatabaseResource dependency info.
     *
     * @return DatabaseResource dependency info.
     */
    public DependencyInfo getDependencyInfo() throws InstallerException {
        DatabaseResource resource = (DatabaseResource) getResource();
        // Unlike DBDependency, nothing is cached: every call builds new info and queries the
        // database again.
        DBPrivilegeBean.DBPrivilegeInfo dbprivilegeInfo = new DBPrivilegeBean.DBPrivilegeInfo(resource);
        return dbprivilegeInfo;
    }
}
