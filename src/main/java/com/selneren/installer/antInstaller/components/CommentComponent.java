/*
 * Wraps a component's display text in a "comment" element as its explanatoryText, with no property
 * attribute. Building the element also marks the stored metadata as not required, so the call
 * changes shared state as well as returning a one-element list.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class CommentComponent implements GraphicalComponent {
	private String compType = "text";
	private ComponentMetadata component = null;

	public List<Element> getAppropriateElements() throws AntInstallerException {

		
		List<AttributeNameAndValue> attrList = new ArrayList<AttributeNameAndValue>();
		attrList.add(new AttributeNameAndValue("explanatoryText", component
				.getDisplayText()));

		if (null == component) {
			throw new AntInstallerException(AntInstallerException.NULL_COMPONENT);
			
		}
		Element textComp = new Element("comment");
		// Clears the required flag on the metadata object that was passed in, so any caller
		// holding the same object sees the change afterwards.
		component.setRequired(false);

		AntInstallerUtils.addAttrList(textComp, attrList);
		List<Element> outComponents = new ArrayList<Element>();
		outComponents.add(textComp);
		return outComponents;
	}

	public void setComponentMetaData(ComponentMetadata component) {
		this.component = component;
	}

	public String getComponentType() {
		return compType;
	}

}
