package com.selneren.installer.antinstaller.page;

import org.jdom.Element;

/**
 * The absolute ending page. This will use the "input" type, but will
 * have "canContinue" set to false and "overflow" set to true...
 * 
 * 
 */
public class EndPage extends AbstractPage implements Page
{

    /**
     * Creates an ending page type.
     */

    public EndPage()
    {
        pageElement = new Element("page");
        // The element's type is "input", and the "end" name exists only in getPageType.
        // canContinue set to false is what marks this as the last page.
        addAttribute("type", "input");
        addAttribute("canContinue", "false");
        addAttribute("overflow", "true");
    }

    /**
     * @see com.selneren.installer.antinstaller.page.Page#getPageType()
     */
    public String getPageType()
    {
        return "end";
    }
}
