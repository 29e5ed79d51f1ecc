package com.dalvelia.web.app.perpedes.client.cfg;

import com.google.gwt.json.client.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Transient helper to handle protocol definitions.
 */
public class Protocols
{
  /** Recognized code definitions. */
  public static class Code
  {
    /** Coding schema. */
    public String schema;
    /** Code. */
    public String code;
    /** Code meaning. */
    public String meaning;

    /**
     * Constructor.
     * @param schema coding schema
     * @param code code
     * @param meaning code meaning
     */
    public Code(String schema, String code, String meaning)
    {
      this.schema  = schema;
      this.code    = code;
      this.meaning = meaning;
    }
  }

  /** Lookup map. */
  protected Map<String, Code> codeLookup = new HashMap<String, Code>();
  /** Meanings in definition order. */
  protected List<String> codeMeaning = new ArrayList<String>();

  /**
   * Constructor.
   * Decodes the JSON array ("schema^code^meaning" entries) into a lookup helper.
   * @param prots protocol definitions
   */
  public Protocols(JSONArray prots)
  {
    // Each entry must be a JSON string holding two '^' separators; a missing separator makes
    // substring throw.
    for (int i = 0; i < prots.size(); i++)
    {
      String code = prots.get(i).isString().stringValue();
      int fr = code.indexOf('^');
      // For "A^B^C": fr is 1, to is 3, giving schema "A", code "B" and meaning "C". Meaning may
      // itself contain '^'.
      int to = code.indexOf('^', fr + 1);
      String s = code.substring(0 ,fr);
      String c = code.substring(fr + 1, to);
      String m = code.substring(to + 1);
      // Keyed by meaning, so a duplicate meaning replaces the earlier lookup entry while
      // codeMeaning keeps both copies.
      codeLookup.put(m, new Code(s, c, m));
      codeMeaning.add(m);
    }
  }

  /**
   * Retrieve all code meanings.
   * @return code meanings in definition order
   */
  public List<String> getMeanings() { return codeMeaning; }

  /**
   * Lookup definition by meaning.
   * @param txt code meaning
   * @return code definition
   */
  public Code getCode(String txt) { return codeLookup.get(txt); }
}
