package com.selneren.installer.antinstaller.page;

import org.jdom.Element;

/**
 * This is the middle page. A middle page is one in which an input component of
 * some variety is displayed. This will be an input type and the overflow will be
 * set to true.
 */

public class MiddlePage extends AbstractPage implements Page
{

    /**
     * Creates a middle page of the input type.
     */

    public MiddlePage()
    {
        pageElement = new Element("page");
        addAttribute("type", "input");
        // Overflow defaults to "true". setOverflow can replace it later, since the attribute is
        // overwritten, not duplicated.
        addAttribute("overflow", "true");
    }

    /**
     * @see com.selneren.installer.antinstaller.page.Page#getPageType()
     */
    public String getPageType()
    {
        return "middle";
    }
}
