/*
 * Base class for environment dependencies: it holds the filter and description properties set
 * through its setters, plus a list of DependencyCheck children added by subclasses. verify fetches
 * one DependencyInfo from getDependencyInfo, passes it to every child and folds their results
 * through a Relation, which is AND unless another one is set. When the outcome is false, it
 * appends the failing children's checkInfo text and the relation's meaning to errorMessage, which
 * getErrorMessage returns.
 */
package com.selneren.installer.envdependency;

import com.selneren.common.logging.Log;
import com.selneren.common.logging.Logging;
import com.selneren.installer.InstallerException;
import com.selneren.installer.resource.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class AbstractDependency implements EnvDependency {

    private static final Log log = Logging.getLog(AbstractDependency.class);

    public static final String OR = "or";
    public static final String AND = "and";

    private String description;

    private String type;

    private Resource resource;

    private Relation relation;

    private List forProducts;

    private List forERPs;

    private List forAppServer;
    
    private List forOperatingSystems;
    
    private List dependentResources;
    
    private boolean forUpgradeOnly;

    private boolean forInstallOnly;
    
    private boolean forDBComponentsOnly;
    
    private boolean forNoDBComponentsOnly;
    
    private boolean isSecondaryDependency;

    private String id;
    
    private String resourceId;

    /**
     * Created on the first addChild; stays null while there are no children.
     */
    private List children;

    // place to store the String errormessage to be logged
    private StringBuffer errorMessage = new StringBuffer();

    public String getDescription() {
        return description;
    }

    public String getErrorMessage() {
        return errorMessage.toString();
    }

    public List getForERPs() {
        return forERPs;
    }

    public List getForAppServer() {
        return forAppServer;
    }

    public List getForProducts() {
        return forProducts;
    }

    public Resource getResource() {
        return resource;
    }

    public String getType() {
        return type;
    }
    
    public String getID() {
        return id;
    }
    
    public  String getResourceId()  {
        return resourceId;
    }
    
    public boolean isForDBComponentsOnly() {
        return forDBComponentsOnly;
    }

    public boolean isForUpgradeOnly() {
        return forUpgradeOnly;
    }

    public boolean isForInstallOnly() {
        return forInstallOnly;
    }
    
    public boolean isSecondaryDependency() {
        return isSecondaryDependency;
    }

    public Relation getRelation() {
        // With no relation set, a fresh AndRelation is returned on each call, so by default every
        // child must pass.
        return relation != null ? relation : new AndRelation();
    }
    
    public List getForOperatingSystems() {
        return forOperatingSystems;
    }
    
    public List getDependentResources(){
        return dependentResources;
    }

    /**
     * The given buffer becomes the one verify appends to, so the caller can read messages from it
     * directly.
     */
    public void setErrorMessage(StringBuffer err) {
        errorMessage = err;
    }
    
    public void setForDBComponentsOnly(boolean b) {
        forDBComponentsOnly=b;
    }
    
    public void setForERPs(List forERPs) {
        this.forERPs = forERPs;
    }

    public void setForAppServer(List forAppServer) {
        this.forAppServer = forAppServer;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setForProducts(List forProducts) {
        this.forProducts = forProducts;
    }
     
    public void setForUpgradeOnly(boolean upgradeToggle) {
        this.forUpgradeOnly = upgradeToggle;
    }

    public void setForInstallOnly(boolean installToggle) {
        this.forInstallOnly = installToggle;
    }
    
    public void setSecondaryDependency(boolean secondaryDependency) {
        this.isSecondaryDependency = secondaryDependency;
    }
    
    public void setRelation(Relation relation) {
        this.relation = relation;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public void setType(String type) {
        this.type = type;
    }
    
    public void setForOperatingSystems(List forOperatingSystems) {
        this.forOperatingSystems = forOperatingSystems;
    }

    public void setID(String id) {
        this.id = id;
    }
    
    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
    
    public void setDependentResources(List dependentResources){
        this.dependentResources = dependentResources;
    }
    
    public boolean isForNoDBComponentsOnly() {
        return forNoDBComponentsOnly;
    }

    public void setForNoDBComponentsOnly(boolean forNoDBComponentsOnly) {
        this.forNoDBComponentsOnly = forNoDBComponentsOnly;
    }

    public void addChild(DependencyCheck check) {
        if (children == null) {
            children = new ArrayList();
        }

        children.add(check);
    }

    public Iterator childIterator() {
        // An unset list yields an empty iterator, so verify loops zero times.
        return children != null ? children.iterator() : Collections.EMPTY_LIST
                .iterator();
    }

    /**
     * Every child is verified even after the outcome is settled, since relation.stop is never
     * consulted, so every failure is recorded. Trace with AND: the seed is true, and children
     * returning true then false give true then false, with only the second child's info listed.
     * With no children the result is just the seed, true for AND.
     */
    public boolean verify() throws InstallerException {

        // get relation
        Relation relation = getRelation();

        // get initial value
        boolean retval = relation.seed();

        List erroneous = new ArrayList();

        // get dependency info
        DependencyInfo info = getDependencyInfo();
        Iterator i = childIterator();

        while (i.hasNext()) {

            DependencyCheck bean = (DependencyCheck) i.next();

            // All children receive the same info object, which is null unless a subclass overrides
            // getDependencyInfo.
            boolean verify = bean.verify(info);

            // evaulate relation
            retval = relation.compare(retval, verify);

            // erroneous collects the checkInfo strings of failed children for the message built
            // below.
            if (!verify) {
                erroneous.add(bean.checkInfo());
            }
        }

        // Messages are appended only when warn logging is enabled, and the buffer is never
        // cleared, so repeated calls accumulate text.
        if (retval == false && log.isWarnEnabled()) {
            errorMessage
                    .append(
                            "Dependency information for dependency "
                                    + getType() + " \n")
                    .append(
                            info != null ? info.checkInfo()
                                    : "no information available");

            // Only the exact type "or" gets the or wording; any other type is described as an and
            // relationship.
            if (relation.getType().equals(OR)) {
                errorMessage
                        .append("\n One of these conditions must be met. ('or' relationship) \n");
            } else {
                errorMessage
                        .append("\n All of these conditions must be met. ('and' relationship) \n");
            }

            for (int i1 = 0; i1 < erroneous.size(); i1++) {
                errorMessage.append(erroneous.get(i1));

                // Failures are joined by newlines with none after the last.
                if (i1 + 1 < erroneous.size()) {
                    errorMessage.append("\n");
                }
            }
        }
        return retval;
    }

    /**
     * By default this returns null and any dependency that need this info
     * should run the appropriate procedures to populate this.
     * 
     * @return null
     * @throws InstallerException
     */
    protected DependencyInfo getDependencyInfo() throws InstallerException {
        return null;
    }
}
