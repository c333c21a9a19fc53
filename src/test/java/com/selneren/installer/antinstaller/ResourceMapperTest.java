/*
 * Builds an AntInstaller InstallerContext holding two questions: a checkbox question "Products",
 * and "Setup" with a select and a comment component. Each test writes raw page results into the
 * installer's result properties and runs ResourceMapper for one question name. The install
 * property file is pointed at a temporary file that names the validator of Products. Because that
 * setting is static, it is reset after each test.
 */
package com.selneren.installer.antinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selneren.installer.ComponentMetadata;
import com.selneren.installer.InstallerProperties;
import com.selneren.installer.InterviewQuestion;
import com.selneren.installer.QuestionWithMultipleAnswers;
import com.selneren.installer.SimpleQuestion;
import com.selneren.installer.UserVisibleException;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tp23.antinstaller.Installer;
import org.tp23.antinstaller.InstallerContext;

/**
 * The mapping of a page's results back onto its question, as the interview's host runs it on Next.
 */
public class ResourceMapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InstallerContext ctx;
    private Map<String, String> results;
    private QuestionWithMultipleAnswers products;
    private SimpleQuestion setup;

    /**
     * The validator is looked up through the install properties, so this file must be set before a
     * mapper validates.
     */
    @Before
    public void setUp() throws Exception {
        File props = tmp.newFile("install.properties");
        FileWriter writer = new FileWriter(props);
        writer.write("QUESTION.Products.validator_classname=com.selneren.installer.AtLeastACheckBoxSelected\n");
        writer.close();
        InstallerProperties.setInstallPropertyFile(props.getAbsolutePath());

        // The component key "products" is the prefix that result keys such as "products.A" must
        // carry to count for this question.
        products = new QuestionWithMultipleAnswers("Products");
        Map<String, ComponentMetadata> components = new HashMap<String, ComponentMetadata>();
        components.put("products", component("products", "checkbox", "A"));
        products.setComponentsMetadata(components);
        setup = new SimpleQuestion("Setup");
        components = new HashMap<String, ComponentMetadata>();
        components.put("type", component("type", "select", "full"));
        components.put("note", component("note", "comment", "kept"));
        setup.setComponentsMetadata(components);

        ctx = new InstallerContext();
        ctx.setInstaller(new Installer(new Element("installer")));
        ctx.setQuestions(Arrays.<InterviewQuestion>asList(products, setup));
        // The tests write into this map and the mapper sees those writes, so it must be the result
        // container's own map.
        results = ctx.getInstaller().getResultContainer().getAllProperties();
    }

    @After
    public void tearDown() {
        // Clearing the static property file keeps this validator setting out of other tests.
        InstallerProperties.setInstallPropertyFile(null);
    }

    private ComponentMetadata component(String name, String type, String value) {
        ComponentMetadata c = new ComponentMetadata();
        c.setName(name);
        c.setType(type);
        c.setValue(value);
        return c;
    }

    private String value(InterviewQuestion question, String component) {
        return question.getComponentsMetadata().get(component).getValue();
    }

    @Test
    public void checkedBoxesJoinSelectTakesValueOthersKeepTheirs() throws Exception {
        // Traced: A and C are true, B is false, and "productsX.D" lacks the "products." prefix, so
        // the answers are exactly A and C.
        results.put("products.A", "true");
        results.put("products.B", "false");
        results.put("products.C", "true");
        results.put("productsX.D", "true");
        results.put("type", "partial");

        ResourceMapper mapper = new ResourceMapper(ctx, "Products");
        mapper.mapToResource();
        // "type" takes the result value, while "note" has no result key and keeps "kept".
        new ResourceMapper(ctx, "Setup").mapToResource();

        // The answers are compared as sets, so their order is not checked.
        assertEquals(new HashSet<String>(Arrays.asList("A", "C")), new HashSet<String>(products.getAnswers()));
        assertEquals("partial", value(setup, "type"));
        assertEquals("kept", value(setup, "note"));
        assertTrue(mapper.validate());
    }

    @Test
    public void noBoxCheckedIsRefusedUnlessValidationIsOff() throws Exception {
        // With the only box unchecked, the component value is left null.
        results.put("products.A", "false");
        ResourceMapper mapper = new ResourceMapper(ctx, "Products");
        mapper.mapToResource();
        assertNull(value(products, "products"));

        // With validation off, even an unanswered question passes. Once validation is back on, the
        // validator named in the properties throws a UserVisibleException carrying its message.
        ctx.setValidationEnabled(false);
        assertTrue(mapper.validate());
        ctx.setValidationEnabled(true);
        try {
            mapper.validate();
            fail("a question without an answer must be refused");
        } catch (UserVisibleException e) {
            assertEquals("Select at least one option.", e.getMessage());
        }
    }
}
