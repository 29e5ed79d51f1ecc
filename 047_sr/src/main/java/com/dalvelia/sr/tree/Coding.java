/*
 * Plain holder for a coded concept's scheme, code and meaning, passed to Code.setCode; toString
 * gives, for example, (S^1) -> M.
 */
package com.dalvelia.sr.tree;

public class Coding
{
	public String schema;
	public String code;
	public String meaning;

  public Coding(String schema, String code, String meaning)
  {
  	this.schema = schema;
  	this.code = code;
  	this.meaning = meaning;
  }
	
	@Override
	public String toString()
	{
		return new StringBuilder().append("(").append(schema).append("^").append(code).append(") -> ").append(meaning).toString();
	}


}
