package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.renderer.sr.layouter.svg.Metrics;
import com.dalvelia.sr.tree.Node;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

/**
 * Represents an element from an SVG template.
 */
public class SvgElement
{
    /**
     * Name and value pair copied from the template so attributes keep their source order.
     */
    protected static class Attribute
    {
        /** The attribute name. */
        public String name;

        /** The attribut value. */
        public String value;

        /**
         * The Constructor.
         * @param name The attribut name.
         * @param value The attribut value.
         */
        public Attribute(String name, String value)
        {
            super();

            this.name = name;
            this.value = value;
        }

        /**
         * @return some text about this attribute.
         */
        @Override
        public String toString()
        {
            return name + ": " + value;
        }
    }

    /** This number is used to make generated "id" unique. */
    protected int uniqueNumber = 0;

    /** The name of the element. */
    protected String qName;

    /** The attributes of the element. */
    protected List<Attribute> attrs = new ArrayList<Attribute>();

    /** Optional content for the element. */
    protected String content;

    /** Optional children of the element (if they are meant to be copied). */
    protected List<SvgElement> children;

    /**
     * Create new element.
     * @param qName The element qname.
     * @param attributes The attributes.
     */
    public SvgElement(String qName, Attributes attributes)
    {
        this.qName = qName;

        if (attributes != null)
        {
            for (int i = 0; i < attributes.getLength(); i++)
            {
                attrs.add(new Attribute(attributes.getQName(i), attributes.getValue(i)));
            }
        }
    }

    /**
     * @param content the element content.
     */
    public void setContent(String content)
    {
        this.content = content;
    }

    /**
     * @param child the elements child.
     */
    public void add(SvgElement child)
    {
        if (children == null)
        {
            children = new ArrayList<SvgElement>();
        }
        children.add(child);
    }

    /**
     * Models attribute modifications when creating new tags at run time.
     */
    public static class AttribModifyer
    {

        /**
         * Modifyes one attribute.
         * @param value The original value from source xml file.
         * @return The modified value
         */
        public String modify(String name, String value)
        {
            return value;
        }
    }

    /**
     * Creates unique id's for source xml's attribute "id".
     */
    protected class UidModifyer extends AttribModifyer
    {

        /** Starts numbering with this number. */
        protected int uniqueNumber;

        /**
         * Modifyes one attribute. Use the {@link #uniqueNumber} to make id's unique.
         * @param name The attribute name.
         * @param value The original value from source xml file.
         * @return The modified value
         */
        @Override
        public String modify(String name, String value)
        {
            if ("id".equals(name))
            {
                return value + "-" + uniqueNumber++;
            }
            return value;
        }
    }

    /**
     * The default attribute handler (does nothing).
     */
    protected static final AttribModifyer DefaultAttribHandler = new AttribModifyer();

    /**
     * Writes the elements xml start code (without content) to the buffer.
     * @return The xml tag start.
     */
    protected String buildStart()
    {
        return buildStart(DefaultAttribHandler);
    }

    /**
     * Writes the elements xml start code (without content) to the buffer.
     * @param handler Handles new values on all attributes.
     * @return The xml tag start.
     */
    protected String buildStart(AttribModifyer handler)
    {

        // An element without a name writes no tags, only its content and children.
        if (qName == null)
        {
            return null;
        }
        StringBuilder buf = new StringBuilder("<" + qName);
        for (int i = 0; i < attrs.size(); i++)
        {
            Attribute attr = attrs.get(i);

            // Values are written without XML escaping, so quotes or ampersands in them pass
            // through as is.
            buf.append(" " + attr.name + "=" + "\"" + handler.modify(attr.name, attr.value) + "\"");
        }
        buf.append(">");

        return buf.toString();
    }

    /**
     * Writes the elements xml end code to the buffer.
     * @return The xml tag end.
     */
    protected String buildEnd()
    {
        if (qName == null)
        {
            return null;
        }
        return "</" + qName + ">";
    }

    /**
     * Writes the elements xml code to the buffer.
     * @param buf The buffer.
     * @param metrics the metrics.
     * @param node Optional node for subclasses.
     */
    public void apply(StringBuilder buf, Metrics metrics, Node node)
    {
        apply(buf, metrics, node, null);
    }

    /**
     * Writes the elements xml code to the buffer.
     * @param buf The buffer.
     * @param metrics the metrics.
     * @param node Optional node for subclasses.
     * @param trans The transforms for the node.
     */
    public void apply(StringBuilder buf, Metrics metrics, Node node, TransformInfo trans)
    {
        String tagStart = buildStart();
        String tagEnd = buildEnd();

        if (tagStart != null)
        {
            buf.append(tagStart);
            buf.append("\n");
        }

        if (content != null)
        {
            buf.append(content);
        }

        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                SvgElement elem = children.get(i);
                // The same node and transform are passed to every child.
                elem.apply(buf, metrics, node, trans);
            }
        }

        if (tagEnd != null)
        {
            buf.append(tagEnd);
            buf.append("\n");
        }
    }

    /**
     * @return some text about this SvgElement.
     */
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        // Renders with null metrics and node, so subclasses that need them may fail here.
        apply(buf, null, null);
        return buf.toString();
    }
}
