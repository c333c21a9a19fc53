package com.selneren.installer.antinstaller;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerType;
import com.selneren.installer.Question;
import com.selneren.installer.antinstaller.components.ComponentFactory;
import com.selneren.installer.antinstaller.components.GraphicalComponent;
import com.selneren.installer.antinstaller.page.LicensePage;
import com.selneren.installer.antinstaller.page.Page;
import com.selneren.installer.antinstaller.page.PageFactory;
import com.selneren.installer.antinstaller.page.ProgressPage;
import com.selneren.installer.resource.ResourceSequenceHandler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class GenerateDynamicScript {
	private static Log log = Logging.getLog(GenerateDynamicScript.class);
	private boolean hasProgressPage = false;

	/**
	 * This function is to generate one-question element in
	 * antinstall_config.xml file. <a>Question</a>instance represents one
	 * question.
	 * 
	 * @param question: An <a>Question</a>instance.
	 * @param installer: the installer the question belongs to.
	 * @return one Question element in antinstall-config.xml file
	 * @throws AntInstallerException
	 */

	Page getOneInputPage(Question question, InstallerType installer) throws AntInstallerException { 
		// Builds one page from a question. PageFactory must return a LicensePage for "license" and
		// a ProgressPage for "progress", or the casts below fail.
		Question antIntvScreen = question;
		Page thisPage = PageFactory.getPage(question.getDisplayType());
		thisPage.setName(antIntvScreen.getName());
		thisPage.setDisplayText(antIntvScreen.getDescription());
		// preLoad() runs before the comments and components are read.
		antIntvScreen.preLoad();
		// On a license page the comments name the license resource rather than being shown as
		// text.
		if("license".equals(question.getDisplayType())) {
			((LicensePage)thisPage).setResource(antIntvScreen.getComments());
		}
		else if (antIntvScreen.getComments() != null && !"".equals(antIntvScreen.getComments().trim())) {
			thisPage.addComment(antIntvScreen.getComments());						
		}
		
		List<String> compNames = antIntvScreen.getComponentNames();
		if (compNames != null) {			
			for (int i = 0; i < compNames.size(); i++) {
				String compName = (String) compNames.get(i);
				Map<String,ComponentMetadata> compMap = antIntvScreen.getComponentsMetadata();
				// Every listed component name must have an entry in the metadata map. Hidden
				// components are left off the page.
				ComponentMetadata component = compMap.get(compName); 
				if(!component.isHidden()) {
					String compType = component.getType();
					// A checkbox's comment is added to the page just before the checkbox itself.
					if(compType.equals("checkbox")) {
						thisPage.addComment(component.getComment());
					}
					GraphicalComponent gComp =  ComponentFactory.getGraphicalComponent(compType);
					gComp.setComponentMetaData(component);
					thisPage.addComponent(gComp);
				}
			}
		}
		// The page is tied to the resource only when it has at least one visible component.
		if(thisPage.hasComponents()) {
			thisPage.setResourceName(antIntvScreen.getName());
		}
		if("progress".equals(question.getDisplayType())) {
			hasProgressPage = true;
			ProgressPage progressPage = (ProgressPage) thisPage;
			// If skipping dependency checks, don't add size for it
			if(!installer.isSkipDepVerification()) { 
				// Worked example: with 3 dependencies and 2 modules, this sets 3 + 2 = 5, then the
				// next step adds 2 * 6 + 2 for a total of 19.
				progressPage.setProgressSize(installer.getInstallerInstance().getDependencies().size()+2);
			}
			if(!installer.getInstallerInstance().isVerifyOnly()){
				progressPage.setProgressSize(progressPage.getProgressSize() + installer.getInstallerInstance().getModuleInstances().size() * 6 + 2);
			}
		}
		return thisPage;
	}

	// End of function: getOneInputPage(Question antIntvScreen)

	// Public method: to generate and write to the antinstall_config.xml file
	public void generateInterviewScript(String configFileNameWithPath, Collection<? extends Question> questions, InstallerType installer) throws AntInstallerException {
				
		Element root = new Element("installer");
		DocType dt = new DocType("installer",AntInstallerUtils.PUBLIC_ID,AntInstallerUtils.SYSTEM_ID);
		Document doc = new Document(root, dt);
		// This is to set the root element and install screen

		AntInstallerUtils.setRootElement(root, installer.isVerifyOnly());
		// Order the questions by sequence number; a taken slot moves the question to the next free one
		Question[] questionsArray = new Question[ResourceSequenceHandler.getMaximumSequence( ) + questions.size( )];
		Iterator<? extends Question> iter = questions.iterator( );   
		while (iter.hasNext( ))   {   
			Question onequestion = iter.next( ); 
			int seqNumber = onequestion.getSequenceNumber();
			while(questionsArray[seqNumber] != null){seqNumber = seqNumber + 1;}
			questionsArray[seqNumber] = onequestion;
		}
		
		// Pages are written in slot order, and empty slots are skipped.
		for (int i = 0; i < questionsArray.length; i++) {
			if (questionsArray[i] != null){
				Question aQuestion = questionsArray[i];
				root.addContent(getOneInputPage(aQuestion, installer).getPageElement());
			}
		}// end of for
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
		log.trace(outputter.outputString(doc));
	  
		AntInstallerUtils.writeToFile(configFileNameWithPath, doc);
	}// end of function: generateInterviewScript()

	/**
	 * True once a progress page has been generated, and never reset. executeInterview() uses it to
	 * leave hiding the window to ExecInstall.
	 */
	public boolean hasProgressPage() {
		return hasProgressPage;
	}	
}
