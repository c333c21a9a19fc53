package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.OracleDatabaseConnection;

import java.util.List;

import org.jdom.Element;

/**
 * <b>Title:</b>        OracleTextDependency<p>
 * <b>Description:</b>  This class is used to ensure that Oracle Text is installed
 */
public class OracleTextDependency
extends AbstractDependency {

    private static final Log log = Logging.getLog(OracleTextDependency.class);

    /**
     * The text label of this bean's object as it can be coded in an install
     * bean.
     **/
    public static final String CLASS_NAME = "OracleTextDependency";


    private OracleTextBean.OracleTextInfo textInfo;

    /**
     * Constructor - OracleTextDependency.
     * @param e - XML configuration information.
     * <br><b>Element e should look like the following...</b>
     * <br>...
     * <br>&lt;install beanClass="OracleTextDependency" id="dep_6" version="1.2.0" schemaVersion="2.3"&gt;
     * <br>&lt;envDependency/&gt;
     * <br>&lt;/install&gt;
     */
    public OracleTextDependency(Element e) {

        List<Element> envElems = e.getChildren();

        // An empty element is only logged, so the dependency ends up with no children rather than
        // failing to parse.
        if(envElems.size() == 0) {
            log.error("Installer module parsing exception.",
                                         " Element OracleTextDependency should have at least one element");
        }

        // One bean is added per child element; the children's attributes are never read.
        for(int i = 0; i < envElems.size(); i++) {
            this.addChild(new OracleTextBean());
        }

    }

    /**
     * getDependencyInfo() - return the Oracle Text information that the
     * children of this object are verified against.
     * @return DependencyInfo
     *     The Oracle Text information.
     */
    protected DependencyInfo getDependencyInfo()
    throws InstallerException
    {
        OracleDatabaseConnection resource = null;

        // created on first use from this object's database resource
        if(this.textInfo == null) {

            // The Oracle Text information is built once, on first use, and cached in textInfo.
            resource = (OracleDatabaseConnection)getResource();

            // make sure that the database is Oracle
            if(resource == null) {
                throw new InstallerException("Cannot check for OracleText with" +
                                             " non-Oracle resource.");
            }
            // Construction queries both all_users and the database version, using the same
            // resource.
            this.textInfo = new OracleTextBean.OracleTextInfo(resource);
        }

        return this.textInfo;
    }

}
