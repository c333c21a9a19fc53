package com.selneren.installer;

import com.selneren.installer.antinstaller.AntInstallerException;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class has been implemented as Metadata for 
 * Question Elements (Each child element of Question element in 
 * Xml module.
 */
public class ComponentMetadata

{
	
	
	// different types of components
	public final static String COMPONENT_TYPE_DIRECTORY = "directory";

  public final static String COMPONENT_TYPE_FILE = "file";
	
	public final static String COMPONENT_TYPE_RADIO_BUTTON = "radiobutton";

	public final static String COMPONENT_TYPE_CHECK_BOX = "checkbox";

	public final static String COMPONENT_TYPE_TEXT = "text";

	public final static String COMPONENT_TYPE_PASSWORD = "password";

	public final static String COMPONENT_TYPE_SELECT = "select";

	public final static String COMPONENT_TYPE_COMMENT = "comment";

  public final static String COMPONENT_TYPE_CHECK_BOX_EX = "xcheckbox";

	private String name;

	private String type;

  private List<String> optionsList;


  private List<String> optionDisplayTextList;

	private String validatorClassName;

	private String validatorArguments;

	private String defaultValue;

  private List<String> defaultValuesList;

  private String value;
	
	private String displayText;

  private String comment;

	/**
	 * Components start out required and not hidden until a setter changes that.
	 */
	private boolean isRequired = true;
	
	private boolean isHidden = false;

	/**
	 *  Returns the default value of the component
	 */	
	public String getDefaultValue() 
	{
		return defaultValue;
	}

	/**
	 *  Returns the default values of the component
	 */
  public List<String> getDefaultValuesList()
  {
    return defaultValuesList;
  }




	/**
	 * Sets the default value of the component
	 * @param String, the default value 
	 */
	public void setDefaultValue(String defaultValue) 
	{
		this.defaultValue = defaultValue;
	}

	/**
	 * Sets the default values of the component
	 * @param List<String>, the default values 
	 */
	public void setDefaultValuesList(List<String> defaultValues)
  {
    this.defaultValuesList = defaultValues;
  }

	/**
	 * Returns the name of the answer.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the answer name.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the list of value options of the component
	 */	
  public List<String> getOptionsList()  {
    return optionsList;
  }


	/**
	 * Sets the list of value options of the component
	 * @param List<String>, the options 
	 */
  public void setOptionsList(List<String> optionsList) {
    this.optionsList = optionsList;
	}

  /**
   * Returns the list of text values to display for each value in
   * the options list.  If this optionally supplied list has not been set,
   * then a copy of the options values list is stored and returned as display text values.
   *
   * @return the list of text values.
   * @throws AntInstallerException if the option values list is inconsistent with
   * this option display text list
   */
  public List<String> getOptionsDisplayTextList() throws AntInstallerException {
    // When no display texts were set, each option value is copied and kept as its display text.
    // The options list must be set first.
    if (optionDisplayTextList == null) {
      optionDisplayTextList = new ArrayList<String>();
      List<String> optionList = this.getOptionsList();
      for (int i = 0; i < optionList.size(); i++) {
        // Each entry is a separate String object equal to its option value.
        String option = new String((String) optionList.get(i));
        optionDisplayTextList.add(option);
      }
    } else {
      // Display texts pair with options by index, so the sizes must match. For example, 3 options
      // with 2 texts throws. A list built earlier is checked again on later calls, so replacing
      // the options with a list of a different size also throws.
      if (optionDisplayTextList.size() != optionsList.size()) {
        throw new AntInstallerException(AntInstallerException.INCONSISTENT_OPTION_VALUE_TEXT);
      }
    }
    return optionDisplayTextList;
  }

  public void setOptionsDisplayTextList(List<String> optionDisplayTextList) {
    this.optionDisplayTextList = optionDisplayTextList;
  }

  /**
	 * Returns the type of the component
	 */	
	public String getType() {
		return type;
	}

	/**
	 * Sets the type of the component
	 * @param String, the type of the component.
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Returns the passed arguments to the validation class.
	 */
	public String getValidatorArguments() {
		return validatorArguments;
	}

	/**
	 * Sets the arguments to the validation class.
	 * @param String, the validator arguments to be passed to the 
	 * validation class.
	 */
	public void setValidatorArguments(String validatorArguments) {
		this.validatorArguments = validatorArguments;
	}

	/**
	 * Returns the validation class name of the component
	 */

	public String getValidatorClassName() {
		return validatorClassName;
	}

	/**
	 * Sets the validation class name of the component
	 * @param String, the validation class name of the component.
	 */
	public void setValidatorClassName(String validatorClassName) {
		this.validatorClassName = validatorClassName;
	}

	/**
	 * Returns the value(answer)  of the question component
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Returns the user entered value(answer)  of the question
	 * for logging purposes
	 */
	public String getLogValue() {
		// For logging only; getValue still returns the raw value.
		String str = value;
		// The type must be set, since equals is called on it. Password values always log as six
		// asterisks, whatever their length.
		if (getType().equals(COMPONENT_TYPE_PASSWORD)) {
			str = "******";
		}
		return str;
	}

	/**
	 * Sets the value(answer) for the question
	 * @param String, the answer entered by user.
	 */

	public void setValue(String value) {
		this.value = value;
	}
	
  /**
   * Returns the comment.
   */
  public String getComment()
  {
    return comment;
  }

  /**
   * Sets the comments
   * @param comment
   */
  public void setComment(String comment)
  {
    this.comment = comment;
  }

	/**
	 * Returns the question text of the component
	 */
	public String getDisplayText() {
		return this.displayText;
	}

	/**
	 * Sets the question text of the component
	 * @param String, the question text of the component
	 */
	public void setDisplayText(String text) {
		this.displayText = text;
	}
	
	/**
	 * Returns true if this is a required component
	 */
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * Sets whether this is a required component
	 */
	public void setRequired(boolean isRequired) {
		this.isRequired = isRequired;
	}

	/**
	 * Returns true if this is a hidden component
	 */
	public boolean isHidden() {
		return isHidden;
	}

	/**
	 * Sets whether this is a hidden component
	 */
	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}
}
