/*
 * Fills three example HTML templates through HtmlTemplate and writes each as a full page to an
 * output folder. main loads the shared stylesheet into the static style field before any process
 * method runs, because header copies it into each page. Each process method follows the same
 * order: open the page with header, fill the template, append toHtml, close with footer, then
 * write.
 */
package com.dalvelia.renderer.sr.util;

import java.io.File;
import java.nio.file.Files;

/**
 * HtmlTemplate test.
 */
public class HtmlTemplateTest
{
	/////////////
	// Members //
	/////////////
	
	private static String style;
	
	//////////
	// Main //
	//////////
	
	public static void main(String[] args)
	{
		File outDir = new File("C:\\tmp");
		// Falls back to the user's home folder when the first output folder is missing.
		if(!outDir.exists()) outDir = new File(System.getProperty("user.home")).getAbsoluteFile();
		
		File inDir = new File("").getAbsoluteFile();
		// The input folder is resolved against the working directory, so the program must be
		// started from the folder that holds resources.
		inDir = new File(inDir, "resources"+File.separator+"templates"+File.separator+"html"+File.separator+"examples");
		
		try
		{
			style = Resources.load("/templates/html/examples/_example.css");
			
			processSimple(new File(inDir, "_example_01_simple.html"), outDir);
			processArraySimple(new File(inDir, "_example_02_array_simple.html"), outDir);
			processArrayMulti(new File(inDir, "_example_03_array_multi.html"), outDir);
		}
		catch(Exception e) { e.printStackTrace(); }
	}
	
	private static final void processSimple(File fIn, File outDir) throws Exception
	{
		File fOut = getOutFile(fIn, outDir);
		StringBuilder sb = new StringBuilder();
		header(sb);
		
		HtmlTemplate template = new HtmlTemplate(fIn);
		template.setValue("Title", "Simple Example");
		
		// A
		
		double l = 123, r = 234, sum = l+r;
		
		// Concatenating a double gives text such as "123.0", not "123".
		template.setValue("ALeftValue", ""+l);
		template.setValue("ARightValue", ""+r);
		template.setValue("ASumValue", ""+(sum));
		
		// Cells above 400 turn red; in A the sum 357 stays blue, while in B the right value 404
		// and the sum 737 turn red.
		template.setStyle("ALeftStyle", l <= 400 ? "td-blue" : "td-red");
		template.setStyle("ARightStyle", r <= 400 ? "td-blue" : "td-red");
		template.setStyle("ASumStyle", sum <= 400 ? "td-blue" : "td-red");
		
		// B
		
		l = 333;
		r = 404;
		sum = l+r;
		
		template.setValue("BLeftValue", ""+l);
		template.setValue("BRightValue", ""+r);
		template.setValue("BSumValue", ""+(sum));
		
		template.setStyle("BLeftStyle", l <= 400 ? "td-blue" : "td-red");
		template.setStyle("BRightStyle", r <= 400 ? "td-blue" : "td-red");
		template.setStyle("BSumStyle", sum <= 400 ? "td-blue" : "td-red");
		
		sb.append(template.toHtml());
		
		footer(sb);
		write(sb, fOut);
	}
	
	private static final void processArraySimple(File fIn, File outDir) throws Exception
	{
		File fOut = getOutFile(fIn, outDir);
		StringBuilder sb = new StringBuilder();
		header(sb);
		
		HtmlTemplate template = new HtmlTemplate(fIn);
		template.setValue("Title", "Simple Array Example");
		
		final int arrayLen = 5;
		// The array must be expanded first: setArrayValue and setArrayStyle look for
		// index-suffixed tags that exist only after expansion.
		template.setArrayLength("ArrayTest", arrayLen);
		
		double l, r, sum;
		
		for(int i = 0; i < arrayLen; i++)
		{
			template.setArrayValue("ArrayTestRowLabel", "Row "+i, i);
			// Only even rows get a row style, and the call is skipped for odd rows.
			if((i & 1) == 0) template.setArrayStyle("ArrayTestRowStyle", "tr-gray", i);
			
			l = i*10;
			r = i*20;
			sum = l+r;
			
			template.setArrayValue("ArrayTestLeftValue", ""+l, i);
			template.setArrayValue("ArrayTestRightValue", ""+r, i);
			
			template.setArrayStyle("ArrayTestLeftStyle", l <= 20 ? "td-blue" : "td-red", i);
			template.setArrayStyle("ArrayTestRightStyle", r <= 20 ? "td-orange" : "td-red", i);
			
			template.setArrayValue("ArrayTestSumValue", ""+(sum), i);
			template.setArrayStyle("ArrayTestSumStyle", sum < 100 ? "td-green" : "td-red", i);
		}
		
		sb.append(template.toHtml());
		
		footer(sb);
		write(sb, fOut);
	}
	
	private static final void processArrayMulti(File fIn, File outDir) throws Exception
	{
		File fOut = getOutFile(fIn, outDir);
		StringBuilder sb = new StringBuilder();
		header(sb);
		
		HtmlTemplate template = new HtmlTemplate(fIn);
		template.setValue("Title", "Multi Array Example");
		
		final int outerArrayLen = 4;
		final int innerArrayLen = 7;
		
		// Called without outer indices, this matches only unindexed array tags; if they sat inside
		// ArrayTest2, expanding the outer array first would index them and this lookup would fail.
		template.setArrayLength("ArrayTest2Padding", innerArrayLen);
		
		template.setArrayLength("ArrayTest2", outerArrayLen);
		
		double l, r, sum;
		
		for(int i = 0; i < outerArrayLen; i++)
		{
			template.setArrayValue("ArrayTest2RowLabel", "Row "+(i), i);
			if((i & 1) == 0) template.setArrayStyle("ArrayTest2RowStyle", "tr-gray", i);
			
			// After the outer expansion the inner start tag carries the row index, e.g.
			// <!--ArrayTest2Inner[[2]--> for i = 2, so i must be passed here; the inner expansion
			// then adds [j] to give the [i][j] names used below.
			template.setArrayLength("ArrayTest2Inner", innerArrayLen, i);
			
			// The sum is reset for each outer row and totals all of that row's inner values.
			sum = 0;
			
			for(int j = 0; j < innerArrayLen; j++)
			{
				// For i = 1, j = 2: l = 3*2 = 6 and r = 4*4 = 16.
				l = (j+1)*(i+1);
				r = (j+2)*(i+3);
				sum += l+r;
				
				template.setArrayValue("ArrayTest2InnerLeftValue", ""+l, i, j);
				template.setArrayValue("ArrayTest2InnerRightValue", ""+r, i, j);
				
				template.setArrayStyle("ArrayTest2InnerLeftStyle", l <= 20 ? "td-blue" : "td-red", i, j);
				template.setArrayStyle("ArrayTest2InnerRightStyle", r <= 20 ? "td-orange" : "td-red", i, j);
			}
			
			template.setArrayValue("ArrayTest2SumValue", ""+(sum), i);
			template.setArrayStyle("ArrayTest2SumStyle", sum < 200 ? "td-green" : "td-red", i);
		}
		
		sb.append(template.toHtml());
		
		footer(sb);
		write(sb, fOut);
	}
	
	private static final File getOutFile(File fIn, File outDir)
	{
		return new File(outDir, "_out"+fIn.getName());
	}
	
	private static final void write(StringBuilder sb, File f) throws Exception
	{
		System.out.println("writing "+f);
		// getBytes uses the platform default charset.
		Files.write(f.toPath(), sb.toString().getBytes());
	}
	
	private static final void header(StringBuilder sb)
	{
		sb.append("<html>"); sb.append('\n');
		sb.append("<head>"); sb.append('\n');
		sb.append("<style>"); sb.append('\n');
		sb.append(style); sb.append('\n');
		sb.append("</style>"); sb.append('\n');
		sb.append("</head>"); sb.append('\n');
		sb.append("<body>"); sb.append('\n');
	}
	
	private static final void footer(StringBuilder sb)
	{
		sb.append("</body>"); sb.append('\n');
		sb.append("</html>"); sb.append('\n');
	}
}
