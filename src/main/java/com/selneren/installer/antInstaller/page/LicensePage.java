package com.selneren.installer.antinstaller.page;

import org.jdom.Element;

/**
 * A page for holding a license agreement. This page uses the "license" page
 * type.
 * 
 * 
 */
public class LicensePage extends AbstractPage implements Page
{

    /**
     * Creates a license page type.
     */

    public LicensePage()
    {
        pageElement = new Element("page");
        // "license" is both the element type and the getPageType value.
        addAttribute("type", "license");
    }

    /**
     * @see com.selneren.installer.antinstaller.page.Page#getPageType()
     */
    public String getPageType()
    {
        return "license";
    }

    /**
     * Sets the name of the resource that is the license info.
     * 
     * @param resource
     *            The resource name...make sure to check for accuracy...resource
     *            names are case sensitive.
     */
    public void setResource(String resource)
    {
        // This writes "resource", which is separate from the "resourceName" attribute set by the
        // inherited setResourceName, so both can end up on the element.
        addAttribute("resource", resource);
    }

    /**
     * Sets whether or not the license display should use paging.
     * 
     * @param usePaging
     *            "true" or "false".
     */
    public void setUsePaging(String usePaging)
    {
        addAttribute("usePaging", usePaging);
    }
}
