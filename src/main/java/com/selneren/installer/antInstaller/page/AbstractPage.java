package com.selneren.installer.antinstaller.page;

import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;
import com.selneren.installer.antinstaller.components.GraphicalComponent;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

/**
 * Implementation of the page interface for the stuff that definitely goes in
 * all of them.
 * 
 */

public abstract class AbstractPage implements Page
{

    /**
     * Null until a subclass constructor creates it. Every setter, addComment and addComponent
     * write into it, so a subclass must assign it before calling any of them.
     */
    protected Element pageElement; // the element

    /**
     * Only addComponent sets this. Comments added by addComment leave it false, and nothing clears
     * it again.
     */
    protected boolean hasComponents = false;

    /**
     * Gets the appropriate page element so that it can be added to the downward
     * document.
     * 
     * @return The page element...depending upon type.
     */
    public Element getPageElement()
    {
        return pageElement;
    }

    /**
     * Adds the specified component to the page.
     * 
     * @param component
     *            The component to add.
     * @throws AntInstallerException
     */
    public void addComponent(GraphicalComponent component)
            throws AntInstallerException
    {
        // just add the appropriate elements of the component
        pageElement.addContent(component.getAppropriateElements());

        // Set only after the component's elements were added, so a throw from
        // getAppropriateElements leaves the flag unchanged.
        hasComponents = true;

    }

    /**
     * This adds a comment. This will result in a tag of a pseudo type
     * "comment" and in it an attribute "explanatoryText" will be populated with
     * the comment and an attribute "bold" will be set to true, and the "title"
     * attribute will be set to false.
     * 
     * @param commentStr
     *            The comment string.
     */
    public void addComment(String commentStr)
    {
        // add comment bit
        List attrList = new ArrayList();
        // Values are the strings "true" and "false", as the attribute setters take them, not
        // booleans.
        attrList.add(new AttributeNameAndValue("explanatoryText", commentStr));
        attrList.add(new AttributeNameAndValue("bold", "true"));
        attrList.add(new AttributeNameAndValue("title", "false"));

        // The comment becomes its own child element of the page, appended after the existing
        // content, so the order of calls is the order in the document.
        Element commentComp = new Element("comment");
        AntInstallerUtils.addAttrList(commentComp, attrList);
        pageElement.addContent(commentComp);
    }

    /**
     * Returns whether or not there are components.
     * 
     * @return whether or not there are components in the installer page.
     */
    public boolean hasComponents()
    {
        return hasComponents;
    }

    /**
     * Sets the unrendered name for thepage...should be equivalent to the
     * displayed text
     * 
     * @param pageName
     *            The page name.
     */
    public void setName(String pageName)
    {
        addAttribute("name", pageName);
    }

    /**
     * Sets the text that is displayed.
     * 
     * @param displayText
     *            The display text
     */
    public void setDisplayText(String displayText)
    {
        addAttribute("displayText", displayText);
    }

    /**
     * Sets the image resource for this page.
     * 
     * @param imageResource
     *            The image resource in correct format (leading slash etc).
     */
    public void setImageResource(String imageResource)
    {
        addAttribute("imageResource", imageResource);

    }

    /**
     * Sets the target for this page.
     * 
     * @param target
     *            The target to show on this page.
     */
    public void setTarget(String target)
    {
        addAttribute("target", target);
    }

    /**
     * Sets whether or not this page can overflow.
     * 
     * @param overflow
     *            The overflow string should be either "true" or "false".
     */
    public void setOverflow(String overflow)
    {
        addAttribute("overflow", overflow);
    }

    /**
     * Sets the resource name...this is good for license pages and the like.
     * 
     * @param resourceName
     *            The resource name.
     */
    public void setResourceName(String resourceName)
    {
        addAttribute("resourceName", resourceName);
    }

    /**
     * Adds the given attribute to the element.
     * 
     * @param name
     * @param value
     */
    public void addAttribute(String name, String value)
    {
        // JDOM replaces an attribute of the same name, so calling a setter twice keeps only the
        // last value.
        pageElement.setAttribute(new Attribute(name, value));
    }
}
