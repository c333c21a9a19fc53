/*
 * Renders a selection list as a "large-select" element with one "option" child per option value,
 * labelled from the matching display text. The default is the metadata's non-blank default value,
 * or else the first option. The metadata must be set first. The lists are raw types, so each entry
 * is cast to String.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class SelectComponent implements GraphicalComponent {
	private String compType = "select";
	private ComponentMetadata component = null;
	public List getAppropriateElements() throws AntInstallerException {
		List attrList = new ArrayList();
		attrList
				.add(new AttributeNameAndValue("property", component.getName()));
		attrList.add(new AttributeNameAndValue("displayText", component
				.getDisplayText()));
		attrList.add(new AttributeNameAndValue("explanatoryText", component
				.getComment()));
		if (component.getDefaultValue() != null
				&& !component.getDefaultValue().trim().equals("")) {
			attrList.add(new AttributeNameAndValue("defaultValue", component
					.getDefaultValue()));
		}else{
			// When no default is set, a null or empty options list raises AntInstallerException,
			// so options are required in that case. When a default is set, no options are needed.
			List options = component.getOptionsList();
			if(null  == options || options.size() == 0 ){
				throw new AntInstallerException("The number of options for a group of select elements should be larger than zero!");
			}
			
			String firstOption = (String)options.get(0);
			attrList.add(new AttributeNameAndValue("defaultValue", firstOption));
		}

		Element select = new Element("large-select");
		AntInstallerUtils.addAttrList(select, attrList);
		List optionList = component.getOptionsList();
		List optionTextList = component.getOptionsDisplayTextList();
		// This null check lets a select that has a default but no options list come out as an
		// element with no children.
		if (null != optionList) {
			for (int i = 0; i < optionList.size(); i++) {
				String option = (String) optionList.get(i);
				// The display text at the same index labels each option value.
				String optionText = (String) optionTextList.get(i);
				Element optionElement = new Element("option");
				List optionAttrList = new ArrayList();
				optionAttrList.add(new AttributeNameAndValue("text", optionText));
				optionAttrList.add(new AttributeNameAndValue("value", option));
				AntInstallerUtils.addAttrList(optionElement, optionAttrList);
				select.addContent(optionElement);

			}
		}
		List outComponents = new ArrayList();
		outComponents.add(select);
		return outComponents;
	}

	public void setComponentMetaData(ComponentMetadata component) {
		this.component = component;
	}

	public String getComponentType() {
		return compType;
	}
	

}
