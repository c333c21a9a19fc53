package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.DatabaseResource;

import java.util.List;

import org.jdom.Element;

/**
 * This class implements Oracle XDB framework installation dependency checks.
 **/
public class OracleXDBDependency extends AbstractDependency {
  private static final Log log = Logging.getLog(OracleXDBDependency.class);

  public static final String CLASS_NAME = "OracleXDBDependency";

  /**
	 * Constructor for OracleXDBDependency
	 *
	 * @param e Element
	 * @throws InstallerException thrown if there is a parsing exception 
	 */
  @SuppressWarnings("unchecked")
  public OracleXDBDependency(Element e) throws InstallerException {
    /*
		 * Take the element information in the constructor
		 */

    List envElems = e.getChildren();
    // An element with no children is rejected, so every instance ends up with at least one child
    // check.
    if (envElems.size() == 0) {
      throw new InstallerException("Installer module parsing exception.",
          " Element OracleXDBDependency should have at least one element");
    }

    // Only the number of child elements is used here. One OracleXDBBean is added per child, and
    // the children's contents are not read.
    for (int i = 0; i < envElems.size(); i++) {
      OracleXDBBean dependencyElement = new OracleXDBBean();
      this.addChild(dependencyElement);
    }
  }

  @Override
  protected DependencyInfo getDependencyInfo() throws InstallerException {
    // getResource() must return a DatabaseResource here, otherwise the cast throws
    // ClassCastException.
    DatabaseResource resource = (DatabaseResource) this.getResource();

    OracleXDBBean.XdbInfo oraclexdbinfo = new OracleXDBBean.XdbInfo(resource);
    return oraclexdbinfo;
  }
}
