/*
 * Copies the answers AntInstaller collected back onto the Question whose name matches
 * resourceName. The constructor finds that Question among the context's questions once, and
 * mapToResource and validate both act on it. A name with no match leaves it null. mapToResource
 * matches result property names to component names, and validate calls the Question only when the
 * context has validation enabled.
 */
package com.selneren.installer.antinstaller;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerException;
import com.selneren.installer.Question;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;
import org.tp23.antinstaller.input.ResultContainer;

/*
 * Takes the results collected by the antinstaller and sets them as values of the matching question's components
 * 
 */
public class ResourceMapper {
	private Question iq = null;
	private InstallerContext context = null;
	private String resourceName = null;
	private static Log log =  Logging.getLog(ResourceMapper.class);
	
	public ResourceMapper(InstallerContext context , String resourceName) {
		this.context = context;
		this.resourceName = resourceName;
		iq = getResourceByName();
	}
	
	public void mapToResource() {
		Map metaData = iq.getComponentsMetadata(); 
		Installer installer = context.getInstaller();
		ResultContainer  resultContainer = installer.getResultContainer();		
		
		// transfer results
		Map resultMap = resultContainer.getAllProperties();
		Iterator it = metaData.values().iterator();

		while(it.hasNext()) {
			ComponentMetadata data = (ComponentMetadata)it.next();
			
			// A component whose name is itself a result key takes that value directly. Otherwise,
			// checkbox components are rebuilt from keys of the form name.option, and other
			// components keep their current value.
			if(resultMap.containsKey(data.getName())) {
				data.setValue((String)resultMap.get(data.getName()));
				log.debug("ResourceMapper:" + "data.getName()=" + data.getName() + " data.getValue()=" + data.getLogValue());
			} else if("checkbox".equals(data.getType())) {
				// Build the map of values
				Pattern p = Pattern.compile(data.getName()+"\\.(.*)");
				Iterator fit = resultMap.keySet().iterator();
				data.setValue(null);
				while(fit.hasNext()) {
					String name = (String)fit.next();
					// Boolean.valueOf is true only for "true", ignoring case, so any other text or
					// a null value counts as unchecked.
					boolean active = Boolean.valueOf((String)resultMap.get(name)).booleanValue();
					Matcher m = p.matcher(name);
					
					if(m.matches() && m.start() == 0 && active) {
						if(data.getValue() == null) {
							data.setValue(m.group(1));
						} else {
							data.setValue( data.getValue() + "," + m.group(1));
						}
					} 
				}
			}
			
		}
	}
	
	public boolean validate() throws InstallerException {
		boolean valid = true;
		if (context.isValidationEnabled()) {
			// With validation off, the page is reported valid without consulting the Question.
			valid = iq.validate();
		}
		
		return valid;
	}
	
	private Question getResourceByName() {
		Collection questions = context.getQuestions();
		Iterator it = questions.iterator();
		
		while(it.hasNext()) {
			Question iq = (Question)it.next();
			if(resourceName.equals(iq.getName())) {
				return iq;
			}
		}
		return null;
	}

}
