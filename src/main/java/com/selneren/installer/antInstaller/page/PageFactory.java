package com.selneren.installer.antinstaller.page;

import com.selneren.installer.antinstaller.AntInstallerException;

/**
 * Maps display-type names to page classes. Each name equals what the created page returns from
 * getPageType.
 */
public class PageFactory
{
    /**
     * Creates an appropriate page based on the display type specified. The
     * display type can be one of the following:
     * <ul>
     * <li>beginning</li>
     * <li>middle</li>
     * <li>end</li>
     * <li>license</li>
     * <li>progress</li>
     * </ul>
     * If it is not one of those, then this will throw an exception.
     * 
     * @param displayType
     *            The display type. Must be one of the above listed values.
     * @return An appropriate page instance for the display type specified.
     * @throws AntInstallerException
     *             If the type is not one of these...will explode.
     */
    public static Page getPage(String displayType) throws AntInstallerException
    {
        Page thePage = null;
        // Matching is exact and case-sensitive. The constant is on the left, so a null type
        // reaches the exception instead of a NullPointerException.
        if ("beginning".equals(displayType))
        {
            thePage = new BeginningPage();
        }
        else if ("middle".equals(displayType))
        {
            thePage = new MiddlePage();
        }
        else if ("end".equals(displayType))
        {
            thePage = new EndPage();
        }
        else if ("license".equals(displayType))
        {
            thePage = new LicensePage();
        }
        else if ("progress".equals(displayType))
        {
            thePage = new ProgressPage();
        }
        else
        // abandon ship!
        {
            throw new AntInstallerException("Dispaly Type not supported: "
                    + displayType);
        }
        return thePage;
    }
}
