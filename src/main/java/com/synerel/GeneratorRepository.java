/*
 * Loads puzzle generator descriptions from a bundled raw XML resource and answers lookups by
 * generator name. Each generator element keeps its name attribute, and each of its child elements
 * becomes a parameter whose own child elements are stored as tag-to-text values. The Size and
 * Difficulty parameters hold their options in an "entries" value separated by '|'. Building with a
 * Context, or calling reload, replaces the whole list; the getInstance object is built without a
 * Context and holds an empty list until reload is called on it.
 */
package com.synerel;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GeneratorRepository {
    /**
     * Each load assigns a freshly built list here rather than changing the existing one.
     */
    List<Generator> generators = new ArrayList<>();
    private static GeneratorRepository instance = new GeneratorRepository();
    private GeneratorRepository() { }

    public GeneratorRepository(Context context){
        generators = loadGenerators(context);
    }

    private List<Generator> loadGenerators(Context context) {
        List<Generator> generatorList = new ArrayList<>();
        // openRawResource runs before the try, so a missing resource throws without reaching the
        // finally that closes the stream.
        InputStream inputStream = context.getResources().openRawResource(R.raw.generators);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            NodeList generatorNodes = doc.getElementsByTagName("generator");
            // getElementsByTagName finds generator elements at any depth, in document order.
            for (int ii=0; ii<generatorNodes.getLength(); ii++) {
                Node generatorNode = generatorNodes.item(ii);
                if (generatorNode.getNodeType() == Node.ELEMENT_NODE) {
                    Element generatorElement = (Element) generatorNode;
                    Generator generator = new Generator();
                    generator.setName(generatorElement.getAttribute("name"));
                    generator.setAuthor(generatorElement.getAttribute("author"));
                    // Every element child counts as a parameter whatever its tag, while text and
                    // comment nodes are dropped by the node-type check.
                    NodeList parameterNodes = generatorElement.getChildNodes();
                    for (int jj=0; jj<parameterNodes.getLength(); jj++) {
                        Node parameterNode = parameterNodes.item(jj);
                        if (parameterNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element parameterElement = (Element) parameterNode;
                            GeneratorParameter parameter = new GeneratorParameter();
                            parameter.setType(parameterElement.getAttribute("type"));
                            parameter.setName(parameterElement.getAttribute("name"));
                            NodeList valueNodes = parameterElement.getChildNodes();
                            for (int kk=0; kk<valueNodes.getLength(); kk++) {
                                Node valueNode = valueNodes.item(kk);
                                if (valueNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element valueElement = (Element) valueNode;
                                    // Keys are child tag names, so <entries>small|large</entries>
                                    // stores entries mapped to "small|large". A repeated tag keeps
                                    // only its last text.
                                    parameter.putValue(valueElement.getTagName(), valueElement.getTextContent());
                                }
                            }
                            generator.addParameter(parameter);
                        }
                    }
                    generatorList.add(generator);
                }
            }
        } catch (SAXException | ParserConfigurationException e1) {
            // After a parse or read failure the error is printed and the generators completed so
            // far are returned, so a broken file gives a partial or empty list instead of an
            // exception.
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        return generatorList;
    }

    public static GeneratorRepository getInstance(){
        return instance;
    }

    /**
     * Returns the split entries of the first "Difficulty" parameter found in a generator whose
     * name matches exactly. For example, entries "Easy|Hard" gives [Easy, Hard], and trailing
     * empty pieces are dropped by split. The result is an empty list when no matching generator
     * has that parameter.
     */
    public List<String> getDifficulties(String generatorName) {
        List<String> difficultyList = new ArrayList<>();
        outer:
        for (Generator generator : generators) {
            if (generator.getName().equals(generatorName)) {
                for (GeneratorParameter parameter : generator.getParameters()) {
                    if (parameter.getName().equals("Difficulty")) {
                        String values = parameter.getValue("entries");
                        String[] difficulties = values.split("\\|");
                        difficultyList = new ArrayList<>(Arrays.asList(difficulties));
                        break outer;
                    }
                }
            }
        }
        return difficultyList;
    }

    public List<String> getGeneratorNames() {
        List<String> names = new ArrayList<>();
        for (Generator generator : generators) {
            names.add(generator.getName());
        }
        return names;
    }

    /**
     * Same search as getDifficulties but for the "Size" parameter; each call returns a new list
     * that the caller may modify.
     */
    public List<String> getSizes(String generatorName) {
        List<String> sizeList = new ArrayList<>();
        outer:
        for (Generator generator : generators) {
            if (generator.getName().equals(generatorName)) {
                for (GeneratorParameter parameter : generator.getParameters()) {
                    if (parameter.getName().equals("Size")) {
                        String values = parameter.getValue("entries");
                        String[] sizes = values.split("\\|");
                        sizeList = new ArrayList<>(Arrays.asList(sizes));
                        break outer;
                    }
                }
            }
        }
        return sizeList;
    }

    /**
     * Rebuilds the list from the resource and swaps it in with one assignment. If loading fails
     * partway, the field holds whatever partial list loading returned.
     */
    public void reload(Context context) {
        generators = loadGenerators(context);
    }

    /**
     * Mutable holder for one generator element: its name and its parameters in document order.
     */
    private static class Generator {
        /**
         * Never kept: a missing name attribute reads as an empty string, so parsing always
         * overwrites this default.
         */
        private String name = "Unknown Generator";
        private List<GeneratorParameter> parameters;

        public Generator() {
            parameters = new ArrayList<>();
        }

        public void setAuthor(String author) {
            // The author attribute is not stored.
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        private void addParameter(GeneratorParameter parameter) {
            parameters.add(parameter);
        }

        public List<GeneratorParameter> getParameters() {
            return parameters;
        }
    }

    private static class GeneratorParameter {
        /**
         * Overwritten during parsing in the same way as Generator's name.
         */
        private String name = "Default Parm";
        /**
         * Maps child tag names to their text content and is filled only through putValue in this
         * code.
         */
        Map<String, String> values;

        public GeneratorParameter() {
            values = new HashMap<>();
        }

        public void setType(String type) {
            // The type attribute is not stored.
        }

        public void setName(String name) {
            this.name = name;
        }

        public void putValue(String key, String value) {
            values.put(key, value);
        }

        public String getName() {
            return name;
        }

        /**
         * Returns null for a key that was never stored.
         */
        public String getValue(String key) {
            return values.get(key);
        }
    }
}
