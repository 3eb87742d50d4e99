/*
 * Checks the package builder end to end by running its main in a child JVM over a temporary
 * project and reading what it wrote. runMain, run once by @BeforeClass before any test, writes a
 * small src/ tree plus stale output, runs main, then stores the output folder and the parsed
 * package.xml in static fields that every test reads. types() turns that package.xml into a
 * name-to-sorted-members map for the assertions. The last test builds its own project in a fresh
 * folder and runs main again there.
 */
package com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs main once, as a user does, in a fresh JVM whose working directory is tools/ beside a small
 * src/ tree, then checks each job on what that run left in ../deployPackage.
 */
public class SFDCPackageBuilderTest {

    /**
     * As a class rule the folder exists before runMain and is deleted after the last test, so both
     * runs share one temporary root.
     */
    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();
    /**
     * Set only in runMain; the tests read these three fields and assume it has already run.
     */
    private static Path root;
    private static Path out;
    private static Document packageXml;

    @BeforeClass
    public static void runMain() throws Exception {
        root = temp.getRoot().toPath();
        write("src/classes/Account_Helper.cls", "public class Account_Helper {}");
        write("src/classes/Account_Helper.cls-meta.xml", "<ApexClass/>");
        // The tests expect a class whose name carries a prefix with a double underscore to be left
        // out.
        write("src/classes/ns__Managed.cls", "public class Managed {}");
        write("src/triggers/AccountTrigger.trigger", "trigger AccountTrigger on Account (before insert) {}");
        write("src/components/Header.component", "<apex:component/>");
        write("src/pages/Home.page", "<apex:page/>");
        write("src/staticresources/logo.resource", "png");
        // Setting__mdt declares the metadata namespace and Broken__mdt does not; the tests expect
        // fields from both.
        write("src/objects/Setting__mdt.object", "<CustomObject xmlns=\"http://soap.sforce.com/2006/04/metadata\">"
                + "<fields><fullName>Color__c</fullName></fields><fields><fullName>Size__c</fullName></fields></CustomObject>");
        // The fields element inside compactLayouts has no fullName, so the tests expect only
        // First__c and Third__c from this object.
        write("src/objects/Broken__mdt.object", "<CustomObject><fields><fullName>First__c</fullName></fields>"
                + "<compactLayouts><fields>Name</fields></compactLayouts><fields><fullName>Third__c</fullName></fields></CustomObject>");
        // A non-__mdt object, which the tests expect not to be copied or listed.
        write("src/objects/Account.object", "<CustomObject><fields><fullName>Region__c</fullName></fields></CustomObject>");
        write("src/customMetadata/Setting.Default.md", "<CustomMetadata/>");
        write("src/aura/Card/Card.cmp", "<aura:component/>");
        write("src/aura/Card/CardController.js", "({})");
        // The layouts folder is expected to be ignored.
        write("src/layouts/Account-Layout.layout", "<Layout/>");
        // Stale output, which the tests expect the run to remove.
        write("deployPackage/old.txt", "left from an earlier run");
        int exitCode = run(root);
        // The child's combined output is the failure message, so a nonzero exit shows what main
        // printed.
        assertEquals(new String(Files.readAllBytes(root.resolve("run.log"))), 0, exitCode);
        out = root.resolve("deployPackage/src");
        // The parser is not namespace-aware, so tag-name lookups match the plain names whether or
        // not package.xml declares a namespace.
        packageXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.resolve("package.xml").toFile());
    }

    /** Runs main from project/tools, logging to project/run.log, and returns its exit code. */
    private static int run(Path project) throws Exception {
        Files.createDirectories(project.resolve("tools"));
        // Uses the java binary of the JVM running the tests, so the child runs on the same
        // runtime.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The classpath is the location the compiled SFDCPackageBuilder was loaded from, a
        // directory or a jar.
        String classes = new File(SFDCPackageBuilder.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // With tools/ as the working directory, main's relative ../src and ../deployPackage land
        // inside project; stdout and stderr both go to run.log.
        Process process = new ProcessBuilder(java, "-cp", classes, "com.SFDCPackageBuilder")
                .directory(project.resolve("tools").toFile()).redirectErrorStream(true)
                .redirectOutput(project.resolve("run.log").toFile()).start();
        // Blocks with no timeout until the child exits.
        return process.waitFor();
    }

    private static void write(String path, String text) throws Exception {
        Path file = root.resolve(path);
        // Creates any missing parent folders so fixture paths can be nested.
        Files.createDirectories(file.getParent());
        Files.write(file, text.getBytes("UTF-8"));
    }

    /** Type name to its members, sorted, as package.xml lists them. */
    private static Map<String, List<String>> types() {
        // A second types block with the same name would replace the first.
        Map<String, List<String>> types = new HashMap<String, List<String>>();
        NodeList list = packageXml.getElementsByTagName("types");
        for (int i = 0; i < list.getLength(); i++) {
            Element type = (Element) list.item(i);
            List<String> members = new ArrayList<String>();
            NodeList memberNodes = type.getElementsByTagName("members");
            for (int j = 0; j < memberNodes.getLength(); j++) {
                members.add(memberNodes.item(j).getTextContent());
            }
            // Sorting makes the comparisons independent of the order main writes members.
            Collections.sort(members);
            types.put(type.getElementsByTagName("name").item(0).getTextContent(), members);
        }
        return types;
    }

    @Test
    public void copiesTheKnownFoldersAsTheyAreFiltered() {
        assertFalse(Files.exists(root.resolve("deployPackage/old.txt")));
        assertFalse(Files.exists(out.resolve("layouts")));
        assertTrue(Files.exists(out.resolve("classes/Account_Helper.cls")));
        assertTrue(Files.exists(out.resolve("classes/Account_Helper.cls-meta.xml")));
        assertFalse(Files.exists(out.resolve("classes/ns__Managed.cls")));
        assertTrue(Files.exists(out.resolve("triggers/AccountTrigger.trigger")));
        assertTrue(Files.exists(out.resolve("components/Header.component")));
        assertTrue(Files.exists(out.resolve("pages/Home.page")));
        assertTrue(Files.exists(out.resolve("staticresources/logo.resource")));
        assertTrue(Files.exists(out.resolve("objects/Setting__mdt.object")));
        assertFalse(Files.exists(out.resolve("objects/Account.object")));
        assertTrue(Files.exists(out.resolve("customMetadata/Setting.Default.md")));
        assertTrue(Files.exists(out.resolve("aura/Card/Card.cmp")));
        assertTrue(Files.exists(out.resolve("aura/Card/CardController.js")));
    }

    @Test
    public void writesATypesBlockPerFolder() {
        Map<String, List<String>> types = types();
        // The nine are the eight checked below plus CustomField.
        assertEquals(9, types.size());
        assertEquals(Arrays.asList("Account_Helper"), types.get("ApexClass"));
        assertEquals(Arrays.asList("AccountTrigger"), types.get("ApexTrigger"));
        assertEquals(Arrays.asList("Header"), types.get("ApexComponent"));
        assertEquals(Arrays.asList("Home"), types.get("ApexPage"));
        assertEquals(Arrays.asList("logo"), types.get("StaticResource"));
        // Account is absent because its object file is not copied.
        assertEquals(Arrays.asList("Broken__mdt", "Setting__mdt"), types.get("CustomObject"));
        assertEquals(Arrays.asList("Setting.Default"), types.get("CustomMetadata"));
        // An Aura bundle is listed once, by its folder name, not once per file.
        assertEquals(Arrays.asList("Card"), types.get("AuraDefinitionBundle"));
        assertEquals("38.0", packageXml.getElementsByTagName("version").item(0).getTextContent());
    }

    @Test
    public void listsTheCopiedObjectsFieldsSkippingOneWithoutFullName() {
        // Members are Object.Field and sorted; Name from the compactLayouts block must not appear.
        assertEquals(Arrays.asList("Broken__mdt.First__c", "Broken__mdt.Third__c", "Setting__mdt.Color__c",
                "Setting__mdt.Size__c"), types().get("CustomField"));
    }

    @Test
    public void failsWithoutPackageXmlOnAnObjectFileThatDoesNotParse() throws Exception {
        // A separate folder keeps this run away from the shared output.
        Path project = temp.newFolder().toPath();
        Files.createDirectories(project.resolve("src/objects"));
        // Truncated XML with unclosed elements, so parsing must fail.
        Files.write(project.resolve("src/objects/Bad__mdt.object"), "<CustomObject><fields>".getBytes("UTF-8"));
        assertEquals(1, run(project));
        assertFalse(Files.exists(project.resolve("deployPackage/src/package.xml")));
    }
}
