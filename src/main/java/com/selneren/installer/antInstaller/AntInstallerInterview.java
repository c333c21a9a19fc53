/*
 * Runs the installer interview through the AntInstaller Swing runtime. executeInterview fills in
 * default temp and build directories, writes antinstall-config.xml for the loaded questions,
 * copies a prepared build.xml beside it, and then launches ExecInstall on that temp directory.
 * Questions must be supplied with loadQuestions first, and setInstaller must also be called when
 * no temp directory was given, because that default comes from the installer. The same Question
 * objects that were passed in are returned, keyed by name, so values set on them during the run
 * are visible through the map. Once execInstall is set, tickProgress, sendToConsole and hide can
 * reach the running Swing frame.
 */
package com.selneren.installer.antinstaller;

import com.selneren.common.exception.CommonException;
import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.common.utils.FileUtils;
import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerException;
import com.selneren.installer.InstallerImage;
import com.selneren.installer.InstallerProperties;
import com.selneren.installer.InstallerType;
import com.selneren.installer.Interview;
import com.selneren.installer.Question;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.tp23.antinstaller.InstallException;
import org.tp23.antinstaller.renderer.swing.SizeConstants;
import org.tp23.antinstaller.runtime.ExecInstall;
import org.tp23.antinstaller.runtime.SwingRunner;
import org.tp23.antinstaller.runtime.exe.FilterChain;
import org.tp23.antinstaller.runtime.exe.FilterFactory;

public class AntInstallerInterview implements Interview {

	public static final String ANTINSTALL_CONFIG_FILENAME = "antinstall-config.xml";
	public static final String ANTINSTALL_BUILD_FILENAME = "build.xml";
	public static final String ANTINSTALL_PROPERTIES = "ant.install.properties";

	private static Log log = Logging.getLog(AntInstallerInterview.class);
	
	/**
	 * Holds the generated config, the copied build.xml and ant.install.properties, and is passed
	 * to ExecInstall.parseArgs as the second argument after "swing".
	 */
	private String tempDir = null; 
	private String oldBuildFileDir = null; // This is the target directory of the original package where the build.xml file is located. 
	private String antInstallConfigFileNameWithPath = null; // this is "tempDir\antinstall-config.xml";
	
	/**
	 * Created anew by each invokeAntInstallerInterview call. While it is null, tickProgress and
	 * hide do nothing and sendToConsole only logs.
	 */
	ExecInstall execInstall = null;	
	private Collection<? extends Question> questions;
	private InstallerType installer;
	/**
	 * Can be switched off by enableValidation(false) or by the omit-verification property;
	 * executeInterview never switches it back on.
	 */
	private boolean enableValidation = true;

	/**
	 * Static, so one cancel through setAborted is seen by every instance, and this class never
	 * resets it.
	 */
	private static boolean hasAborted = false;
	
	public AntInstallerInterview(){
	}
	
	public AntInstallerInterview(String aTemDir){
		setTempDir(aTemDir);
	}	
	
	/**
	 * Requires tempDir and oldBuildFileDir to be set; a null value in either makes concat throw
	 * NullPointerException.
	 */
	public void setFileNamesWithPath() throws AntInstallerException {
		log.debug("getTempDir()=" + getTempDir());
		
		String configFile = getTempDir().concat(File.separator).concat(AntInstallerInterview.ANTINSTALL_CONFIG_FILENAME);
		setAntInstallConfigFileNameWithPath(configFile);
		log.debug("antinstall-config.xml will be located :" + configFile);				
		
		// Copy the pre-specified build.xml to the new tempDir;
		File buildFile = new File(getOldBuildFileDir().concat(File.separator), AntInstallerInterview.ANTINSTALL_BUILD_FILENAME); 
		log.debug("The pre-specified " + AntInstallerInterview.ANTINSTALL_BUILD_FILENAME + " file is located " 
				+ getOldBuildFileDir().concat(File.separator),AntInstallerInterview.ANTINSTALL_BUILD_FILENAME);
		
		File newBuildFile = new File(getTempDir(), AntInstallerInterview.ANTINSTALL_BUILD_FILENAME);
		// The copy is marked for removal when the JVM exits normally, so it does not outlive the
		// installer process.
		newBuildFile.deleteOnExit();
		try {
			// A CommonException from the copy is rethrown as AntInstallerException, with both
			// directories named in the message.
			FileUtils.copyFile(buildFile, newBuildFile, true);
		} catch (CommonException ex) {
			log.error("failed in FileUtils.copyFile():" + ex);
			throw new AntInstallerException("Failed in copying "
					+ AntInstallerInterview.ANTINSTALL_BUILD_FILENAME + " from directory " + getOldBuildFileDir()
					+ " to the directory " + getTempDir() + "--" + ex);
		}
	}
	
	/**
	 * Expects questions to be loaded and each listed component name to be a key in its question's
	 * metadata map, because getLogValue is called on the looked-up entry directly.
	 */
	public void displayComponentsNameAndValue() {
		log.debug("display Components Name-Value pairs:");
		Iterator<? extends Question> iter= questions.iterator();   
		while (iter.hasNext())  
		{			
			Question question = iter.next();
			Map<String, ComponentMetadata> compMap = question.getComponentsMetadata();			
			List<String> compNames = question.getComponentNames();
			if (compNames != null) {				
				for (int i = 0; i < compNames.size(); i++) {
					String compName = (String) compNames.get(i);					
					ComponentMetadata comp = compMap.get(compName);
					log.debug(i + ") question name=" + question.getName() + ", component Name="+compName+ ", component Value=" + comp.getLogValue());
				}
			}			
		}
	}
	
	/**
	 * Returns false when ExecInstall rejects the arguments and true after exec() finishes. Any
	 * InstallException in the try block is reported as a failure to load the filter chain.
	 */
	protected boolean invokeAntInstallerInterview() throws AntInstallerException  {		
		String[] args = new String[] { "swing", getTempDir()
		};
		try {
			// This is a static field of the AntInstaller library, so the height applies to the
			// whole JVM and not just to this interview.
			SizeConstants.PAGE_HEIGHT = 450;
			FilterChain filterChain = FilterFactory.factory("/org/tp23/antinstaller/runtime/exe/script.fconfig");
			// createExecInstall is protected, so a subclass can supply a different ExecInstall;
			// the calls that follow act on whatever it assigns to execInstall.
			createExecInstall(filterChain);
			execInstall.setQuestions(questions);
			execInstall.enableValidation(enableValidation);
			
			if(!execInstall.parseArgs(args, true)){
				return false;
			}
			execInstall.exec();
			
			return true;
		} catch (InstallException ex) {
			log.error("Exception from Antinstaller itself:Can't load filter chain:/org/tp23/antinstaller/runtime/exe/script.fconfig.");
			throw new AntInstallerException(AntInstallerException.ANTINSTALLER_EXCEPTION + "Can't load filter chain:/org/tp23/antinstaller/runtime/exe/script.fconfig");
		}

	}

	protected void createExecInstall(FilterChain filterChain) {
		execInstall = new ExecInstall(filterChain);		
	}
		
	@Override
	public Map<String,? extends Question> executeInterview() throws InstallerException {
		 
		// When no questions were loaded, this map is returned empty and nothing is shown.
		Map<String, Question> interviewAnswersFilledMap = new HashMap<String, Question>();
		
		if(questions != null && questions.size() > 0){
			log.debug("before executeInterview(), the number of questions = " + questions.size());		
			// These defaults apply only when the setters were not called: the temp dir comes from
			// the installer, and build.xml is taken from the image's conf directory.
			if(tempDir == null){
				setTempDir(installer.getTempDirectory());
			}
			if(oldBuildFileDir == null){
				setOldBuildFileDir(InstallerImage.getImageLocation().concat(File.separator).concat("conf"));
			}
			log.debug("tempDir = " + tempDir);
			log.debug("oldBuildFileDir =" + oldBuildFileDir);		
			// Retrieve validation property
			String skipVerificationProp = InstallerProperties.getProperty(InstallerProperties.OMIT_RESOURCE_VERIFICATION_PROP);
			// The property can only turn validation off. "true", "t", "yes" or "y" in any case
			// disables it, other non-empty values leave it on, and validation already disabled by
			// enableValidation(false) stays disabled.
			if(enableValidation && skipVerificationProp != null && !"".equals(skipVerificationProp)) {
				enableValidation = !(skipVerificationProp.equalsIgnoreCase("true") || skipVerificationProp.equalsIgnoreCase("t") || skipVerificationProp.equalsIgnoreCase("yes") || skipVerificationProp.equalsIgnoreCase("y"));
				if (!enableValidation) {
					log.warn("Validation of resources disabled.");
				}
			}

			GenerateDynamicScript dynamicScript = null;
			try {
				// The order matters: setFileNamesWithPath fixes the path the script is written to,
				// and both that file and the copied build.xml must exist before AntInstaller reads
				// the temp directory.
				setFileNamesWithPath();;
				log.debug(" before generating antinstall-config.xml file... ");
				dynamicScript  = new GenerateDynamicScript();
				dynamicScript.generateInterviewScript(getAntInstallConfigFileNameWithPath(),questions, installer);
				log.debug(" before invoking AntInstaller Interview... ");	
				boolean antInstReturn = invokeAntInstallerInterview();
				log.debug(" after invoking AntInstaller Interview. ");	
				if(!antInstReturn){
					throw new InstallerException("AntInstallerException -- There is a problem when parsing the parameters passed to AntInstaller!");
				}
						
				displayComponentsNameAndValue();
				
			} catch (AntInstallerException ex) {
				 // Only AntInstaller failures are wrapped here; the InstallerException for a false
				 // parse result passes through as it is.
				 throw new InstallerException(ex);
			} finally {
				// When the script has a progress page, the window stays up. Otherwise the frame is
				// hidden here whether the interview succeeded or threw. If script creation was
				// never reached, nothing is hidden.
				if(dynamicScript != null && !dynamicScript.hasProgressPage()){
					// ExecInstall will take care of hiding the display when the progress page is hit.
					try {
						hide();
					}
					catch(NullPointerException e){
						System.out.println("Error hiding installer window.  Is the installer being run in a graphical context?\n See logs for technical details.");
						log.error("Error hiding installer window.  Is the installer being run in a graphical context?\n See logs for technical details.");
						log.error(e);
						File f = new File(getTempDir(), AntInstallerInterview.ANTINSTALL_PROPERTIES);
						f.deleteOnExit();
						System.exit(-1);
					}
					
					// ant.install.properties in the temp directory is marked for deletion at JVM
					// exit on every run without a progress page.
					File f = new File(getTempDir(), AntInstallerInterview.ANTINSTALL_PROPERTIES);
					f.deleteOnExit();
				}
			}
			// Keys are question names, so a later question with a duplicate name replaces the
			// earlier one.
			Iterator<? extends Question> it = questions.iterator();
			while(it.hasNext()){
				Question iq = (Question)it.next();
				interviewAnswersFilledMap.put(iq.getName(), iq);
			}
			return interviewAnswersFilledMap;
		}			 
		return interviewAnswersFilledMap;
	}


	@Override
	public void loadQuestions(Collection<? extends Question> interviewQuestions) {
		questions = interviewQuestions;		
	}

	public String getTempDir() {
		return tempDir;
	}

	public void setTempDir(String tempDir) {
		this.tempDir = tempDir;
	}

	public String getAntInstallConfigFileNameWithPath() {
		return antInstallConfigFileNameWithPath;
	}

	public void setAntInstallConfigFileNameWithPath(
			String antInstallConfigFileNameWithPath) {
		this.antInstallConfigFileNameWithPath = antInstallConfigFileNameWithPath;
	}

	@Override
	public void setInstaller(InstallerType installer) {
		this.installer = installer;		
	}

	@Override
	public void enableValidation(boolean enable) {
		enableValidation = enable;
	}

	public String getOldBuildFileDir() {
		return oldBuildFileDir;
	}

	public void setOldBuildFileDir(String oldBuildFileDir) {
		this.oldBuildFileDir = oldBuildFileDir;
	}

	@Override
	public void tickProgress(String message) {
		if(execInstall != null) {
			// Assumes the ExecInstall context runs a SwingRunner; any other runner makes this cast
			// throw ClassCastException.
			SwingRunner r = (SwingRunner) execInstall.getContext().getRunner();

			r.getSwingInstallerContext().tick();
			sendToConsole(message);
		}
	}
	
	@Override
	public void sendToConsole(String message) {
		// Null messages are dropped. Other messages are always logged, and they are echoed to
		// standard output only once AntInstaller has been started.
		if(message != null) {
			log.info(message);
			if(execInstall != null) {
				System.out.println(message);
			}
		}
	}

	@Override
	public void hide() {
		if(execInstall != null) {
			SwingRunner r = (SwingRunner) execInstall.getContext().getRunner();
			r.getFrame().setVisible(false);
		}
	}
	
	@Override
	public boolean hasAborted() {
	  return hasAborted;
	}

	/**
	 * Only sets the shared flag, which callers poll through hasAborted to choose where to stop.
	 */
	public static void setAborted() {
	  hasAborted = true;
	  System.out.println("Cancel detected - waiting for a good place to interrupt...");
	  log.info("Cancel detected - waiting for a good place to interrupt...");
	}
	
	@Override
	public boolean hasUI() {
		return true;
	}
}
