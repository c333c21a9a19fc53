package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.OracleDatabaseConnection;
import com.selneren.installer.resource.OracleEBSInstance;

import java.util.List;

import org.jdom.Element;

/**
 * <b>Title:</b>        OracleEBSDependency<p>
 * <b>Description:</b>  This class is used to ensure that Oracle E-Business Suite is
 * installed and it also allows for an optional version specification based on
 * the module patch level versioning system.<p>
 */
public class OracleEBSDependency
extends AbstractDependency {

    private static final Log log = Logging.getLog(OracleEBSDependency.class);

    /**
     * The text label of this bean's object as it can be coded in an install
     * bean.
     **/
    public static final String CLASS_NAME = "OracleEBSDependency";

    protected static final String RESOURCE_ID = "resourceID";

    protected static final String EBS_RESOURCE = "EBSResource";

    private static final String VERSION = "version";

    private static final String PATCH_LEVEL = "patchLevel";

    private static final String MINI_PACK_LEVEL = "miniPackLevel";

    private static final String PACK_NAME = "packName";

    /*
     * This is the name of the Oracle EBS resource in the resource
     * configuration file.
     */
    private String ebsResource;

    private OracleEBSBean.EbsInfo ebsInfo;

    /**
     * Constructor - EBSDependency
     * @param e - XML configuration information.
     * <br><b>Element e should look like the following...</b>
     * <br>...
     * <br>&lt;install beanClass="OracleEBSDependency" id="dep_5" version="1.2.0" schemaVersion="2.3" resourceID="DB-1" EBSResource="ebs_5"&gt;
     * <br>&lt;envDependency version="11.x" patchLevel="ATP.D"/&gt;
     * <br>&lt;envDependency version="11.x" patchLevel="AMS.F"/&gt;
     * <br>&lt;/install&gt;
     * @throws InstallerException
     *     Thrown for errors parsing the XML tree fragment.
     */
    public OracleEBSDependency(Element e)
    throws InstallerException {

        // Every child element becomes one OracleEBSBean, whatever its tag name.
        List envElems = e.getChildren();

        if(envElems.size() == 0) {
            throw new InstallerException("Installer module parsing exception.",
                                         " Element OracleEBSDependency should have at least one element");
        }

        // resourceID is only checked for presence here. A missing or blank value stops parsing
        // before any child bean is created.
        if(e.getAttributeValue(RESOURCE_ID) == null ||
           "".equals(e.getAttributeValue(RESOURCE_ID).trim())) {
            throw new InstallerException("Required database connection resource is null.  " +
                        "Check to see if resourceId is properly set.  resourceId = " +
                        e.getAttributeValue(RESOURCE_ID));
        }

        // This names the entry in EnvDependencyFactory's resource map that createEBSConnection
        // later reads the EBS user and password from.
        setEbsResource(e.getAttributeValue(EBS_RESOURCE));

        if(ebsResource == null || "".equals(ebsResource.trim())) {
            throw new InstallerException("Required EBS Connection resource not found.  " +
                        "EBSResource = " + ebsResource);
        }

        // Attributes missing on a child stay null in the bean. A child with no packName therefore
        // checks the overall release version.
        for(int i = 0; i < envElems.size(); i++) {
            Element envElem = (Element)envElems.get(i);

            OracleEBSBean bean = new OracleEBSBean();
            bean.setPackName(envElem.getAttributeValue(PACK_NAME));
            bean.setVersion(envElem.getAttributeValue(VERSION));
            bean.setPatchLevel(envElem.getAttributeValue(PATCH_LEVEL));
            bean.setMiniPackLevel(envElem.getAttributeValue(MINI_PACK_LEVEL));

            this.addChild(bean);
        }

    }

    /**
     * setEbsResource - this method is called to set this object's related
     * ebsResource name parameter.
     * @param ebsResource - the name of the ebs resource for this object's
     * verification.
     */
    protected void setEbsResource(String ebsResource) {
        this.ebsResource = ebsResource;
    }

    /**
     * getEbsResource - this method is called to get the name of the EBS
     * resource configuration name that this object is using for its verification.
     * @return String - the name of the ebs resource for this object's
     * verification.
     */
    protected String getEbsResource() {
        return this.ebsResource;
    }

    /**
     * verify - this method overrides the base class and before validating
     * children, this method makes sure that the EBS instance is installed at
     * all.
     * @return boolean - true if EBS is installed and the children were validated properly.
     * @throws InstallerException
     *     Thrown when there was a problem in either verifying the dependencies
     * <br>or getting the infobase information.
     */
    public boolean verify()
    throws InstallerException {

        OracleEBSBean.EbsInfo ebsInfo = (OracleEBSBean.EbsInfo)getDependencyInfo();

        // An absent release version short-circuits the check, so no child bean is verified and
        // only a warning is logged.
        if(!ebsInfo.isInstalled()) {
            log.warn("E-Business Suite (EBS) is not installed.");
            return false;
        }
        return super.verify();
    }

    /**
     * getDependencyInfo() - return the EBS information that the children of
     * this object are verified against; it is created on first use.
     * @return DependencyInfo - the Oracle E-Business Suite information.
     */
    protected DependencyInfo getDependencyInfo()
    throws InstallerException
    {
        OracleDatabaseConnection resource = null;

        // The EBS information is queried once and cached; later calls reuse it even if the
        // resource changes.
        if(this.ebsInfo == null) {
            try {
                // A resource that is not an OracleDatabaseConnection surfaces as an
                // InstallerException rather than a ClassCastException.
                resource = (OracleDatabaseConnection)getResource();
            } catch(ClassCastException cce) {
                throw new InstallerException(cce);
            }

            // make sure that the database is Oracle
            if(resource == null) {
                throw new InstallerException("Cannot verify Oracle E-Business Suite" +
                                             " (EBS) on non-Oracle database [" +
                                             resource + "].");
            }

            // This is the only place the cache is filled. Any InstallerException from the queries
            // leaves ebsInfo null, so the next call retries.
            this.ebsInfo = createOracleEbsInfo(createEBSConnection());
        }

        return this.ebsInfo;
    }

    /**
     * createOracleEbsInfo - this method is called to obtain dependency information
     * <br>related to the Oracle eBusiness Suite.
     * @param resource - the database connection information to the repository instance
     * <br>for the eBusiness apps.
     * @return OracleEbsInfo - the infobase object based on the parameter information.
     * @throws InstallerException
     *     Thrown for errors creating the EbsInfo object.
     */
    protected OracleEBSBean.EbsInfo createOracleEbsInfo(OracleDatabaseConnection resource)
    throws InstallerException {
        return new OracleEBSBean.EbsInfo(createEBSConnection());
    }

    /**
     * createEBSConnection - this method is called to grab the EBS resource
     * JDBC configuration information and alter this object's database connection
     * to point to an EBS instance.  The resulting connection or connection properties
     * can be used to obtain dependency information.
     * @return OracleDatabaseConnection - the JDBC configuration information.
     * @throws InstallerException
     *     Thrown for errors when parsing the resource xml configuration.
     */
    protected OracleDatabaseConnection createEBSConnection()
    throws InstallerException {
        // the ebs repository instance
        OracleEBSInstance ebsResource = (OracleEBSInstance)EnvDependencyFactory.
                                        getEnvDepResources().
                                        get(getEbsResource());

        // the database connection this dependency was configured with
        OracleDatabaseConnection odbc = (OracleDatabaseConnection)this.getResource();
        // a copy of that database connection, except that it uses the EBS
        // user/password information stored in the resource configuration
        // file.
        OracleDatabaseConnection ebsConnection = new OracleDatabaseConnection();
        // copy the non-specific properties over.
        ebsConnection.setName(odbc.getName());
        // Only the credentials come from the EBS resource; every connection target below is copied
        // from this dependency's own database connection.
        ebsConnection.setUser(ebsResource.getUser());
        ebsConnection.setPassword(ebsResource.getPassword());
        // The new connection reaches the same host, port and SID as the configured one, so EBS
        // tables are read from that same database as the EBS user.
        ebsConnection.setTablespace(odbc.getTablespace());
        ebsConnection.setIndexspace(odbc.getIndexspace());
        ebsConnection.setDbType(odbc.getDbType());
        ebsConnection.setHost(odbc.getHost());
        ebsConnection.setPort(odbc.getPort());
        ebsConnection.setSid(odbc.getSid());

        return ebsConnection;
    }

}
