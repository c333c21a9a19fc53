/*
 * Builds one text input element from metadata. A required field becomes a "validated" element with
 * regex ".+", and any other field becomes a plain "text" element. Property, display text and
 * default value are always written; explanatory text only when the comment is not blank.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class TextComponent implements GraphicalComponent {
	/**
	 * Reported as "text", the same type string the comment handler reports.
	 */
	private String compType = "text";
	private ComponentMetadata component = null;

	public List<Element> getAppropriateElements() throws AntInstallerException {

		List<AttributeNameAndValue> attrList = new ArrayList<AttributeNameAndValue>();
		attrList.add(new AttributeNameAndValue("property", component.getName()));
		attrList.add(new AttributeNameAndValue("displayText", component
				.getDisplayText()));
		attrList.add(new AttributeNameAndValue("defaultValue", component
				.getDefaultValue()));

		// A null or whitespace-only comment leaves out the explanatoryText attribute.
		if (component.getComment() != null && !component.getComment().trim().equals("")) {
			attrList.add(new AttributeNameAndValue("explanatoryText", component
					.getComment()));
		}

		if (null == component) {
			throw new AntInstallerException(AntInstallerException.NULL_COMPONENT);			
		}
		Element textComp = null;		
		// ".+" rejects an empty entry, so a required text field needs at least one character: ""
		// fails and "x" passes.
		if (component.isRequired()) {
			attrList.add(new AttributeNameAndValue("regex", ".+"));
			textComp = new Element("validated");
		}else{			
			textComp = new Element("text");
		}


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
