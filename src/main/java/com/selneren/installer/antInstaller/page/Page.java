package com.selneren.installer.antinstaller.page;

import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.components.GraphicalComponent;

import org.jdom.Element;

/**
 * This is the "page" interface...this is a representation of a "page" in the
 * install process that shows to the user.
 * 
 * 
 */
public interface Page
{

    /**
     * Gets the appropriate page element so that it can be added to the downward
     * document.
     * 
     * @return The page element...depending upon type.
     */
    Element getPageElement();

    /**
     * Gets the page type.
     * 
     * @return The page type. This will be "beginning", "middle", "end",
     * "license", or "progress".
     */
    String getPageType();

    /**
     * Sets the unrendered name for thepage...should be equivalent to the
     * displayed text
     * 
     * @param pageName
     *            The page name.
     */
    void setName(String pageName);

    /**
     * Sets the text that is displayed.
     * 
     * @param plainDisplayText
     *            The plain display text
     */
    void setDisplayText(String plainDisplayText);

    /**
     * Sets the imageResource for this page. This is a string, in correct
     * format, that identifies the resource (logo).
     * 
     * @param imageResource
     *            The image resource in correct format (leading slash etc).
     */
    void setImageResource(String imageResource);

    /**
     * Sets the target for this page.
     * 
     * @param target
     *            The target to show on this page.
     */
    void setTarget(String target);

    /**
     * Set's whether or not the page can overflow.
     * 
     * @param overflow
     *            The overflow string should be either "true" or "false".
     */
    void setOverflow(String overflow);

    /**
     * Sets the resource name...this is good for license pages and the like.
     * 
     * @param resourceName
     *            The resource name.
     */
    void setResourceName(String resourceName);

    /**
     * Adds the specified component to the page.
     * 
     * @param component
     *            The component to add.
     * @throws AntInstallerException
     */
    void addComponent(GraphicalComponent component)
            throws AntInstallerException;

    /**
     * Returns whether or not there are components.
     * 
     * @return whether or not there are components in the installer page.
     */
    boolean hasComponents();

    /**
     * This adds a comment. This will result in a tag of a pseudo type
     * "comment" and in it an attribute "explanatoryText" will be populated with
     * the comment and an attribute "bold" will be set to true, and the "title"
     * attribute will be set to false.
     * 
     * @param commentStr
     *            The comment string.
     */
    void addComment(String commentStr);

}
