/*
 * Turns an XML element into an operating system dependency: each child becomes one OSBean filled
 * from its architecture, name, version and patchLevel attributes, and the running system's OsInfo
 * is what those beans are checked against.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.List;

import org.jdom.Element;

public class OSDependency extends AbstractDependency {

    private static final Log log = Logging.getLog(OSDependency.class);

    public static final String CLASS_NAME = "OSDependency";

    private static final String ARCHITECTURE = "architecture";

    private static final String NAME = "name";

    private static final String VERSION = "version";

    private static final String PATCH_LEVEL = "patchLevel";

    public OSDependency(Element e) {
        List envElems = e.getChildren();
        // An empty element is only logged; construction goes on and the dependency ends up with no
        // beans.
        if (envElems.size() == 0) {
            log.error("Installer module parsing exception.", " Element OSDependency should have at least one element");
        }
        for (int i = 0; i < envElems.size(); i++) {
            Element envElem = (Element) envElems.get(i);
            OSBean bean = new OSBean();
            bean.setArchitecture(envElem.getAttributeValue(ARCHITECTURE));
            bean.setName(envElem.getAttributeValue(NAME));
            // An absent attribute gives null, which verify skips; a version such as "5 Advanced
            // Server" is cut to "5".
            bean.setVersion(envElem.getAttributeValue(VERSION));
            bean.setPatchLevel(envElem.getAttributeValue(PATCH_LEVEL));
            addChild(bean);
        }
    }

    @Override
    protected DependencyInfo getDependencyInfo() throws InstallerException {
        return new OSBean.OsInfo();
    }
}
