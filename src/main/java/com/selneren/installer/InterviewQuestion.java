package com.selneren.installer;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base class for the different interview types that are supported.
 */
public abstract class InterviewQuestion implements Question {
	/* Prefix used for properties names that need to retrive either the 
	 * description of the question or the name of the validation class
	 * for questions.
	 * 
	 * The expected name of the property have the form QUESTION_PREFIX.questionName.QUESTION_VALIDATOR_CLASSNAME
	 * E.g. for question with name Sample, the propety name for the validation class would be 
	 * QUESTION.Sample.validator_classname.
	 * The Sample question is defined in the interview_question_names, interview_component_names and interview_comp_types
	 * properties as follows:
	 * interview_question_names= .... , Sample, ...
	 * interview_question_sample_comp_names= host, enabled
	 * interview_question_sample_comp_types= input, bool
	 * 
	 */	
	public static String QUESTION_PREFIX = "QUESTION";
	public static String QUESTION_VALIDATOR_CLASSNAME = "validator_classname";
    
    @Override
    public boolean validateSilent() throws InstallerException {
        // Silent mode validates exactly as interactive mode does.
        return this.validate();
    }
    
    @Override
    public List<String> getComponentNames() {return componentNames;}
    @Override
    public Map<String, ComponentMetadata> getComponentsMetadata(){return componentsMetadata;}
    @Override
    public String getDescription() {return description;}
    @Override
    public String getComments() {return comments;}
    @Override
    public String getName() {return name;}
    @Override
    public String getType() {return type;}
    @Override
    public String getDisplayType() {return displayType;}
    @Override
    public int getSequenceNumber() {return sequence;}
    /**
     * No-op hook; subclasses may override it.
     */
    @Override
    public void preLoad() {};
    
    public void setComponentNames(List<String> componentNames) {this.componentNames = componentNames;}
    /**
     * Setters keep the given list and map references as they are.
     */
    public void setComponentsMetadata(Map<String, ComponentMetadata> componentsMetadata){this.componentsMetadata=componentsMetadata;};
    public void setDescription(String description){this.description = description;};
    public void setComments(String comments) {this.comments = comments;};
    public void setName(String name) {this.name=name;}
    public void setType(String type) {this.type = type;}
    public void setDisplayType(String display){this.displayType = display;}
    public void setSequenceNumber(int sequence) {this.sequence = sequence;}
    
    /*  Type attributes */
    public static final String TYPE_SIMPLE_QUESTION = "SimpleQuestion";
    public static final String TYPE_MULTIPLE_ANSWER_QUESTION = "MultipleAnswerQuestion";
    
    /* Attribute used to determine where to display the question in the UI. */
    public static final String DISPLAY_TYPE_BEGINNING = "beginning";
    public static final String DISPLAY_TYPE_MIDDLE = "middle";
    public static final String DISPLAY_TYPE_END = "end";
    public static final String DISPLAY_TYPE_LICENSE = "license";
    public static final String DISPLAY_TYPE_PROGRESS = "progress";
    
    /**
     * Attribute and variable used to store the type of the question ie. what kind of 
     * control we want to display to the user. 
     */
	public static String INTERVIEW_TYPE_PROP_NAME = "type";
    
	/**
	 * The getName of the question (used for display and accessing
	 * the interview properties for the question).
	 */
    private String name;
    
    /**
     * The question type (used to determine the kind of question
     * we will display on the interview panel)
     */
    private String type;

    /**
     * A text description for question that serves as a label for the
     * question as displayed in the UI
     */
    private String description;
    
    /**
     * An additional text to be displayed besides the question description
     * in the UI.
     */
    private String comments;
    /**
     * The sequential position of the question in the UI.
     */
    private int sequence;
    /**
     * Where the question should be displayed in the UI ie. beginning,
     * middle or labeled pseudo questions (progress and license).
     */
    private String displayType;
    
    /**
     * The names for the individual components that make the question 
     * i.e. node1, node2, node3 for question Project WebSphere Cluster
     */
    private List<String> componentNames;
    
    /**
     * The metadata associated with each component allowed for this question
     * item.
     */
    private Map<String, ComponentMetadata> componentsMetadata;
    
    private static Log log = Logging.getLog(InterviewQuestion.class);

    @Override
    public boolean validate() throws InstallerException{
    	
    	// The key is built from the question name; with a null name it becomes
    	// QUESTION.null.validator_classname.
    	String validatorClassName = InstallerProperties.getProperty(
    			QUESTION_PREFIX + "."
    			+ this.name + "."
    			+ QUESTION_VALIDATOR_CLASSNAME);
    	
    	// No configured validator counts as a pass, so the question is accepted without checks.
    	if (validatorClassName == null || "".equals(validatorClassName)){
    		log.debug("No validation will be performed for question "
    				+ this.name
    				+ " because the property "
    				+ QUESTION_PREFIX + "." 
        			+ this.name + "."
        			+ QUESTION_VALIDATOR_CLASSNAME
    				+ " is not defined in installer.properties file");
    		return true;
    	}
    	try {
    		// We are reflecting to create an instance of the given validator class
    		// and call it validate method
    		Class validationClass = Class.forName(validatorClassName);

    		// getConstructor finds only a public constructor whose single parameter is exactly
    		// InterviewQuestion. One taking a subclass type does not match and leads to
    		// NoSuchMethodException.
    		Class [] argClasses = new Class[1];
    		argClasses[0] = InterviewQuestion.class;
    		Object [] args = new Object[1];
    		args[0] = this;
    		Constructor constructor =
    			validationClass.getConstructor(argClasses);
    		
    		// getInterfaces lists only the interfaces the class declares itself. A validator that
    		// gets QuestionValidator from a superclass or through another interface fails this
    		// check.
    		Class [] interfaces = validationClass.getInterfaces();
    		List interfacesList = Arrays.asList (interfaces);
    		// The constructor lookup above runs first, so a class lacking the constructor is
    		// reported for that even if it also lacks the interface.
    		if (! interfacesList.contains(QuestionValidator.class)){
    			throw new InstallerException(
    					"The property in the installer properties file has an unexpected value."
    		                , 
    		                " Validator class specified for "
    		                + this.name + ", " + validationClass
    		                + " does not implment " + QuestionValidator.class.getName());
    		}
    		
    		// A fresh validator is built for each validate call, with this question as its
    		// argument.
    		QuestionValidator validator = (QuestionValidator) constructor.newInstance(args);
    		
    		// The question's result is whatever the validator returns; exceptions it throws pass
    		// through unwrapped.
    		return validator.validate();

    	} catch (NoSuchMethodException nme){
    		throw new InstallerException(
                    "The property in the installer properties file has an unexpected value."
                    , 
                    "The resource validator class should have a constructor that takes "  
                    + InterviewQuestion.class + " as argument. "
                    + validatorClassName + " does not have such constructor."
                    , nme);
    	} catch (InvocationTargetException ite) {
    		// Wraps any exception thrown inside the validator's constructor.
    		throw new InstallerException(
                    "The property in the installer properties file has an unexpected value."
                    , 
                    "Error while trying to instanciate resource validator class "
                    + validatorClassName + ". using constructor that takes "  
                    + InterviewQuestion.class + " as argument"
                    , ite);
    		
        } catch (ClassNotFoundException cnf) {
            // Thrown when the configured class name is not on the classpath.
            throw new InstallerException(
            		"Exception while instantiating validator for resource " + this.name
                    , cnf);
        } catch (InstantiationException ie){
        	throw new InstallerException(
            		"Exception while instantiating validator for resource " + this.name
                    , ie);
        } catch (IllegalAccessException iae){
        	throw new InstallerException(
            		"Exception while instantiating validator for resource " + this.name
                    , iae);
        }
    }



}
