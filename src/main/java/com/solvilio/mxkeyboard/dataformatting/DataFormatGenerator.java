/*
 * Builds the saved formatting string from editor content by acting as a parse listener. Each
 * plain-text run and each symbol is written twice: into an XML description whose every line starts
 * with "//", so it sits in JavaScript as comments, and into JavaScript statements that build
 * output.content step by step. After the events are fed, getGeneratedString closes the root tags,
 * puts both parts into the template's %xmlcontent% and %jscontent% placeholders, and resets for
 * the next run. DataFormatParser reads this layout back.
 */
package com.solvilio.mxkeyboard.dataformatting;

import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

public class DataFormatGenerator implements EditTextSymbolEditor.SymbolParserListener {
    private boolean withXml;
    private XmlBuilder xmlBuilder;
    private JSBuilder jsBuilder;
    private String outputTemplate;

    public DataFormatGenerator(String outputTemplate, boolean withXml) {
        // reset must come first: it creates the builders and opens the two root tags, which stay
        // open until getGeneratedString closes them.
        reset();
        this.withXml = withXml;
        this.outputTemplate = outputTemplate;
    }

    public void reset() {
        xmlBuilder = new XmlBuilder(true);
        jsBuilder = new JSBuilder(3);

        xmlBuilder.addOpeningTag("solvilio_data_formatting", null);
        xmlBuilder.addOpeningTag("token_based", null);
    }

    public String getGeneratedString() {
        // Closes in reverse order of the opens in reset, so the nesting matches.
        xmlBuilder.addClosingTag("token_based");
        xmlBuilder.addClosingTag("solvilio_data_formatting");

        // With withXml false the XML is still built but left out of the output.
        String xmlstring = withXml ? xmlBuilder.getXmlString() : "";
        String jsstring = jsBuilder.getJSString();

        String output = outputTemplate.replace("%xmlcontent%", xmlstring);
        output = output.replace("%jscontent%", jsstring);

        // Output is taken before resetting, so the builders are fresh and the root tags reopened
        // for the next run.
        reset();
        return output;
    }

    @Override
    public String symbolFound(Symbol symbol) {
        // Returning null makes parseEditable append nothing for the symbol to its plain result.
        symbol.toXml(xmlBuilder);
        jsBuilder.addScript(symbol.getScript());
        return null;
    }

    @Override
    public void subtext(String subtext) {
        // parseEditable reports a run before every symbol even when it is empty, e.g. between two
        // adjacent symbols; empty runs are skipped here.
        if (subtext.length() > 0) {
            xmlBuilder.addText(subtext);
            jsBuilder.addText(subtext);
        }
    }

    /**
     * Each script becomes one indented statement; the first assigns output.content and later ones
     * append to it.
     */
    public static class JSBuilder {
        private StringBuilder jsBuilder;
        private int indentLevel;
        private boolean first;

        public JSBuilder(int indentLevel) {
            jsBuilder = new StringBuilder();
            first = true;
            this.indentLevel = indentLevel;
        }

        public void addText(String text) {
            // Text becomes a quoted ECMAScript string literal, so quotes and line breaks survive:
            // text a"b becomes "a\"b".
            addScript("\"" + StringEscapeUtils.escapeEcmaScript(text) + "\"");
        }

        public void addScript(String script) {
            // Empty or null scripts add no statement and leave first unchanged, so the first real
            // statement still assigns rather than appends.
            if(script == null || script.length() == 0)
                return;
            appendIndent();
            if (first) {
                jsBuilder.append("output.content = ");
                first = false;
            } else {
                jsBuilder.append("output.content += ");
            }

            jsBuilder.append(script).append(";\n");
        }

        public String getJSString() {
            return jsBuilder.toString();
        }

        private void appendIndent() {
            for(int i = 0; i < indentLevel; ++i) {
                jsBuilder.append('\t');
            }
        }

    }

    public static class XmlBuilder {

        private StringBuilder xmlBuilder;
        private int xmlBuilderIndentLevel;
        private boolean addjscomment;

        public XmlBuilder(boolean addjscomment) {
            xmlBuilder = new StringBuilder();
            xmlBuilderIndentLevel = 0;
            this.addjscomment = addjscomment;
        }

        public void addSingleTag(String name, Map<String, String> attributes) {
            writeTag(name, attributes, true);
        }

        public void addOpeningTag(String name, Map<String, String> attributes) {
            writeTag(name, attributes, false);
            // Incremented after writing, so child lines sit one tab deeper; addClosingTag
            // decrements before writing, so the closing tag lines up with its opening tag.
            xmlBuilderIndentLevel++;
        }

        public void addClosingTag(String name) {
            xmlBuilderIndentLevel--;
            appendXmlIndentTabs();
            xmlBuilder.append("</").append(name).append(">\n");
        }

        public void addText(String text) {
            appendXmlIndentTabs();
            // Line breaks become character references, so the text stays on its one prefixed line.
            xmlBuilder.append("<text>").append(StringEscapeUtils.escapeXml10(text).replace("\r", "&#13;").replace("\n", "&#10;")).append("</text>\n");
        }

        public String getXmlString() {
            return xmlBuilder.toString();
        }

        private void writeTag(String name, Map<String, String> attributes, boolean single) {
            appendXmlIndentTabs();
            xmlBuilder.append("<").append(name);
            if(attributes != null && attributes.size() > 0) {
                for(String key : attributes.keySet()) {
                    // Each attribute is written as key = "value" in the map's iteration order.
                    xmlBuilder.append(' ').append(key).append(" = \"").append(attributes.get(key)).append('"');
                }
            }
            if(single)
                xmlBuilder.append("/>\n");
            else
                xmlBuilder.append(">\n");
        }

        private void appendXmlIndentTabs() {
            // The prefix goes before the tabs, so every XML line starts with "//" and
            // DataFormatParser can pick these lines out.
            if(addjscomment)
                xmlBuilder.append("//");
            for(int i = 0; i < xmlBuilderIndentLevel; ++i) {
                xmlBuilder.append('\t');
            }
        }
    }

}
