package com.dalvelia.sr.builder.meaning;

import com.dalvelia.sr.tree.Coding;

import java.util.HashMap;
import java.util.Map;

/**
 * Fabryka znaczeń kodów. Przy tworzeniu instancji uzupełnia mapę znaczeń z plików:
 * codes_en.xml - zestaw znaczeń językowych 
 * loinc.csv - zestaw znaczeń kodów LOINC
 *
 */
public class MeaningFactory {

	/**
	 * Eager singleton: both resource files are parsed when the class is loaded.
	 */
	protected static final MeaningFactory instance = new MeaningFactory();

	public static MeaningFactory getInstance () {
		return instance;
	}
	

	/**
	 * Mapa znaczeń schematów. Kluczem jest schemat, wartością mapa "kod" -> "znaczenie"
	 */
	protected Map<String,Map<String,String>> meanings = new HashMap<String,Map<String,String>>();
	protected Map<String,Map<String,String>> abbrevs = new HashMap<String,Map<String,String>>();

	protected MeaningFactory () {
		// The LOINC file is read second, so its "LN" map replaces any "LN" schema loaded from
		// codes_en.xml.
		new MeaningCodesParser().read(MeaningFactory.class.getResourceAsStream("/codes_en.xml"), meanings, abbrevs);
		new MeaningLoincParser().read(MeaningFactory.class.getResourceAsStream("/loinc.csv"), meanings);
	}

	/**
	 * Metoda zwraca znaczenie danego kodu
	 * @param key - klucz złożony ze schematu kodowania, znaku caret i samego kodu
	 */
	public String getMeaning(String key) {

		// The key has the form schema^code, for example "LN^1234-5" gives schema "LN" and code
		// "1234-5". A key with no caret, or one that starts with a caret, is rejected. A null key
		// throws.
		int idx = key.indexOf('^');
		if (idx <= 0) return "Wrong key: "+key;

		String schema = key.substring(0,idx);
		String code = key.substring(idx+1);
		Map<String,String> codes = meanings.get(schema);
		// Unknown schemas and unknown codes return a readable marker instead of null, so callers
		// can display the result directly.
		if (codes == null) return "UNKNOWN: "+key;

		String meaning = codes.get(code);
		if (meaning == null) return "UNKNOWN: "+key;

		return meaning;
	}
	
	
	/**
	 * Zwraca skrót (jeżeli istnieje) lub znaczenie
	 */
	public String getMeaningAbbr(String key) {
		int idx = key.indexOf('^');
		if (idx <= 0) return "Wrong key: "+key;

		String schema = key.substring(0,idx);
		String code = key.substring(idx+1);
		Map<String,String> codes = abbrevs.get(schema);
		// When no abbreviation exists, the full meaning is returned, including its error or
		// UNKNOWN text.
		if (codes == null) return getMeaning(key);

		String meaning = codes.get(code);
		if (meaning == null) return getMeaning(key);

		return meaning;
	}

	/**
	 * Metoda zwraca spec z kodu i jego znaczenia
	 */
	public Coding getCoding(String key) {

		int idx = key.indexOf('^');
		if (idx <= 0) return new Coding("ERR", key, "Wrong key");

		String schema = key.substring(0,idx);
		String code = key.substring(idx+1);
		// The meaning may be an "UNKNOWN: " marker, which is passed into Coding unchanged.
		String meaning = getMeaning(key);
		return new Coding(schema, code, meaning);
	}


}
