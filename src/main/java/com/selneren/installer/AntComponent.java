/*
 * Wraps an installer-module XML element that must be named antComponent or dbComponent, recording
 * which one it is and keeping its child elements as the body. Both kinds report isAntComponent as
 * true, and isDbComponent tells them apart. The children can be returned as a list or serialized
 * to one XML string.
 */
package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.List;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class AntComponent implements InstructionComponent {
    public static String ANT_COMPONENT = "antComponent";
    public static String DB_COMPONENT = "dbComponent";
    
    private static final Log log = Logging.getLog(AntComponent.class);
    private boolean isDBComponent;
    
    private List children;
    
    public AntComponent(Element e) throws InstallerException {               
        if(ANT_COMPONENT.equals(e.getName())) {
            isDBComponent = false;
        } else if(DB_COMPONENT.equals(e.getName())) {
            isDBComponent = true;
        } else {
            throw new InstallerException("Installer module parsing exception.", 
                    e.getName() + " is not a valid Ant component");
        }
        // An element with no child elements is rejected, so a successfully built object never
        // holds an empty body.
        children = e.getChildren();
        if(children == null || children.size() == 0) {
            throw new InstallerException("Installer module parsing exception.", 
                    "Ant components require a body.");
        }
    }
    
    public boolean isAntComponent() { 
        return true;
    }
    
    public boolean isDbComponent() { 
        return isDBComponent;
    }
    
    public List getChildren() {
        return children;
    }
    
    /**
     * Serializes the child elements in order into one string, using the given outputter's format
     * settings.
     */
    public String getChildren(XMLOutputter xmlo) {
        return xmlo.outputString(children);        
    }    
}
