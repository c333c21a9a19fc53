package com.selneren.installer.antinstaller.page;

import org.jdom.Element;

/**
 * The absolute very first page. This is a splash page, and will show a splash
 * screen.
 * 
 * 
 */
public class BeginningPage extends AbstractPage implements Page
{

    /**
     * Creates a beginning page type.
     */

    public BeginningPage()
    {
        // The element is created first because addAttribute and the overridden setImageResource
        // below both write into it.
        pageElement = new Element("page");
        addAttribute("type", "splash");

        // default to the mv splash
        setImageResource("/resources/MvwcSplash.jpg");
    }

    /**
     * @see com.selneren.installer.antinstaller.page.Page#getPageType()
     */
    public String getPageType()
    {
        return "beginning";
    }

    /**
     * Overrides parent since the image resource for splashes have a different
     * attribute.
     * 
     * @param imageResource
     *            The image resource in correct format (leading slash etc).
     */
    public void setImageResource(String imageResource)
    {
        // The constructor's default call also dispatches here, so the default lands in
        // splashResource and a later call replaces it.
        addAttribute("splashResource", imageResource);
    }
}
