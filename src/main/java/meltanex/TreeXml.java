package meltanex;

import java.io.File;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;


/**
 * XML структура для дерева материалов
 * Класс TreeXml отвечает за создание XML-структуры для AS-дерева.
 */
public class TreeXml {

    private Document doc = null;
    private Element rootElement = null;

    private static final Logger logger = Logger.getLogger("Main");

    /**
     * Constructs default XML-tree.
     */
    public TreeXml() {
        initTree();
    }

    public TreeXml(Document doc) {
        this.doc = doc;
        rootElement = (Element) doc.getFirstChild();
    }

    /**
     * Initialises default AS-tree as a document with a single root element
     */
    private void initTree() {
        try {
            this.doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            this.rootElement = doc.createElement("root");
            rootElement.setAttribute("name", "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b");
            doc.appendChild(rootElement);
        } catch (ParserConfigurationException pce) {
            logger.error(pce.getMessage(), pce);
        }
    }

    public Document getDocument() {
        return this.doc;
    }

    public Element getRootElement() {
        return this.rootElement;
    }

    /**
     * Builds XML structure for personal materials
     *
     * @param materials Result set from the connected database.
     * @param res_info  Name of the root node of this tree.
     */
    public void createMyMaterialsXml(ArrayList<LinkedHashMap<String, String>> materials, String res_info) {
        Element grade = null;
        Element subject = null;
        Element theme = null;
        Element lesson = null;

        StringBuilder idStrBuilder = new StringBuilder();

        idStrBuilder.append(res_info);

        Element myRoot = doc.createElement("root2");
        setAttributes(myRoot, res_info, null, "requestForIcon", idStrBuilder.toString(), null);
        rootElement.appendChild(myRoot);

        String gradeStr = null, subjStr = null, themeStr = null;

        for (int i = 0; i < materials.size(); i++) {
            gradeStr = materials.get(i).get("grade");
            subjStr = materials.get(i).get("subject");
            String lessonStr = materials.get(i).get("lesson");
            themeStr = materials.get(i).get("theme");

            grade = (Element) getNodeByAttributeName(myRoot, gradeStr);
            if (grade == null) {
                grade = doc.createElement("grade");
                myRoot.appendChild(grade);
                setAttributes(grade, gradeStr, null, "requestForIcon", idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", res_info, gradeStr), null);
            }

            subject = (Element) getNodeByAttributeName(grade, subjStr);
            if (subject == null) {
                subject = doc.createElement("subject");
                grade.appendChild(subject);
                setAttributes(subject, subjStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", res_info, gradeStr, subjStr), null);
            }

            theme = (Element) getNodeByAttributeName(subject, themeStr);
            if (theme == null) {
                theme = doc.createElement("theme");
                subject.appendChild(theme);
                setAttributes(theme, themeStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", res_info, gradeStr, subjStr, themeStr), null);
            }

            lesson = doc.createElement("lesson");
            theme.appendChild(lesson);
            setAttributes(lesson, lessonStr, "lesson", "requestForCustomThumb", materials.get(i).get("res_info"), "true");
            lesson.setAttribute("id", materials.get(i).get("id"));
            lesson.setAttribute("published", materials.get(i).get("published"));
            lesson.setAttribute("feedback", materials.get(i).get("answers_count"));

        }
    }

    /**
     * Method for creating list of archived documents trees
     *
     * @param archivedAssignments rows with the name, id and the packed lesson ids of each assignment
     * @param res_info            Name of the root node of this tree.
     */
    public void createArchivedAssignments(ArrayList<HashMap<String, String>> archivedAssignments, String res_info) {
        Element rootTag4 = null;
        Element theme = null;
        Element lesson = null;

        StringBuilder idStrBuilder = new StringBuilder();

        idStrBuilder.append(res_info);

        rootTag4 = doc.createElement("root4");
        setAttributes(rootTag4, res_info, null, "requestForIcon", idStrBuilder.toString(), null);
        rootElement.appendChild(rootTag4);

        String idStr = "", nameStr = "";
        for (int i = 0; i < archivedAssignments.size(); i++) {
            nameStr = archivedAssignments.get(i).get("name");
            idStr = archivedAssignments.get(i).get("id");

            theme = doc.createElement("theme");
            rootTag4.appendChild(theme);
            setAttributes(theme, nameStr, null, "requestForIcon", idStr, null);

            if (!archivedAssignments.get(i).get("ids").isEmpty()) {
                // entries are separated by "::", fields of an entry by "__"
                String[] ids = archivedAssignments.get(i).get("ids").split("::");

                for (int j = 0; j < ids.length; j++) {
                    lesson = doc.createElement("lesson");
                    theme.appendChild(lesson);
                    String[] inner = ids[j].split("__");
                    if (inner != null && inner.length > 0)
                    {
                        setAttributes(lesson, inner[2], "lesson", inner[0].contains("_") ? "requestForCustomThumb" : "requestForThumb",
                                inner[1].replaceAll("_", ""), inner[0].contains("_") ? "true" : "false");
                        lesson.setAttribute("id", inner[0].replaceAll("_", ""));
                        lesson.setAttribute("feedback", inner[3]);
                    }
                }
            }
        }
    }

    /**
     * Builds XML structure for published materials
     *
     * @param materials     Result set from the connected database.
     * @param resourcesInfo Name of the root node of this tree.
     * @return the root node of the created subtree
     */
    public Node createPublishedMaterialsXml(ArrayList<LinkedHashMap<String, String>> materials, String resourcesInfo) {
        Element rootTag3 = null;
        Element grade = null;
        Element subject = null;
        Element theme = null;
        Element lesson = null;
        StringBuilder idStrBuilder = new StringBuilder();

        idStrBuilder.append(resourcesInfo);

        rootTag3 = doc.createElement("root3");
        setAttributes(rootTag3, resourcesInfo, null, "requestForIcon", idStrBuilder.toString(), null);
        rootElement.appendChild(rootTag3);

        String gradeStr = null, subjStr = null, lessonStr = null, themeStr = null;

        for (int i = 0; i < materials.size(); i++) {
            gradeStr = materials.get(i).get("grade");
            subjStr = materials.get(i).get("subject");
            lessonStr = materials.get(i).get("lesson");
            themeStr = materials.get(i).get("theme");

            grade = (Element) getNodeByAttributeName(rootTag3, gradeStr);
            if (grade == null) {
                grade = doc.createElement("grade");
                rootTag3.appendChild(grade);

                setAttributes(grade, gradeStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", resourcesInfo, gradeStr), null);
            }

            subject = (Element) getNodeByAttributeName(grade, subjStr);
            if (subject == null) {
                subject = doc.createElement("subject");
                grade.appendChild(subject);
                setAttributes(subject, subjStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", resourcesInfo, gradeStr, subjStr), null);
            }

            theme = (Element) getNodeByAttributeName(subject, themeStr);
            if (theme == null) {
                theme = doc.createElement("theme");
                subject.appendChild(theme);
                setAttributes(theme, themeStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", resourcesInfo, gradeStr, subjStr, themeStr), null);
            }

            lesson = doc.createElement("lesson");
            theme.appendChild(lesson);
            setAttributes(lesson, lessonStr, "lesson", "requestForCustomThumb", materials.get(i).get("res_info"), "true");
            lesson.setAttribute("id", materials.get(i).get("id"));
            lesson.setAttribute("feedback", materials.get(i).get("answers_count"));
        }
        return rootTag3;
    }

    /**
     * Builds XML structure for all learning materials
     *
     * @param materials Result set from the connected database.
     * @return the root node of the created subtree
     */
    public Node createAllMaterialsXml(ArrayList<HashMap<String, String>> materials) {
        Element rootTag1 = null;
        Element grade = null;
        Element subject = null;
        Element chapter = null;
        Element theme = null;
        Element lesson = null;
        StringBuilder idStrBuilder = new StringBuilder();

        idStrBuilder.append("\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b");

        rootTag1 = doc.createElement("root1");
        setAttributes(rootTag1, "\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", null, "requestForIcon", idStrBuilder.toString(), null);
        rootElement.appendChild(rootTag1);

        String gradeStr = null, subjStr = null, lessonStr = null, themeStr = null, chapStr = null;

        for (int i = 0; i < materials.size(); i++) {
            gradeStr = materials.get(i).get("grade");
            subjStr = materials.get(i).get("subject");
            chapStr = materials.get(i).get("chapter");
            themeStr = materials.get(i).get("theme");
            lessonStr = materials.get(i).get("lesson");

            grade = (Element) getNodeByAttributeName(rootTag1, gradeStr);
            if (grade == null) {
                grade = doc.createElement("grade");
                rootTag1.appendChild(grade);
                setAttributes(grade, gradeStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", "\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", gradeStr), null);
            }

            subject = (Element) getNodeByAttributeName(grade, subjStr);
            if (subject == null) {
                subject = doc.createElement("subject");
                grade.appendChild(subject);
                setAttributes(subject, subjStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", "\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", gradeStr, subjStr), null);
            }

            chapter = (Element) getNodeByAttributeName(subject, chapStr);
            if (chapter == null) {
                chapter = doc.createElement("chapter");
                subject.appendChild(chapter);
                setAttributes(chapter, chapStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", "\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", gradeStr, subjStr, chapStr), null);
            }

            theme = (Element) getNodeByAttributeName(chapter, themeStr);
            if (theme == null) {
                theme = doc.createElement("theme");
                chapter.appendChild(theme);
                setAttributes(theme, themeStr, null, "requestForIcon",
                        idStr(idStrBuilder, "\u0412\u0441\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", "\u0423\u0447\u0435\u0431\u043d\u044b\u0435 \u043c\u0430\u0442\u0435\u0440\u0438\u0430\u043b\u044b", gradeStr, subjStr, chapStr, themeStr), null);
            }

            lesson = doc.createElement("lesson");
            theme.appendChild(lesson);

            setAttributes(lesson, lessonStr, "lesson", "requestForThumb", materials.get(i).get("id"), "false");
            lesson.setAttribute("id", materials.get(i).get("id_resources"));
            lesson.setAttribute("feedback", materials.get(i).get("answers_count"));
        }
        return rootTag1;
    }


    /**
     * Serialises the whole document.
     *
     * @return string representation of the tree
     */
    public String createTreeXml() {
        String xml = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.getBuffer().toString();
        } catch (TransformerConfigurationException tce) {
            logger.error(tce.getMessage(), tce);

        } catch (TransformerException te) {
            logger.error(te.getMessage(), te);
        }
        return xml;
    }

    public static void main(String argv[]) {
        DbManager dbtest = new DbManager();
        dbtest.openConnection("examen.db");
        TreeXml xml = new TreeXml(); //create empty tree

        try {
            xml.createAllMaterialsXml(dbtest.getAllResInfo());
        } catch (SQLException e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Sets attributes for an element.
     *
     * @param elem        Element to be specifed by the attributes
     * @param name        Hierarchy name of the element (directory or folder)
     * @param type        Type of elemnt (folder, directory, lesson)
     * @param request     Request for updating current XML-structure
     * @param resId       Resource ID from the database to get proper XML structure from the server
     * @param customThumb Whether the thumbnail for the element was changed
     */
    private void setAttributes(Element elem, String name, String type, String request, String resId, String customThumb) {
        elem.setAttribute("name", name);
        if (type != null)
            elem.setAttribute("type", type);
        elem.setAttribute("request", request);
        elem.setAttribute("res_id", resId);
        if (customThumb != null)
            elem.setAttribute("custom", customThumb);
    }

    /**
     * Checks whether an element with the given parent node has the child node with the specified name
     *
     * @param parent node to search among the child nodes
     * @param name   name of element we search for
     * @return the matching child node or null
     */
    public Node getNodeByAttributeName(Node parent, String name) {
        NodeList list = parent.getChildNodes();
        Node tmp;
        for (int i = 0; i < list.getLength(); i++) {
            tmp = list.item(i);
            if (tmp.getAttributes().getNamedItem("name").getTextContent().equals(name)) {
                return tmp;
            }
        }
        return null;
    }

    /**
     * Serialise the Node object to its String representation for further transportation
     *
     * @param nodes Node to be converted
     * @return String representation of node
     */
    public String nodesToString(Node nodes) {
        if (nodes == null)
            return "";
        String nodesSTR = "";
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

            StringWriter sw = new StringWriter();
            transformer.transform(new DOMSource(nodes), new StreamResult(sw));
            nodesSTR = sw.getBuffer().toString();
        } catch (TransformerConfigurationException e) {
            logger.error(e.getMessage(), e);
        } catch (TransformerException e) {
            logger.error(e.getMessage(), e);
        }
        return nodesSTR;
    }

    /**
     * Generates the hierarchy of the resources with usage of string builder
     *
     * @param idStrBuilder string builder to reduce the memory consumption
     * @param nodesNames   vararg of additional parameters for the string hierarchy
     * @return the names joined with "_"
     */
    private String idStr(StringBuilder idStrBuilder, String... nodesNames) {
        idStrBuilder.delete(0, idStrBuilder.length());
        for (int i = 0; i < nodesNames.length; i++) {
            idStrBuilder.append(nodesNames[i]);
            if (i < nodesNames.length - 1)
                idStrBuilder.append("_");
        }
        return idStrBuilder.toString();
    }

    /**
     * Saves file to the directory
     *
     * @param file  file to be saved
     * @param nodes nodes to be translated to string
     */
    public void createDefaultTreeFile(File file, Node nodes) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.transform(new DOMSource(nodes),
                    new StreamResult(file));

        } catch (TransformerConfigurationException e) {
            logger.error(e.getMessage(), e);
        } catch (TransformerException e) {
            logger.error(e.getMessage(), e);
        }
    }

}
