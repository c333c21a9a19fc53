/*
 * Maps a component type name, compared without regard to case, to a new handler instance, so
 * "CheckBox" and "checkbox" pick the same class. Each call returns a fresh object whose metadata
 * still has to be set.
 */
package com.selneren.installer.antinstaller.components;

import com.selneren.installer.antinstaller.AntInstallerException;

public class ComponentFactory {
	public static GraphicalComponent getGraphicalComponent(String compType)
			throws AntInstallerException {
		GraphicalComponent gComp = null;
		if (compType.equalsIgnoreCase("text")) {
			gComp = new TextComponent();
		} else if (compType.equalsIgnoreCase("radiobutton")) {			
			gComp = new RadioButtonGroupCompont();
		} else if (compType.equalsIgnoreCase("checkbox")) {
			gComp = new CheckBoxComponent();		
		} else if (compType.equalsIgnoreCase("xcheckbox")) {
			gComp = new CheckBoxExComponent();
		} else if (compType.equalsIgnoreCase("directory")) {
			gComp = new DirectoryComponent();
		} else if (compType.equalsIgnoreCase("password")) {
			gComp = new PasswordComponent();

		} else if (compType.equalsIgnoreCase("select")) {
			gComp = new SelectComponent();
		} else if (compType.equalsIgnoreCase("comment")) {
			gComp = new CommentComponent();
		}else if (compType.equalsIgnoreCase("file")) {
			gComp = new FileComponent();		
		}else {
			// Any unmatched name, including the empty string, ends in AntInstallerException with
			// that type appended to the message.
			throw new AntInstallerException(AntInstallerException.COMPONENT_TYPE_NOT_SUPPORTED+" Component type:"+compType);
		}
		return gComp;
	}
}
