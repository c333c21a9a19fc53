package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.util.List;

import org.jdom.Element;

/**
 * Helper class to parse install script for different types
 * of entities.
 */
public class ParseHelper {

	private static final Log log = Logging.getLog(ParseHelper.class);

	/**
	 * Extracts elements for <InstallInstructions>
	 * element of the installscript xml.
	 *
	 * @param installsElem <InstallInstructions> element from the installscript
	 * @return an InstallInstructions object representing elements under this tag
	 */
	public static InstallInstructions getInstallInstructions(Element installsElem)
											throws InstallerException {
		List installElems = installsElem.getChildren();
		InstallInstructions installInstructions = new InstallInstructions();

		for (int i = 0; i < installElems.size(); i++) {
			Element installElem = (Element)installElems.get(i);
			String installName = installElem.getName();

			// Only ant and DB component elements become instructions; anything else is logged and
			// skipped, so the result can be empty.
			if (installName.equals(AntComponent.ANT_COMPONENT) ||
			    installName.equals(AntComponent.DB_COMPONENT)) {
				installInstructions.add(new AntComponent(installElem));
			}
			else {
				log.warn("Found unexpected element in InstallInstructions: " + installName);
			}
		}

		return installInstructions;
	}

}
