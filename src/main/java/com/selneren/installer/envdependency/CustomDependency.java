/*
 * Builds a dependency from a JDOM element whose every child element describes a Java class to
 * load; each becomes a CustomJavaDefBean child, checked under the inherited verify.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.List;

import org.jdom.Element;

public class CustomDependency extends AbstractDependency {

    private static final Log log = Logging.getLog(CustomDependency.class);
    
    public static final String CLASS_NAME = "CustomDependency";

    private static final String CLASSNAME = "className";

    private static final String ARGUMENTS = "arguments";

    private static final String ARGUMENT_TYPES = "argumentTypes";

    public CustomDependency(Element e) throws InstallerException {

        List envElems = e.getChildren();

        // At least one child element is required; the child elements' names are not checked.
        if (envElems.size() == 0) {
            throw new InstallerException(
                    "Installer module parsing exception.",
                    " Element CustomDependency should have at least one element");
        }

        for (int i = 0; i < envElems.size(); i++) {
            Element envElem = (Element) envElems.get(i);

            CustomJavaDefBean bean = new CustomJavaDefBean();
            // Attributes are copied as raw strings, null when absent; class loading and argument
            // parsing happen only when the bean is verified.
            bean.setClassName(envElem.getAttributeValue(CLASSNAME));
            bean.setArgumentTypes(envElem.getAttributeValue(ARGUMENT_TYPES));
            bean.setArguments(envElem.getAttributeValue(ARGUMENTS));

            addChild(bean);
        }
    }
}
