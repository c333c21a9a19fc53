/*
 * Renders a group of radio buttons as one "select" element holding a child "option" element for
 * each option, with text and value taken from parallel lists. The default comes from the metadata
 * or, when that is blank, from the first option. Metadata must be set before
 * getAppropriateElements is called.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.antinstaller.AntInstallerException;
import com.selneren.installer.antinstaller.AntInstallerUtils;
import com.selneren.installer.antinstaller.AttributeNameAndValue;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class RadioButtonGroupCompont implements GraphicalComponent {
	private String compType = "radiobutton";
	private ComponentMetadata component = null;

	public List<Element> getAppropriateElements() throws AntInstallerException {

		List<AttributeNameAndValue> attrList = new ArrayList<AttributeNameAndValue>();
		attrList.add(new AttributeNameAndValue("property", component.getName()));
		attrList.add(new AttributeNameAndValue("displayText", component
				.getDisplayText()));
		// Explanatory text is written even when the comment is empty, unlike the text and password
		// handlers.
		attrList.add(new AttributeNameAndValue("explanatoryText", component
				.getComment()));
		
		String defaultValue = component.getDefaultValue();
		if ( null != defaultValue &&  !defaultValue.trim().equals("") ) {
			attrList.add(new AttributeNameAndValue("defaultValue", component
					.getDefaultValue()));
		}else{
			// Without a usable default the group needs at least one option, and a null or empty
			// list is rejected. Otherwise options ["a","b"] give the default "a".
			List<String> options = component.getOptionsList();
			if(null  == options || options.size() == 0 ){
				throw new AntInstallerException("The number of options for a group of radio buttons should be larger than zero!");
			}
			
			String firstOption = options.get(0);
			attrList.add(new AttributeNameAndValue("defaultValue", firstOption));
		}


		Element radiobuttonComp = new Element("select");

		AntInstallerUtils.addAttrList(radiobuttonComp, attrList);
		List<String> optionList = component.getOptionsList();
		List<String> optionDisplayTextList = component.getOptionsDisplayTextList();
		// Option i takes its text from the display text list at the same index, so both lists must
		// stay in step. Option "en" with text "English" becomes text="English" value="en".
		for (int i = 0; i < optionList.size(); i++) {
			String option = optionList.get(i);
			String optionText = optionDisplayTextList.get(i);					
				
			Element optionElement = new Element("option");
			List<AttributeNameAndValue> optionAttrList = new ArrayList<AttributeNameAndValue>();
			optionAttrList.add(new AttributeNameAndValue("text", optionText));
			optionAttrList.add(new AttributeNameAndValue("value", option));

			AntInstallerUtils.addAttrList(optionElement, optionAttrList);
			radiobuttonComp.addContent(optionElement);
		}

		List<Element> outComponents = new ArrayList<Element>();
		outComponents.add(radiobuttonComp);
		return outComponents;
	}

	public void setComponentMetaData(ComponentMetadata component) {
		this.component = component;
	}

	public String getComponentType() {
		return compType;
	}

}
