/*
 * Builds the Oracle AQ dependency from an XML element; its info comes from querying the database
 * held as this dependency's resource.
 */
package com.selneren.installer.envdependency;

import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.util.List;

import org.jdom.Element;

public class OracleAQDBDependency extends AbstractDependency {


    public static final String CLASS_NAME = "OracleAQDBDependency";

    /**
     * Instantiates the Oracle AQ dependency based on the parsed xml element.
     *
     * @param e - a xml element describing the dependency
     */
    public OracleAQDBDependency(Element e) throws InstallerException {
        List<Element> envElems = e.getChildren();
        // An element with no children aborts construction.
        if (envElems.size() == 0) {
            throw new InstallerException("Installer module parsing exception."
                    , " Element OracleAQDBDependency should have at least one element");
        }
        for (Element element : envElems) {
            // One bean per child; the child's attributes are not read.
            addChild(new OracleAQDBBean());
        }
    }

    @Override
    protected DependencyInfo getDependencyInfo() throws InstallerException {
        // The resource must be a DatabaseResource; a null one makes OracleAQInfo throw
        // DB_RES_MISSING_ERROR.
        return new OracleAQDBBean.OracleAQInfo((DatabaseResource) this.getResource());

    }

}
