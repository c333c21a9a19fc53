/*
 * Produces one path-picker element from component metadata, choosing a "file" or a "directory"
 * element through the overridable isDirectory check. Subclasses change only that check. The
 * attribute list is built here: property, display text, checkExists set to false, optional
 * explanatory text, and both default attributes.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class FileComponent implements GraphicalComponent {
	protected String compType = "directory";
	protected ComponentMetadata component = null;

	public List<Element> getAppropriateElements() {

		List<AttributeNameAndValue> attrList = new ArrayList<AttributeNameAndValue>();
		attrList.add(new AttributeNameAndValue("property", component.getName()));
		attrList.add(new AttributeNameAndValue("displayText", component
				.getDisplayText()));
		Element comp = null;
		// Directory elements also get create="true"; plain file elements do not.
		if (this.isDirectory()) {
			attrList.add(new AttributeNameAndValue("create", "true"));
			comp = new Element("directory");
		} else {
			comp = new Element("file");
			
		}
		attrList.add(new AttributeNameAndValue("checkExists", "false"));	
		String comment = component.getComment();
		if ( null != comment &&  !comment.trim().equals("")) {
			attrList.add(new AttributeNameAndValue("explanatoryText", component
					.getComment()));
		}
		
		// A non-blank default fills both defaultValue and defaultValueWin with the same text. A
		// null or blank default puts the user.home system property in both instead.
		String defaultValue = component.getDefaultValue();
		if ( null != defaultValue &&  !defaultValue.trim().equals("")) {
			attrList.add(new AttributeNameAndValue("defaultValue", component
					.getDefaultValue()));
			attrList.add(new AttributeNameAndValue("defaultValueWin", component
					.getDefaultValue()));
		}else{
			attrList.add(new AttributeNameAndValue("defaultValue", System.getProperty("user.home")));
			attrList.add(new AttributeNameAndValue("defaultValueWin", System.getProperty("user.home")));
			
		}

		AntInstallerUtils.addAttrList(comp, attrList);
		List<Element> outComponents = new ArrayList<Element>();
		outComponents.add(comp);

		return outComponents;
	}

	public void setComponentMetaData(ComponentMetadata component) {
		this.component = component;

	}

	public String getComponentType() {
		return compType;
	}

	/**
	 * Overriding this to return true is the only thing that separates a directory handler from
	 * this one.
	 */
	public boolean isDirectory() {
		return false;
	}
}
