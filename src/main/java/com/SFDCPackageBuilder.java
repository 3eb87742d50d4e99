/*
 * Builds a Salesforce metadata deployment folder and its package.xml manifest. createPackageFolder
 * rebuilds ../deployPackage from chosen folders of ../src, and createXML then walks that copied
 * tree and writes ../deployPackage/src/package.xml with one types element per folder. While it
 * walks object files, createXML calls createFieldElements, which parses each file and adds
 * object.field names to the shared static list theFieldElements; createXML later turns that list
 * into a CustomField block. Every path is relative to the working directory, so the program must
 * start in a folder that sits beside src.
 */
package com;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and the class is never instantiated; state passes between methods only
 * through theFieldElements and the files on disk.
 */
public class SFDCPackageBuilder {
    
    
    /**
     * Filled by createFieldElements and read by createXML after the folder loop. Nothing in the
     * class clears it, so it holds every entry added since the class loaded.
     */
    public static List<String> theFieldElements = new ArrayList<String>();
    
    public static void main(String[] args) {
        // createXML scans the tree this call builds, so the order matters. If ../deployPackage/src
        // does not exist, listFiles there returns null and the loop throws.
        createPackageFolder();
        createXML();
        
    }
    
    /**
     * Builds the manifest as an in-memory DOM and serializes it only at the end. A
     * RuntimeException from createFieldElements, or a NullPointerException from a missing folder,
     * is not caught here, so package.xml is not written in those cases. Only parser setup and
     * transform failures are caught and printed.
     */
    public static void createXML(){
        
        try {

            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            // root elements
            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("Package");
            // The namespace is set as an ordinary attribute on the root, and the serializer writes
            // it out as the xmlns declaration of the whole manifest.
            rootElement.setAttribute("xmlns","http://soap.sforce.com/2006/04/metadata");
            doc.appendChild(rootElement);
            
            //cycle through all folders and files
            File folder = new File("../deployPackage/src");
            // listFiles guarantees no order, so the order of types blocks in the manifest follows
            // whatever the file system returns.
            File []listOfFiles = folder.listFiles();
            //check the folder for inner folders
            for(int i = 0; i<listOfFiles.length; i++)
		{
                    // Only folders become types. Loose files at this level are ignored, such as a
                    // package.xml already sitting in src.
                    if(!listOfFiles[i].isFile() && listOfFiles[i].isDirectory())
                    {
                        System.out.println("Folder " + listOfFiles[i].getName());
                        
                        File innerFolder = new File("../deployPackage/src/"+listOfFiles[i].getName());
                        File []innerListOfFiles = innerFolder.listFiles();
                        // The types element is attached to the root before its children are added.
                        // Because the DOM is live, members added later still appear inside it, and
                        // a folder with no matching entries still yields a types element.
                        Element theTypes = doc.createElement("types");
                        rootElement.appendChild(theTypes);
                        for(int j = 0; j<innerListOfFiles.length; j++)
                        {
                            // For example, "MyClass.cls" becomes member "MyClass", while
                            // "MyClass.cls-meta.xml" is skipped because its name contains "xml".
                            // Any file whose name contains "xml" anywhere is skipped the same way.
                            if(innerListOfFiles[j].isFile() && !innerListOfFiles[j].getName().contains("xml"))
                            {
                                Element theMembers = doc.createElement("members");
                                theMembers.appendChild(doc.createTextNode(getBaseName(innerListOfFiles[j].getName())));
                                theTypes.appendChild(theMembers);
                                if(listOfFiles[i].getName().equals("objects"))
                                {
                                    // For "Config__mdt.object" the base name is "Config__mdt",
                                    // which prefixes each field entry.
                                    String baseName = getBaseName(innerListOfFiles[j].getName());
                                    createFieldElements(innerListOfFiles[j].getAbsolutePath(),baseName);
                                    
                                }
                            }
                            else
                            {
                                // This branch is reached by folders and by names containing "xml".
                                // Only under aura does it add a member, and there the copied
                                // entries are bundle folders, whose names pass through getBaseName
                                // unchanged when they hold no dot.
                                if(listOfFiles[i].getName().equals("aura"))
                                {
                                    Element theMembers = doc.createElement("members");
                                    theMembers.appendChild(doc.createTextNode(getBaseName(innerListOfFiles[j].getName())));
                                    theTypes.appendChild(theMembers);
                                }
                            }
                        }
                        // The name element follows the members inside each types block.
                        // createPackageFolder copies only the eight folders tested below, so
                        // exactly one test matches; a folder with any other name would get an
                        // empty name.
                        Element theName = doc.createElement("name");
                        if(listOfFiles[i].getName().equals("classes"))
                        {
                            theName.appendChild(doc.createTextNode("ApexClass"));
                        }
                        if(listOfFiles[i].getName().equals("components"))
                        {
                            theName.appendChild(doc.createTextNode("ApexComponent"));
                        }
                        if(listOfFiles[i].getName().equals("triggers"))
                        {
                            theName.appendChild(doc.createTextNode("ApexTrigger"));
                        }
                        if(listOfFiles[i].getName().equals("pages"))
                        {
                            theName.appendChild(doc.createTextNode("ApexPage"));
                        }
                        if(listOfFiles[i].getName().equals("staticresources"))
                        {
                            theName.appendChild(doc.createTextNode("StaticResource"));
                        }
                        if(listOfFiles[i].getName().equals("objects"))
                        {
                            theName.appendChild(doc.createTextNode("CustomObject"));
                        }
                        if(listOfFiles[i].getName().equals("customMetadata"))
                        {
                            theName.appendChild(doc.createTextNode("CustomMetadata"));
                        }
                        if(listOfFiles[i].getName().equals("aura"))
                        {
                            theName.appendChild(doc.createTextNode("AuraDefinitionBundle"));
                        }
                        theTypes.appendChild(theName);
                    }
                        
                    
                }
            // The CustomField block is added only when at least one field was collected, and it
            // comes after all folder-based types.
            if(!theFieldElements.isEmpty())
            {
                Element theTypes = doc.createElement("types");
                rootElement.appendChild(theTypes);
                for(String theFieldElement : theFieldElements)
                {
                    Element theMembers = doc.createElement("members");
                    theMembers.appendChild(doc.createTextNode(theFieldElement));
                    theTypes.appendChild(theMembers);
                }
                Element theName = doc.createElement("name");
                theName.appendChild(doc.createTextNode("CustomField"));
                theTypes.appendChild(theName);
            }
            // The version element is appended last, after every types block.
            Element theVersion = doc.createElement("version");
            theVersion.appendChild(doc.createTextNode("38.0"));
            rootElement.appendChild(theVersion);
            
            
            // write the content into xml file
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            // The manifest is written inside src itself, beside the type folders it lists.
            StreamResult result = new StreamResult(new File("../deployPackage/src/package.xml"));
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
            // This key sets four spaces per indent level on transformers that honour it; INDENT
            // alone leaves the amount to the transformer.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            
            // An existing package.xml at this path is overwritten.
            transformer.transform(source, result);
            
            System.out.println("File saved!");

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();
        } catch (TransformerException tfe) {
            tfe.printStackTrace();
        }
        
    }
    
    /**
     * Reads one object file and adds one "object.field" entry per field definition to
     * theFieldElements. It returns nothing; the result lives only in that shared list. Any read or
     * parse failure is rethrown unchecked with the path as the message.
     */
    public static void createFieldElements(String thePath, String objectName)
    {
        
        try {
                File inputFile = new File(thePath);
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // do not resolve external entities from the parsed object files
                dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbFactory.setExpandEntityReferences(false);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                // Parsing happens once per object file, and the file's whole DOM is kept in memory
                // while its fields are scanned.
                Document doc = dBuilder.parse(inputFile);
                doc.getDocumentElement().normalize();
                // getElementsByTagName searches every descendant in document order, so fields
                // elements nested at any depth are visited, not just direct children of the root.
                NodeList nList = doc.getElementsByTagName("fields");
                for (int temp = 0; temp < nList.getLength(); temp++) {
                    Node nNode = nList.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE && ((Element) nNode).getElementsByTagName("fullName").getLength() > 0) {
                        Element eElement = (Element) nNode;
                        System.out.println("Full Name : " + eElement.getElementsByTagName("fullName").item(0).getTextContent());
                        // Entries take the form object.field: objectName "Account" with fullName
                        // "Region__c" gives "Account.Region__c". A fields element with no fullName
                        // child, such as a compact layout's field list, is skipped.
                        theFieldElements.add(objectName + '.' + eElement.getElementsByTagName("fullName").item(0).getTextContent());
                    }
                }
                
        } catch (Exception e) {
            // A file that cannot be read or parsed stops the run, so no package.xml lacks its fields.
            throw new RuntimeException(thePath, e);
        }
        
    }
    
    /**
     * Strips only the last extension. "Account.object" gives "Account", "a.b.c" gives "a.b", a
     * name without a dot is returned as is, and ".hidden" gives an empty string, since the dot
     * sits at index 0.
     */
    public static String getBaseName(final String fileName) {
        final int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }
    
    /**
     * Deletes depth first, because a directory can only be removed once it is empty. listFiles
     * returns null for a plain file, which ends the recursion. The boolean results of delete are
     * ignored, so a failed delete leaves entries behind without any error.
     */
    public static void deleteDir(File file) 
    {
        File[] contents = file.listFiles();
        if (contents != null) 
        {
            for (File f : contents) 
            {
                deleteDir(f);
            }
        }
        file.delete();
    }
    
    /**
     * Clears ../deployPackage and then copies a filtered set of files from ../src into
     * ../deployPackage/src. It must run before createXML, which lists only what was copied here.
     * If ../src does not exist, listFiles returns null and the loop throws.
     */
    public static void createPackageFolder(){
        
        File folderToCreate = new File("../deployPackage");
        if(folderToCreate.exists())
        {
            // Removing the old tree first means no copy target exists yet, which copyFile needs
            // because Files.copy refuses to overwrite.
            deleteDir(folderToCreate);
        }
        
        
        File folder = new File("../src");
        File []listOfFiles = folder.listFiles();
        
        
        for(int i = 0; i<listOfFiles.length; i++)
	{
            if(!listOfFiles[i].isFile() && listOfFiles[i].isDirectory())
            {
                // Only these eight folders are copied, the same names createXML maps to type
                // names. Any other folder in ../src is left out of the package.
                if(listOfFiles[i].getName().equals("classes") || listOfFiles[i].getName().equals("triggers") || listOfFiles[i].getName().equals("components") || listOfFiles[i].getName().equals("pages") || listOfFiles[i].getName().equals("staticresources") || listOfFiles[i].getName().equals("objects") || listOfFiles[i].getName().equals("customMetadata") || listOfFiles[i].getName().equals("aura"))
                {
                    // mkdirs also creates ../deployPackage and its src folder on the first match.
                    new File("../deployPackage/src/"+listOfFiles[i].getName()).mkdirs();
                    File innerFolder = new File("../src/"+listOfFiles[i].getName());
                    File dirTo = new File("../deployPackage/src");
                    // Only direct children are examined. Subfolders count only under aura, and
                    // there copyFile takes each whole bundle recursively.
                    File []innerListOfFiles = innerFolder.listFiles();

                    for(int j = 0; j<innerListOfFiles.length; j++)
                    {
                        if(innerListOfFiles[j].isFile())
                        {
                            
                            // In classes, components, triggers, pages and staticresources, any
                            // file name containing "__" is skipped; "ns__Helper.cls" is left out
                            // while "Helper.cls" and its meta file are copied.
                            if(listOfFiles[i].getName().equals("classes") && (!innerListOfFiles[j].getName().contains("__")))
                            {
                                dirTo = new File("../deployPackage/src/classes/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    // A failed copy is logged and the loop goes on. Because
                                    // createXML scans the copied tree, a file that failed to copy
                                    // is also left out of the manifest.
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            } 
                            if(listOfFiles[i].getName().equals("components") && (!innerListOfFiles[j].getName().contains("__")))
                            {
                                dirTo = new File("../deployPackage/src/components/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            if(listOfFiles[i].getName().equals("triggers") && (!innerListOfFiles[j].getName().contains("__")))
                            {
                                dirTo = new File("../deployPackage/src/triggers/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            if(listOfFiles[i].getName().equals("pages") && (!innerListOfFiles[j].getName().contains("__")))
                            {
                                dirTo = new File("../deployPackage/src/pages/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            if(listOfFiles[i].getName().equals("staticresources") && (!innerListOfFiles[j].getName().contains("__")))
                            {
                                dirTo = new File("../deployPackage/src/staticresources/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            if(listOfFiles[i].getName().equals("objects"))
                            {
                                // "Config__mdt.object" is copied but "Account.object" is not. The
                                // "__" rule does not apply here, and the copied files are the only
                                // ones createXML later parses for fields.
                                String fileName = innerListOfFiles[j].getName();
                                // only objects whose file name contains "mdt" are copied
                                if(fileName.contains("mdt"))
                                {
                                    dirTo = new File("../deployPackage/src/objects/"+fileName);
                                    try {
                                        copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                    } catch (IOException ex) {
                                        Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                    }
                                }
                            }
                            // Every file in customMetadata is copied, with no name filter.
                            if(listOfFiles[i].getName().equals("customMetadata"))
                            {
                                dirTo = new File("../deployPackage/src/customMetadata/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                        } 
                        else 
                        {
                            // Under aura, only folders are copied, each through copyFile's
                            // recursive branch; loose files directly inside aura are not copied.
                            if(listOfFiles[i].getName().equals("aura"))
                            {
                                dirTo = new File("../deployPackage/src/aura/"+innerListOfFiles[j].getName());
                                try {
                                    copyFile(innerListOfFiles[j].getAbsoluteFile(),dirTo);
                                } catch (IOException ex) {
                                    Logger.getLogger(SFDCPackageBuilder.class.getName()).log(Level.SEVERE, null, ex);
                                }
                            }
                            
                        }

                    }
                }
            }
        }
    }
    
    /**
     * Copies a file, or a folder tree recursively, creating each target folder before filling it.
     * Files.copy is called without replace options, so it throws if the target file already
     * exists; createPackageFolder avoids that by deleting ../deployPackage first.
     */
    public static void copyFile(File from, File to) throws IOException {
    if(from.isDirectory()) {
        if(!to.exists()) {
            // The result of mkdir is not checked. If the folder cannot be created, the first file
            // copy into it throws instead.
            to.mkdir();
        }
        String[] files = from.list();
        for(String file: files) {
            File srcFile = new File(from, file);
            File destFile = new File(to, file);
            copyFile(srcFile, destFile);
        }
    } else {
        Files.copy(from.toPath(), to.toPath());
    }
}
    
}
