/*
 * Loads the sample image's install script and default interview text before each test, builds the
 * preliminary interview questions with MarkView Core as the selected product, and sorts them by
 * sequence. One test writes the AntInstaller configuration through GenerateDynamicScript, parses
 * it, and checks the page order and page attributes. The other test feeds scripted console answers
 * to AntInstallerInterview through System.in and checks the answers it returns. The headless
 * property is set once, before any test runs.
 */
package com.selneren.installer.antinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selneren.installer.Installer;
import com.selneren.installer.InstallerImage;
import com.selneren.installer.InstallerImageLoader;
import com.selneren.installer.InstallerUtilities;
import com.selneren.installer.InterviewQuestion;
import com.selneren.installer.InterviewQuestionsLoader;
import com.selneren.installer.InterviewTextPropLoader;
import com.selneren.installer.QuestionSequenceComparator;
import com.selneren.installer.QuestionWithMultipleAnswers;
import com.selneren.installer.SimpleQuestion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The preliminary interview of the sample image (stubs/image) in UI mode: the pages generated for its questions,
 * and the answers that come back through the AntInstaller stand-in (on the console, as there is no display).
 */
public class AntInstallerInterviewTest {

    /**
     * Each test gets fresh files here, and the rule deletes them after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * When no basedir property is set, the image is looked up under the parent of the working
     * directory.
     */
    private static final File IMAGE = new File(System.getProperty("basedir", ".."), "stubs/image");

    /**
     * Rebuilt before every test in sequence order, because the tests find pages and answers by
     * that order.
     */
    private List<InterviewQuestion> questions;

    @BeforeClass
    public static void noDisplay() {
        System.setProperty("java.awt.headless", "true");
    }

    @Before
    public void loadQuestions() throws Exception {
        InstallerImage image = new InstallerImage();
        image.setImageLocation(IMAGE.getAbsolutePath());
        // The image location must be set before load, since the script name is resolved inside it.
        new InstallerImageLoader(image).load("install_script.xml");
        Properties text = new Properties();
        // The default interview text is what the loader uses to word the questions.
        InterviewTextPropLoader.updateInterviewTextProps(text, InstallerUtilities.getInterviewTextDefaultPropFilePath());
        // The loader returns a map, so its values are copied into a list that can be sorted; the
        // flags are passed as they stand.
        questions = new ArrayList<InterviewQuestion>(new InterviewQuestionsLoader().getPreliminiaryInterviewQuestions(
                image, true, true, true, false, true, text, Arrays.asList("MarkView Core")).values());
        // The map's value order is not the page order, so without this sort the page list asserted
        // below would not match.
        Collections.sort(questions, QuestionSequenceComparator.getInstance());
    }

    @Test
    public void pagesFollowTheQuestions() throws Exception {
        File config = tmp.newFile("antinstall-config.xml");
        // The whole interview is written to one XML file, which is then read back.
        new GenerateDynamicScript().generateInterviewScript(config.getPath(), questions, new Installer());

        SAXBuilder builder = new SAXBuilder();
        // Any external entity, such as a DTD, resolves to empty input, so parsing never has to
        // fetch it.
        builder.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }
        });
        Document doc = builder.build(config);
        // JDOM's getChildren returns an untyped list, hence the casts below.
        List<?> pages = doc.getRootElement().getChildren("page");
        List<String> names = new ArrayList<String>();
        for (Object page : pages) {
            names.add(((Element) page).getAttributeValue("name"));
        }
        assertEquals(Arrays.asList("SelectedProducts", "license", "InstallationType", "AppServerType", "InstallDirectory"), names);

        Element products = (Element) pages.get(0);
        assertEquals("SelectedProducts", products.getAttributeValue("resourceName"));
        // The first checkbox is the preselected product, which is why its default is "yes".
        Element core = (Element) products.getChildren("checkbox").get(0);
        assertEquals("selected_products.MarkView Core", core.getAttributeValue("property"));
        assertEquals("yes", core.getAttributeValue("defaultValue"));
        Element license = (Element) pages.get(1);
        assertEquals("license", license.getAttributeValue("type"));
        assertEquals("/EULA.txt", license.getAttributeValue("resource"));
        // Unlike the question pages, the license page points at a resource file and has no
        // resourceName.
        assertNull(license.getAttributeValue("resourceName"));
        Element type = ((Element) pages.get(2)).getChild("select");
        assertEquals("installation_type", type.getAttributeValue("property"));
        assertEquals(2, type.getChildren("option").size());
        Element directory = ((Element) pages.get(4)).getChild("directory");
        assertEquals("install_directory", directory.getAttributeValue("property"));
        // The directory field asks for the folder to be created, so the target need not exist
        // beforehand.
        assertEquals("true", directory.getAttributeValue("create"));
    }

    @Test
    public void answersComeBackAndARefusedPageIsAskedAgain() throws Exception {
        File target = tmp.newFolder("target");
        // products (Core preselected, Process), license, installation type, app server, directory refused then given
        String answers = "\n\ny\n\nJBoss\n" + target.getPath() + "&x\n" + target.getPath() + "\n";
        // The interview's working files go into their own temporary folder.
        AntInstallerInterview interview = new AntInstallerInterview(tmp.newFolder("temp").getPath());
        interview.setOldBuildFileDir(new File(IMAGE, "conf").getPath());
        interview.setInstaller(new Installer());
        // Questions must be loaded before executeInterview is called.
        interview.loadQuestions(questions);

        // The real streams are kept so the finally block can restore them even if the interview
        // throws, leaving later tests with the real console.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        Map<String, ?> result;
        try {
            System.setIn(new ByteArrayInputStream(answers.getBytes("UTF-8")));
            // Autoflush makes sure everything printed is in the buffer before it is searched.
            System.setOut(new PrintStream(console, true, "UTF-8"));
            result = interview.executeInterview();
        } finally {
            System.setIn(in);
            System.setOut(out);
        }

        // The ampersand message shows that the refused directory page was shown and asked again,
        // not skipped.
        assertTrue(console.toString("UTF-8").contains("The directory name cannot contain an ampersand."));
        // Checkbox pages come back as QuestionWithMultipleAnswers and the other pages as
        // SimpleQuestion.
        assertEquals(Arrays.asList("MarkView Core"), ((QuestionWithMultipleAnswers) result.get("SelectedProducts")).getAnswers());
        assertEquals("Standard Full Install", ((SimpleQuestion) result.get("InstallationType")).getAnswer());
        assertEquals("JBoss", ((SimpleQuestion) result.get("AppServerType")).getAnswer());
        assertEquals(target.getPath(), ((SimpleQuestion) result.get("InstallDirectory")).getAnswer());
    }
}
