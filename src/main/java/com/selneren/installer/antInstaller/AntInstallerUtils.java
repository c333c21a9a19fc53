/*
 * Static JDOM helpers for building and writing the antinstall-config.xml document. setRootElement
 * fills the root installer element with fixed Swing UI settings through addAttrList, and
 * writeToFile serializes a finished Document in pretty format. The public and system IDs are the
 * values the generator uses for the document type.
 */
package com.selneren.installer.antinstaller;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class AntInstallerUtils {
	public static String PUBLIC_ID = "-//tp23 //DTD Ant Installer Config//EN";
	public static String SYSTEM_ID = "http://antinstaller.sf.net/dtd/antinstall-config-0.8.dtd";
	public static String INSTALL_NO_MODULE_QUESTION_NAME = "InstallNoModuleQuestionName";
	public static int INSTALL_NO_MODULE_SEQUENCE_NUM = 2;
	
	private final static Log log =  Logging.getLog(AntInstallerUtils.class);

	/**
	 * Values that are null or empty are skipped rather than written as empty attributes. A name
	 * repeated in the list replaces the earlier attribute on the element, so the last non-empty
	 * value wins.
	 */
	public static void addAttrList(Element element,List<AttributeNameAndValue> attrList) {
		// Only attributes with a non-empty value are set
		Attribute attribute;
		for (int i = 0; i < attrList.size(); i++) {
			AttributeNameAndValue attrNameAndValue = (AttributeNameAndValue) attrList.get(i);
			String attrVal = attrNameAndValue.getAttrValue();
			if (attrVal != null && !attrVal.equals("")) {
				attribute = new Attribute(attrNameAndValue.getAttrName(),attrVal);
				element.setAttribute(attribute);

			}// end of if
		}// end of for
	}

	public static void writeToFile(String fname, Document doc) throws AntInstallerException {
		FileOutputStream out = null;
		try {
			File f = new File(fname);
			// The file is marked for deletion at JVM exit before anything is written, so it exists
			// only for the life of the installer process.
			f.deleteOnExit();
			out = new FileOutputStream(f);
			XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat());
			serializer.output(doc, out);
			out.flush();
		} catch (IOException e) {
			// Write failures become AntInstallerException. A failure while closing is only logged
			// at debug level, so it neither masks the earlier exception nor fails a completed
			// write.
			throw new AntInstallerException("IO Exception --" + e);
		} finally {
			if(out != null){
				try {
					out.close();  // close file 
			    } catch (IOException ioe) {
			    	log.debug("Ignoring error while closing file: " + fname);
			    }
			}
		}
	}

	public static void setRootElement(Element root, boolean isVerifyOnly) {
		List<AttributeNameAndValue> attrList = new ArrayList<AttributeNameAndValue>();
		attrList.add(new AttributeNameAndValue("ui", "swing"));
		attrList.add(new AttributeNameAndValue("verbose", "false"));
		attrList.add(new AttributeNameAndValue("lookAndFeel", "org.tp23.jgoodies.plaf.plastic.PlasticXPLookAndFeel"));
		attrList.add(new AttributeNameAndValue("name", "MarkView"));
		attrList.add(new AttributeNameAndValue("windowIcon", "/resources/gkmain_inv.png"));
		attrList.add(new AttributeNameAndValue("defaultImageResource", "/resources/greens.png"));
		attrList.add(new AttributeNameAndValue("minJavaVersion", "1.5"));
		attrList.add(new AttributeNameAndValue("wide", "575:250"));
		attrList.add(new AttributeNameAndValue("antialiased", "true"));
		
		// Verify-only runs label the finish button "Verify"; other runs write no finishButtonText
		// attribute at all.
		if (isVerifyOnly) {
			attrList.add(new AttributeNameAndValue("finishButtonText", "Verify"));
		}
		addAttrList(root, attrList);

	}
}
