package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.util.List;

import org.jdom.Element;

/**
 * This class is responsible for executing a database version check.
 */
public class DBDependency extends AbstractDependency {

    private static final Log log = Logging.getLog(DBDependency.class);
    public static final String CLASS_NAME = "DBDependency";
    private static final String NAME = "name";
    private static final String MAJOR_VERSION = "majorVersion";
    private static final String MINOR_VERSION = "minorVersion";
    private static final String PATCH_LEVEL = "patchLevel";
    private static final String REVISION_LEVEL = "revisionLevel";
    /**
     * Built once and then reused by getDependencyInfo, so every later verify sees the database
     * state read on the first call.
     */
    private DependencyInfo dbInfo;

    /**
     * Creates the dependency from its XML element.
     *
     * @param e XML Element.
     */
    public DBDependency(Element e) throws InstallerException {
        try {
            // JDOM returns direct child elements only. Each child becomes one DBBean.
            List envElems = e.getChildren();
            // An element with no children is rejected. The exception is caught and rewrapped
            // below, so callers see the outer message with this one as its cause.
            if (envElems.size() == 0) {
                throw new InstallerException("Installer module parsing exception.", " Element DBDependency should have at least one element");
            }
            for (int i = 0; i < envElems.size(); i++) {
                Element envElem = (Element) envElems.get(i);
                // getAttributeValue returns null for an absent attribute, and that null is passed
                // on unchanged.
                DBBean bean = new DBBean(envElem.getAttributeValue(NAME));
                bean.setMajorVersion(envElem.getAttributeValue(MAJOR_VERSION));
                bean.setMinorVersion(envElem.getAttributeValue(MINOR_VERSION));
                bean.setPatchLevel(envElem.getAttributeValue(PATCH_LEVEL));
                bean.setRevisionLevel(envElem.getAttributeValue(REVISION_LEVEL));
                addChild(bean);
            }
        } catch (InstallerException ie) {
            throw new InstallerException("An error occurred while constructing a bean.", ie);
        }
    }

    /**
     * Check version of database resource and confirm if database resource is valid.
     *
     * @return true if database resource is valid and version is acceptable.
     * @throws InstallerException
     */
    public boolean verify() throws InstallerException {
        // The cast holds because createDbInfo is declared to return DBBean.DbInfo. An override of
        // getDependencyInfo must keep returning that type.
        DBBean.DbInfo dbInfo = (DBBean.DbInfo) getDependencyInfo();
        // Verify database is a valid database.
        if (!dbInfo.isValidDatabase()) {
            log.warn("Unable to connect to database to check version.");
            return false;
        }
        return super.verify();
    }

    /**
     * Retrieve DatabaseResource dependency info.
     *
     * @return DatabaseResource dependency info.
     */
    protected DependencyInfo getDependencyInfo() throws InstallerException {
        // The info is built lazily. If createDbInfo throws, the field stays null and the next call
        // tries again.
        if (dbInfo == null) {
            // A resource that is not a DatabaseResource fails here with a ClassCastException.
            dbInfo = createDbInfo((DatabaseResource) getResource());
        }

        return dbInfo;
    }

    /** 
     *  Return a new instance of DBInfo
     */
    protected DBBean.DbInfo createDbInfo(DatabaseResource resource) throws InstallerException {
        // Subclasses can override this to supply their own DbInfo for the resource.
        return new DBBean.DbInfo(resource);
    }
}
