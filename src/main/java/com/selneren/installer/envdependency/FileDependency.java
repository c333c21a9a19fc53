/*
 * Builds a file-existence dependency from its definition element by turning each child element
 * into a FileBean made from its fileName and filePath attributes. An element with no children, or
 * a child without fileName, makes construction fail with an InstallerException.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;

import java.util.List;

import org.jdom.Element;

/**
 * Dependency on the existence of one or more files. Each child element
 * names a file through its fileName and filePath attributes.
 */
public class FileDependency extends AbstractDependency
{
    private static final Log log = Logging.getLog( FileDependency.class );

    public static final String CLASS_NAME = "FileDependency";

    private static final String FILE_NAME = "fileName";
    private static final String FILE_PATH = "filePath";

    public FileDependency(Element e) throws InstallerException
    {
        try
        {
        	@SuppressWarnings("unchecked")
            List<Element> envElems = e.getChildren();
            // An empty element is rejected here; the exception is caught below and rethrown with a
            // prefix like any bean error.
            if(envElems.size()==0)
                throw new InstallerException("Installer module parsing exception.", 
                        " Element " + FileDependency.CLASS_NAME + " should have at least one element");
            
            for(int i=0; i<envElems.size(); i++)
            {
                Element envElem = envElems.get(i);
                // FileBean throws when fileName is absent; filePath may be null and is then
                // treated as the current directory when checked.
                FileBean bean = new FileBean( envElem.getAttributeValue(FILE_NAME));
                bean.setFilePath(envElem.getAttributeValue(FILE_PATH));
                addChild(bean);                
            }
        }catch(InstallerException ie)
        {
            // The rethrown exception carries only the prefixed message text, not the original
            // exception as its cause.
            throw new InstallerException("Error thrown while constructing bean: "+ie.getMessage());
        }
        
    }
}
