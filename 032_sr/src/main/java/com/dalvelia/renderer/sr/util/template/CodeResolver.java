/*
 * Looks up nodes in a structured-report tree by a backslash-separated path of schema^code segments
 * and turns them into HTML or field values for templates. Each public method first calls getNode
 * to find the node. getNodeHtml then hands the node to a layouter chosen by
 * CustomLayouterResolver. getNodeValue instead reads one named field from the node's concept name,
 * from the node as a Code, Num or Text, or from its concept-modifier children. A missing node
 * gives null, and a malformed segment or an unknown field throws.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.layouter.custom.ICustomLayouter;
import com.dalvelia.renderer.sr.util.template.expressions.BooleanExpression;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.ConceptName;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Num;
import com.dalvelia.sr.tree.Text;

public class CodeResolver {
    
    /**
     * The Java literal is two backslash characters, which split reads as a regex matching one
     * backslash, so the path text S^A\S^B splits into "S^A" and "S^B".
     */
    private static final String CodePathDelimiter = "\\\\"; 
    /**
     * Separates schema from code inside a path segment, and also joins schema, code and meaning in
     * the Concept and Code values returned by getNodeValue.
     */
    private static final char SchemaCodeSeparator = '^';
    
    /**
     * Returns null rather than throwing when the path matches nothing, so the caller can emit
     * nothing. If className is empty, the layouter is looked up by codePath. The layouter writes
     * into a fresh builder.
     */
    public static final StringBuilder getNodeHtml(Node root, String codePath, BooleanExpression filterExpression, String className) throws Exception {
        Node node = getNode(root, codePath, filterExpression);
        if(node==null) return null;
        StringBuilder sb = new StringBuilder();
        ICustomLayouter layouter = CustomLayouterResolver.get(codePath, className);
        layouter.toHtml(node, sb);
        return sb;
    }
    
    /**
     * The result is an unchecked cast to whatever T the caller expects: a String for most fields,
     * but a Double for Value. The Code*, Value, Unit and Text fields cast the node itself, so a
     * node of another type causes a ClassCastException. Example: for schema S, code X and meaning
     * M, the field Concept returns "S^X^M".
     */
    public static final <T> T getNodeValue(Node root, String codePath, String field, BooleanExpression filterExpression) throws Exception {
        Node node = getNode(root, codePath, filterExpression);
        if(node==null) return null;
        if("Concept".equals(field)) {
            ConceptName cn = node.getConceptName();
            return (T)new StringBuilder().append(cn.getSchema())
                    .append(CodeResolver.SchemaCodeSeparator).append(cn.getCode())
                    .append(CodeResolver.SchemaCodeSeparator).append(cn.getMeaning())
                    .toString();
        } else if("ConceptMeaning".equals(field)) {
            return (T)node.getConceptName().getMeaning();
        } else if("ConceptSchema".equals(field)) {
            return (T)node.getConceptName().getSchema();
        } else if("ConceptValue".equals(field)) {
            return (T)node.getConceptName().getCode();
        } else if("Code".equals(field)) {
            Code code = (Code)node;
            return (T)new StringBuilder().append(code.getSchema())
                    .append(CodeResolver.SchemaCodeSeparator).append(code.getCode())
                    .append(CodeResolver.SchemaCodeSeparator).append(code.getCodeMeaning())
                    .toString();
        }  else if("CodeMeaning".equals(field)) {
            Code code = (Code)node;
            return (T)code.getCodeMeaning();
        } else if("CodeSchema".equals(field)) {
            Code code = (Code)node;
            return (T)code.getSchema();
        } else if("CodeValue".equals(field)) {
            Code code = (Code)node;
            return (T)code.getCode();
        } else if("Value".equals(field)) {
            Num num = (Num)node;
            return (T)new Double(num.getValue());
        } else if("Unit".equals(field)) {
            Num num = (Num)node;
            return (T)num.getUnitAbbr();
        } else if("Text".equals(field)) {
            Text txt = (Text)node;
            return (T)txt.getText();
        }  else if(field.equals("ConceptModifiers")) {
            return (T)getConceptModifierValues(node, field);
        }  else if(field.startsWith("ConceptModifier")) {
            return (T)getConceptModifierValue(node, field);
        } 
        throw new Exception("The field "+field+" is not implemented.");
    }
    
    /**
     * Asks for modifier 0, 1, 2 and so on until none is left, then joins their code meanings with
     * ", ". A node without modifiers yields an empty string, and any modifier that is not a Code
     * aborts with an exception.
     */
    private static final String getConceptModifierValues(Node node, String field) throws Exception {
        StringBuilder sb = new StringBuilder();
        for(int modInd=0;;modInd++) {
            Node conceptModNode = getConceptModifier(node, modInd);
            if(conceptModNode==null) {
                break;
            }
            if(conceptModNode instanceof Code==false) throw new Exception("Node ConceptModifier["+modInd+"] is no Code");
            Code conceptModCode = (Code)conceptModNode;
            String codeMeaning = conceptModCode.getCodeMeaning();
            if(sb.length()>0) {
                sb.append(", ");
            }
            sb.append(codeMeaning);
        }
        return sb.toString();
    }
    
    /**
     * Field forms: ConceptModifier means index 0, CodeMeaning. ConceptModifier[2] means index 2.
     * ConceptModifier[1].CodeValue means index 1, CodeValue. A non-numeric index throws
     * NumberFormatException.
     */
    private static final String getConceptModifierValue(Node node, String field) throws Exception {
        int modInd = 0;
        if(field.startsWith("ConceptModifier[")) {
            int start = field.indexOf('[')+1;
            int end = field.indexOf(']', start);
            modInd = Integer.parseInt(field.substring(start,end).trim());
        }
        Node conceptModNode = getConceptModifier(node, modInd);
        if(conceptModNode==null) throw new Exception("Node ConceptModifier["+modInd+"] not exists");
        if(conceptModNode instanceof Code==false) throw new Exception("Node ConceptModifier["+modInd+"] is no Code");
        Code conceptModCode = (Code)conceptModNode;
        String codeField = "CodeMeaning";
        // This is the first '.' anywhere in the field, so ConceptModifier.CodeSchema selects
        // CodeSchema of modifier 0.
        int dotInd = field.indexOf('.');
        if(dotInd!=-1) {
            codeField = field.substring(dotInd+1);
        }
        if("CodeMeaning".equals(codeField)) {
            return conceptModCode.getCodeMeaning();
        } else if("CodeSchema".equals(codeField)) {
            return conceptModCode.getSchema();
        } else if("CodeValue".equals(codeField)) {
            return conceptModCode.getCode();
        }
        throw new Exception("The Code field "+codeField+" is not implemented.");
    }
    
    /**
     * The index counts only children whose relationship type is HAS CONCEPT MOD. For example, with
     * children [other, mod, mod], index 1 returns the third child. Returns null when there are not
     * that many modifiers.
     */
    private static final Node getConceptModifier(Node node, int index) {
        int ind = 0;
        for(int i=0; i<node.getChildrenSize(); i++) {
            Node conceptModChild = node.getChild(i);
            if("HAS CONCEPT MOD".equals(conceptModChild.getRelationshipType())==false) {
                continue;
            }
            if(ind==index) {
                return conceptModChild;
            }
            ind++;
        }
        return null;
    }

    /**
     * Without a filter, the first matching child is followed at each segment. With a filter, every
     * matching branch is searched until a final node satisfies the filter.
     */
    public static final <T extends Node> T getNode(Node root, String codePath, BooleanExpression filterExpression) throws Exception {
        Node node = null;
        if(filterExpression==null) {
            node = getNode(root, toCodePath(codePath), 0);
        } else {
            node = getNode(root, toCodePath(codePath), 0, filterExpression);
        }
        return (T)node;
    }
    
    private static final <T extends Node> T getNode(Node node, String codePath) throws Exception {
        return getNode(node, toCodePath(codePath), 0);
    }
    
    private static final <T extends Node> T getNode(Node node, String[] codePath) throws Exception {
        return getNode(node, codePath, 0);
    }
    
    /**
     * Recurses one segment per call and returns null as soon as a segment has no match.
     */
    private static final <T extends Node> T getNode(Node node, String[] codePath, int codePathInd) throws Exception {
        if(codePathInd>=codePath.length) return null;
        String schema = null;
        String code = null;
        // A single empty segment, as produced by splitting an empty path, selects the start node
        // itself.
        if(codePath.length==1 && codePath[codePathInd].length()==0) return (T)node; // empty code means current node
        Node child = null;
        // A .. segment moves to the parent, and it is checked before getSchema, which would throw
        // for a segment without '^'.
        if("..".equals(codePath[codePathInd])) {
            child = node.getParent();
        } else {
            schema = getSchema(codePath[codePathInd]);
            code = getCode(codePath[codePathInd]);
            // Only the first segment may name the start node's own concept, so a path may begin
            // with the root's code instead of a child's.
            if(codePathInd==0 && code.equals(node.getConceptName().getCode()) && schema.equals(node.getConceptName().getSchema())) {
                child = node;
            } else {
                child = node.getChild(schema, code);
            }
        }
        if(child==null) return null;
        if(codePathInd==(codePath.length-1)) {
            return (T)child;
        }
        codePathInd++;
        return getNode(child, codePath, codePathInd);
    }
    
    /**
     * Depth-first search over all children matching each segment. The filter is evaluated only on
     * candidates for the last segment, and the first one for which it is true wins.
     */
    private static final <T extends Node> T getNode(Node node, String[] codePath, int codePathInd, BooleanExpression filterExpression) throws Exception {
        if(codePathInd>=codePath.length) return null;
        String schema = null;
        String code = null;
        if(codePath.length==1 && codePath[codePathInd].length()==0) return (T)node; // empty code means current node
        Node[] childs = null;
        if("..".equals(codePath[codePathInd])) {
            childs = new Node[] {node.getParent()};
        } else {
            schema = getSchema(codePath[codePathInd]);
            code = getCode(codePath[codePathInd]);
            if(codePathInd==0 && code.equals(node.getConceptName().getCode()) && schema.equals(node.getConceptName().getSchema())) {
                childs = new Node[] {node};
            } else {
                childs = node.getChilds(schema, code);
            }
        }
        if(childs==null || childs.length==0) return null;
        
        if(codePathInd==(codePath.length-1)) {
            for(int i=0; i<childs.length; i++) {
                Boolean match = (Boolean)filterExpression.eval(childs[i]);
                if(match) {
                    return (T)childs[i];
                }
            }
            return null;
        }
        for(int i=0; i<childs.length; i++) {
            Node ret = getNode(childs[i], codePath, codePathInd+1, filterExpression);
            if(ret!=null) return (T)ret;
        }
        return null;
    }
    
    private static final String[] toCodePath(String codePath) {
        return codePath.split(CodePathDelimiter);
    }
    
    /**
     * Splits at the first '^': S^X^Y gives schema S, while getCode gives X^Y.
     */
    private static final String getSchema(String s) throws Exception {
        int sep = s.indexOf(SchemaCodeSeparator);
        if(sep==-1) {
            throw new Exception("missing "+Character.toString(SchemaCodeSeparator)+" in code '"+s+"'");
        }
        return s.substring(0, sep);
    }

    private static final String getCode(String s) throws Exception {
        int sep = s.indexOf(SchemaCodeSeparator);
        if(sep==-1) {
            throw new Exception("missing "+Character.toString(SchemaCodeSeparator)+" in code '"+s+"'");
        }
        return s.substring(sep+1);
    }
    
    /**
     * Debug output of node type and schema:code to standard out.
     */
    protected static final void log(Node node) {
        log(node.getType()+" "+node.getConceptName().getSchema()+":"+node.getConceptName().getCode());
    }
    protected static final void log(Object o) {
        System.out.println(NewHtmlTemplateTest.class.getSimpleName()+": "+o);
    }
}
