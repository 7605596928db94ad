package com.bralelix.pesquisa.model;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Lê os XML devolvidos pelo web service.
 */
public class XMLDOMParser {

    /**
     * Monta o documento DOM do stream. Os chamadores sempre entregam os bytes em UTF-8 (a String
     * lida é recodificada), por isso o encoding é fixado e prevalece sobre o da declaração do XML.
     */
    public Document getDocument(InputStream inputStream) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource inputSource = new InputSource(inputStream);
        // The encoding set on the InputSource decides how the bytes are decoded. Bytes that are
        // not UTF-8 will be misread.
        inputSource.setEncoding("UTF-8");
        return builder.parse(inputSource);
    }

    /**
     * Texto do primeiro elemento filho direto com a tag informada, ou "" quando não existe.
     * Só os filhos diretos contam, assim um "id" de um elemento aninhado não é confundido com o
     * "id" do próprio elemento.
     */
    public String getValue(Element item, String tag) {
        // Walking the sibling list skips text, whitespace and comment nodes through the node-type
        // check. Nested descendants are never reached.
        for (Node filho = item.getFirstChild(); filho != null; filho = filho.getNextSibling()) {
            if (filho.getNodeType() == Node.ELEMENT_NODE && tag.equals(filho.getNodeName())) {
                // getTextContent joins the text of every descendant, so a child that holds
                // elements returns all their text run together.
                return filho.getTextContent();
            }
        }
        // A missing tag and an empty element both give "". Callers cannot tell them apart.
        return "";
    }
}
