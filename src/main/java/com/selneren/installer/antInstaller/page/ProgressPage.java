package com.selneren.installer.antinstaller.page;

import org.jdom.Element;

/**
 * This is the progress page, where the target progress is shown. This page
 * type will have the "showTargets" attribute set to false by default.
 * 
 */
public class ProgressPage extends AbstractPage
{

    /* The size to make the progress bar... */
    private int progressSize = 0;

    /**
     * Creates the progress page.
     */
    public ProgressPage()
    {
        pageElement = new Element("page");
        addAttribute("type", "progress");
        // Written at construction, so showTargets="false" is always on the element even if
        // setShowTargets is never called.
        setShowTargets(false);
    }

    /**
     * @see com.selneren.installer.antinstaller.page.Page#getPageType()
     */
    public String getPageType()
    {
        return "progress";
    }

    /**
     * Sets whether or not to show the ant targets. By default
     * no targets are shown. This is of the showTargets attribute of the page
     * element.
     * 
     * @param showTargets
     *            If true, then the target execution will be shown.
     */

    public void setShowTargets(boolean showTargets)
    {
        addAttribute("showTargets", showTargets ? "true" : "false");
    }

    /**
     * Sets the size of the progress bar that is shown, in integer percent form.
     * It will be like 0-100, so if .75 percent then send 75.
     * 
     * @param showSize
     *            The size to make the progress bar. Values should be 0-100.
     */
    public void setProgressSize(int showSize)
    {
        // Not range-checked. The field and the attribute hold the same number, e.g. 75 becomes
        // showProgress="75". Until this is called, getProgressSize returns 0 and no showProgress
        // attribute exists.
        this.progressSize = showSize;
        addAttribute("showProgress", String.valueOf(showSize));
    }

    /**
     * Gets the currently set progress size of the progress bar.
     * 
     * @return The progress bar size. This will be 0-100.
     */
    public int getProgressSize()
    {
        return progressSize;
    }
}
