package com.dalvelia.renderer.sr.layouter.svg.tree;

import com.dalvelia.sr.builder.meaning.MeaningFactory;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Coding;
import com.dalvelia.sr.tree.Node;

/**
 * Parses substitution text of the form "[code]([path].Code == [value])[x path],[y path]".
 */
public class Substitution {

    /**
     * A parsed "(...)" clause in a substitution; both strings are resolved through the
     * MeaningFactory.
     */
    protected abstract static class Condition {

        protected Coding path;
        protected Coding coding;

        public Condition(String path, String code) {
            this.path = MeaningFactory.getInstance().getCoding(path);
            coding = MeaningFactory.getInstance().getCoding(code);
        }

        public abstract boolean isApplicable(Node node);
    }

    protected static class ConditionCoMo extends Condition {

        public ConditionCoMo(String path, String code) {
            super(path, code);
        }

        @Override
        public boolean isApplicable(Node node) {
            // Concept modifier conditions always match.
            return true;
        }
    }

    protected static class ConditionCode extends Condition {

        public ConditionCode(String path, String code) {
            super(path, code);
        }

        @Override
        public boolean isApplicable(Node node) {
            // Matches when the child at the path is a Code equal to the condition's code; a
            // missing child fails the match.
            Code child = (Code) node.getChild(path.code);
            if (child == null) {
                return false;
            }
            return coding.code.equals(child.getCode());
        }
    }

    /** The code. */
    protected String code;

    /** The condition from bracket "(..)", may be null. */
    protected String cond;

    /** The path to the x value, may be null. */
    protected String pathX;

    /** The path to the y value, may be null. */
    protected String pathY;

    /** The coding, may be null. */
    protected Coding coding;

    /** The condition to check, may be null. */
    protected Condition condition;

    /**
     * Create substitution.
     * @param cd The string to parse.
     */
    public Substitution(String cd) {

        if (cd == null) {
            return;
        }

        int idxCodeFr = cd.indexOf('[');
        int idxCodeTo = cd.indexOf(']', idxCodeFr + 1);
        // Without a "[" the whole text is used as the code and parsing continues.
        if (idxCodeFr < 0) {
            System.out.println("Error! Invalid code specification: " + cd);
            idxCodeFr = 0;
            idxCodeTo = cd.length();
        }
        code = cd.substring(idxCodeFr + 1, idxCodeTo).trim();

        int idxSep = idxCodeTo;
        if (idxCodeTo < cd.length()) {
            int idxCondFr = cd.indexOf('(', idxCodeTo + 1);
            int idxCondTo = cd.indexOf(')', idxCondFr + 1);
            // A "(" at index 0 is ignored, since a condition can only follow the code.
            if (idxCondFr > 0) {
                cond = cd.substring(idxCondFr + 1, idxCondTo).trim();

                int idxPthFr = cond.indexOf('[');
                int idxPthTo = cond.indexOf(']', idxPthFr + 1);
                if (idxPthFr < 0) {
                    throw new RuntimeException("Missing path in condition.");
                }
                String p = cond.substring(idxPthFr + 1, idxPthTo).trim();

                int idxCmdFr = cond.indexOf('.', idxPthTo + 1);
                int idxCmdTo = cond.indexOf("==", idxCmdFr + 1);
                String c = cond.substring(idxCmdFr + 1, idxCmdTo).trim();

                int idxValFr = cond.indexOf('[', idxPthTo + 1);
                int idxValTo = cond.indexOf(']', idxValFr + 1);
                if (idxValFr < 0) {
                    throw new RuntimeException("Missing code in condition.");
                }
                String v = cond.substring(idxValFr + 1, idxValTo).trim();

                if (c.startsWith("ConceptModifier")) {
                    condition = new ConditionCoMo(p, v);
                } else
                    if (c.startsWith("Code")) {
                        condition = new ConditionCode(p, v);
                    } else {
                        throw new RuntimeException("Unsupported condition: " + cond);
                    }

                // Paths are searched after the condition's closing parenthesis.
                idxSep = idxCondTo;
            }
        }
        
        if (idxSep < cd.length()) {
            int idxPathFr = cd.indexOf('[', idxSep + 1);
            int idxPathTo = cd.indexOf(']', idxPathFr + 1);
            if (idxPathFr > 0) {
                pathX = cd.substring(idxPathFr + 1, idxPathTo).trim();
                // Any prefix up to "^" is dropped, so paths hold only the part after the schema.
                pathX = pathX.substring(pathX.indexOf('^') + 1);
            }
    
            // The y path is taken only after a comma following the x path.
            int idxCoord = cd.indexOf(',', idxPathTo + 1);
            if (idxCoord > 0) {
                idxPathFr = cd.indexOf('[', idxCoord + 1);
                idxPathTo = cd.indexOf(']', idxPathFr + 1);
                if (idxPathFr > 0) {
                    pathY = cd.substring(idxPathFr + 1, idxPathTo).trim();
                    pathY = pathY.substring(pathY.indexOf('^') + 1);
                }
            }
        }

        coding = code != null ? MeaningFactory.getInstance().getCoding(code) : null;
        // A coding resolved with schema "ERR" counts as unresolved and is stored as null.
        if (coding != null && "ERR".equals(coding.schema)) {
            coding = null;
        }
    }

    /**
     * @return the code for substitution.
     */
    public String getCode() {
        return code;
    }

    /**
     * @return the coding for substitution, may be <code>null</code>.
     */
    public Coding getCoding() {
        return coding;
    }

    /**
     * @param node The node.
     * @return true, if the substitution must be performed on the given parent of found icds.
     */
    public boolean isApplicable(Node node) {
        if (condition == null) {
            return true;
        }
        return condition.isApplicable(node);
    }

    /**
     * @return the xpath for x value, may be <code>null</code>.
     */
    public String getValuePathX() {
        return pathX;
    }

    /**
     * @return the xpath for y value, may be <code>null</code>.
     */
    public String getValuePathY() {
        return pathY;
    }

    /**
     * @return some meaning about the substitution.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder("[" + code + "]");
        if (cond != null) {
            buf.append("(" + cond + ")");
        }
        return buf.toString();
    }
}
