/*
 * Base type for template elements produced by ElementParser. Each element holds the path of its
 * template and renders itself against a node. The nested interfaces let the parser set a class
 * name, code path, file path, filter or field on whichever element type supports it.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.util.template.expressions.BooleanExpression;
import com.dalvelia.sr.tree.Node;

public abstract class ParsedTemplateElement {
    
    /**
     * Set by ParsedTemplate.setPath with the template's normalised path.
     */
    private String path;

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }
    
    public abstract void toHtml(Node node, StringBuilder sb) throws Exception;

    public interface WithClassName {
        public void setClassName(String className);
    }
    
    /**
     * Also read back by ParsedTemplate.isChildHandled to detect which code paths are already
     * covered.
     */
    public interface WithCodePath {
        void setCodePath(String codePath);
        String getCodePath();
    }
    
    public interface WithFilePath {
        void setFilePath(String filePath);
    }

    public interface WithFilter {
        void setFilter(BooleanExpression filterExpression);
    }

    public interface WithField {
        void setField(String field);
    }
    
    /**
     * Combined for [CODE](FILTER).FIELD elements, where a filter and a field are set on the same
     * target.
     */
    public interface WithFilterAndField extends WithFilter, WithField {
    }
}
