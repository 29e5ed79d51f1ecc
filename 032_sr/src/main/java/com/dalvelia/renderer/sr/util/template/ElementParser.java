/*
 * Parses one template element string into a ParsedTemplateElementTemplate or a
 * ParsedTemplateElementCode, following the grammar in the class comment. A single cursor, pos over
 * chars, is advanced by small recursive-descent steps. Each step checks an opening delimiter,
 * copies the text up to its closing delimiter into the target through the With* interfaces, and
 * leaves pos just past it. Filters are handed to the expressions Tokenizer and Parser. Any error
 * is rethrown with the whole source text attached.
 */
package com.dalvelia.renderer.sr.util.template;

import com.dalvelia.renderer.sr.util.template.expressions.BooleanExpression;
import com.dalvelia.renderer.sr.util.template.expressions.Expression;
import com.dalvelia.renderer.sr.util.template.expressions.Parser;
import com.dalvelia.renderer.sr.util.template.expressions.Tokenizer;

/**
 * Parsed template elements:
 * <pre>
 * {FILE}[CODE]              template (file contains one or more elements)
 * {FILE}[CODE](FILTER)      template (file contains one or more elements, filter at CODE)
 * [CODE].FIELD              direct code value with field name
 * [CODE](FILTER).FIELD      direct code value with field name, filter at CODE
 * (CLASS)[CODE]             custom layouter
 * (CLASS)[CODE](FILTER)     custom layouter, filter at CODE
 * </pre>
 *
 */
public class ElementParser {
    
    private static final boolean WarningsOnly = false;
    
    private static final char FilePathStart = '{';
    private static final char FilePathEnd = '}';
    private static final char ClassStart = '(';
    private static final char ClassEnd = ')';
    private static final char CodePathStart = '[';
    private static final char CodePathEnd = ']';
    private static final char FieldStart = '.';
    private static final char FilterStart = '(';
    private static final char FilterEnd = ')';

    /**
     * The cursor and buffer are instance state reset by each public parse call, so one instance
     * must not parse two strings at once.
     */
    private int pos;
    private char chars[];
    
    public ParsedTemplateElement parse(String src) throws Exception {
        try {
            this.pos = 0;
            this.chars = src.toCharArray();
            return parse();
        } catch(Exception e) {
            String msg = "Invalid format '"+src+"'"+" "+e.getMessage();
            throw new Exception(msg, e);
        }
    }
    
    private ParsedTemplateElement parse() throws Exception {
        // A zero char stands for end of input and matches no delimiter.
        char c = pos<chars.length ? chars[pos] : 0;
        if(c==FilePathStart) {
            // {FILE}[CODE]
            // {FILE}[CODE](FILTER)
            return parseElementTemplate();
        }
        // Class names and filters both open with '(', so a leading '(' here can only be a class
        // name, since filters follow a code path.
        if(c=='(' || c=='[') {
            // (CLASS)[CODE]
            // (CLASS)[CODE](FILTER)
            // [CODE].FIELD
            // [CODE](FILTER).FIELD
            return parseElementCode();
        } 
        throw new Exception("expected "+Character.toString(FilePathStart)+" or "+Character.toString(CodePathStart)+" or "+Character.toString(FilterStart));
    }
    
    private ParsedTemplateElementTemplate parseElementTemplate() throws Exception {
        ParsedTemplateElementTemplate dst = new ParsedTemplateElementTemplate();
        char c = pos<chars.length ? chars[pos] : 0;
        if(c==FilePathStart) {
            // {FILE}[CODE]
            // {FILE}[CODE](FILTER)
            parseFilePath(dst);
            parseCodePath(dst);
            parseFilter(dst, false);
        } else {
            throw new Exception("expected "+Character.toString(FilePathStart));
        }
        return dst;
    }
    
    private ParsedTemplateElementCode parseElementCode() throws Exception {
        ParsedTemplateElementCode dst = new ParsedTemplateElementCode();
        char c = pos<chars.length ? chars[pos] : 0;
        if(c==ClassStart) {
            // (CLASS)[CODE]
            // (CLASS)[CODE](FILTER)
            parseClassName(dst);
            parseCodePath(dst);
            parseFilter(dst, false);
        } else if(c==CodePathStart) {
            // [CODE].FIELD
            // [CODE](FILTER).FIELD
            parseCodePath(dst);
            parseFieldOrFilter(dst);
        } else {
            throw new Exception("expected "+Character.toString(CodePathStart)+" or "+Character.toString(ClassStart));
        }
        return dst;
    }
    
    private void parseClassName(ParsedTemplateElement.WithClassName dst) throws Exception {
        String className = parseClassName();
        dst.setClassName(className);
    }
    
    /**
     * Takes everything up to the first ')' with no nesting, and leaves pos after it. parseFilePath
     * and parseCodePath follow the same pattern for {} and [].
     */
    private String parseClassName() throws Exception {
        char c = pos<chars.length ? chars[pos++] : 0;
        if(c!=ClassStart) {
            throw new Exception("expected "+Character.toString(ClassStart));
        }
        
        int start = pos;
        while(pos<chars.length) {
            c = chars[pos];
            if(c==ClassEnd) {
                String className = new String(chars,start,pos-start);
                pos++;
                return className;
            }
            pos++;
        }
        throw new Exception("expected "+Character.toString(ClassEnd));
    }

    
    private void parseFilePath(ParsedTemplateElement.WithFilePath dst) throws Exception {
        String filePath = parseFilePath();
        dst.setFilePath(filePath);
    }
    
    private String parseFilePath() throws Exception {
        char c = pos<chars.length ? chars[pos++] : 0;
        if(c!=FilePathStart) {
            throw new Exception("expected "+Character.toString(FilePathStart));
        }
        
        int start = pos;
        while(pos<chars.length) {
            c = chars[pos];
            if(c==FilePathEnd) {
                String filePath = new String(chars,start,pos-start);
                pos++;
                return filePath;
            }
            pos++;
        }
        throw new Exception("expected "+Character.toString(FilePathEnd));
    }
    
    private void parseCodePath(ParsedTemplateElement.WithCodePath dst) throws Exception {
        String codePath = parseCodePath();
        dst.setCodePath(codePath);
    }
    
    private String parseCodePath() throws Exception {
        char c = pos<chars.length ? chars[pos++] : 0;
        if(c!=CodePathStart) {
            throw new Exception("expected "+Character.toString(CodePathStart));
        }
        
        int start = pos;
        while(pos<chars.length) {
            c = chars[pos];
            if(c==CodePathEnd) {
                String codePath = new String(chars,start,pos-start);
                pos++;
                return codePath;
            }
            pos++;
        }
        throw new Exception("expected "+Character.toString(CodePathEnd));
    }
    
    /**
     * After a code path with no class name a field is mandatory, optionally preceded by a filter:
     * [C].F or [C](X).F.
     */
    private void parseFieldOrFilter(ParsedTemplateElement.WithFilterAndField dst) throws Exception {
        if(pos<chars.length) {
            char c = chars[pos];
            switch(c){
                case FieldStart: {
                    parseField(dst);
                    return;
                }
                case FilterStart: {
                    parseFilter(dst,true);
                    parseField(dst);
                    return;
                }
            }
        }
        throw new Exception("expected "+Character.toString(FilterStart)+" or "+Character.toString(FieldStart));
    }

    /**
     * The field is the rest of the source after the dot, taken verbatim and possibly empty.
     */
    private void parseField(ParsedTemplateElement.WithField dst) throws Exception {
        if(pos<chars.length) {
            char c = chars[pos++];
            if(c==FieldStart) {
                String field = new String(chars,pos,chars.length-pos);
                dst.setField(field);
                return;
            }
        }
        throw new Exception("expected "+Character.toString(FieldStart));
    }

    /**
     * When the filter is optional and the next char is not '(', pos has already moved past that
     * char.
     */
    private void parseFilter(ParsedTemplateElement.WithFilter dst, boolean required) throws Exception {
        char c = pos<chars.length ? chars[pos++] : 0;
        if(c!=FilterStart) {
            if(required) {
                throw new Exception("expected "+Character.toString(FilterStart));
            } else {
                return;
            }
        }
        // The start is kept at the '(' so the parentheses go into the expression source.
        int filterStart = pos-1;

        // The end is the last ')' in the whole source, so parentheses nested inside the filter
        // stay in it. In [C](a(b)).F the filter is (a(b)).
        int filterEnd = lastIndexOf(FilterEnd);
        if(filterEnd < filterStart) {
            throw new Exception("expected "+Character.toString(FilterEnd));
       }
        String filterSrc = new String(chars, filterStart, (filterEnd-filterStart)+1);
        Tokenizer tokenizer = new Tokenizer();
        tokenizer.tokenize(filterSrc);
        Parser parser = new Parser();
        Expression filterExpression = parser.parse(tokenizer);
        // The parsed expression is cast to BooleanExpression, and a null result leaves the element
        // without a filter.
        if(filterExpression!=null) {
            dst.setFilter((BooleanExpression)filterExpression);
        }
        pos = filterEnd+1;
    }

    private int lastIndexOf(char c) {
        for(int ind=chars.length-1; ind>=0; ind--) {
            if(chars[ind]==c) return ind;
        }
        return -1;
    }
    
    protected void log(Object o) {
        System.out.println(getClass().getSimpleName()+": "+o);
    }
}
