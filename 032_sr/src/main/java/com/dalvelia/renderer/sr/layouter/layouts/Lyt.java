package com.dalvelia.renderer.sr.layouter.layouts;

import com.dalvelia.renderer.sr.formatter.SRCreator.ContentType;
import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.svg.SVG;
import com.dalvelia.renderer.sr.util.Table.Align;
import com.dalvelia.renderer.sr.util.Table.Model;
import com.dalvelia.renderer.sr.util.Table.Orientation;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.ConceptName;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Reference;
import com.dalvelia.sr.tree.Reference.ReferenceType;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Lyt implements ILayouter {
	protected static final boolean DebugHtml = false; // on Production must be: false
	protected static final boolean DebugHtmlTreeOnly = DebugHtml&&false; // on Production must be: false (just HTML Tree Output)	
	
	protected static final String DefaultTableName = "DEFAULT";	
	
	protected Node node;
	protected ContentType contentType;
	protected int depth;
	protected boolean isVisible = true;
	protected ArrayList<ILayouter> childs;
	protected ArrayList<Reference> refs;
	
	protected String tableName = DefaultTableName;
	protected Orientation tableOrientation = Orientation.VER;
	protected Model tableModel = Model.MULTIPLE_HEADERS;
	
	protected LytTable currentTable;
	
	
	protected String[] styleResourceNames;
	
	//------------
	// Getter
	//------------

	public ConceptName getConceptName() {
		return this.node.getConceptName();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public <T extends Node> T getNode() {
		return (T) this.node;
	}	
	
	//---------------------
	// Init
	//---------------------
	
	@Override
	public void init(Node node, ContentType contentType) {
		this.node = node;	
		this.contentType = contentType;		
		this.depth = node.getDepth();
	}
	
	
	//---------------------
	// Hierarchy
	//---------------------
	
	@Override
	public int getDepth(){
		return this.depth;
	}
	
	@Override
	public boolean isVisible() {
		return this.isVisible;
	}
	
	@Override
	public void setVisible(boolean isVisible){
		this.isVisible = isVisible;
	}
	
	@Override
	public void add(ILayouter child) {		
		if(child instanceof LytCode){
			add((LytCode) child);
		} else if(child instanceof LytCodeContainer){
			add((LytCodeContainer) child);			
		} else if(child instanceof LytContainer){
			add((LytContainer) child);		
		} else if(child instanceof LytDate){
			add((LytDate) child);
		} else if(child instanceof LytDateTime){
			add((LytDateTime) child);
		} else if(child instanceof LytTime){
			add((LytTime) child);
		} else if(child instanceof LytNum){
			add((LytNum) child);
		} else if(child instanceof LytPName){
			add((LytPName) child);
		} else if(child instanceof LytText){
			add((LytText) child);
		} else if(child instanceof LytUidref){
			add((LytUidref) child);		
		} else if(child instanceof LytTcoord){
			add((LytTcoord) child);		
		} else if(child instanceof LytScoord){
			add((LytScoord) child);
		} else if(child instanceof LytImage){
			add((LytImage) child);
		} else if(child instanceof LytComposite){
			add((LytComposite) child);
		} else if(child instanceof LytWaveform){
			add((LytWaveform) child);		
		} else if(child instanceof LytTemplate){
			add((LytTemplate) child);		
		} else {
			log("WARNING: no class-specific add() method for Lyt: " + child.getClass().getName());
			addChild(child);		
		}
	}

	@Override
	public int getChildCount() {
		if(this.childs == null){
			return 0;
		}
		
		return this.childs.size();
	}
	
	@Override
	public ILayouter getChild(int index) {
		return this.childs.get(index);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T extends ILayouter> T getChild(String code) {
		if(this.childs == null){
			return null;
		}
		
		for(int i = 0; i < this.childs.size(); i++){
			ILayouter child = this.childs.get(i);
			Node node = child.getNode();
			if(node != null && code.equals(node.getConceptName().getCode())) {
				return (T) child;
			}
		}
		return null;		
	}
	
	private void addChildOrTableEntry(ILayouter child) {
		if(child.getChildCount()>0){
			// add normal child layouters
			addChild(child);			
		} else {
			// add simple table entry
			this.addToTable(child);
			child.setVisible(false);
			addChild(child);
		}
	}
	
	
	protected void addChild(ILayouter child) {
		if(this.childs == null){
			this.childs = new ArrayList<ILayouter>();
		}
		
		this.childs.add(child);
	}
	
	protected void removeChild(int index){
		this.childs.remove(index);
	}
	
	protected void addToTable(ILayouter child) {
		Align align = Align.LEFT;
		if(child instanceof LytNum){
			align = Align.RIGHT;
		}
		
		StringBuilder sbRefs = null;
		if(child.getReferenceCount() > 0) {
			sbRefs = new StringBuilder();

			boolean hasDefaultRefs = false;			
			for(int i = 0; i < child.getReferenceCount(); i++) {
				if(this.contentType == ContentType.HTML){
					sbRefs.append("<a href='javascript:gotoReference(\"");
				} else {
					sbRefs.append("<a href='#");
				}
				
				Node refSrc = node.getRoot();
				Reference ref = child.getReference(i);
				if(ref.getRefType() == ReferenceType.Default){
					hasDefaultRefs = true;
				}
				
				int[] refInds = ref.getRefIdxs();
				for (int j = 0; j < refInds.length; j++) {
					int refInd = refInds[j]-1;
					sbRefs.append(refInd);					
					if(j<refInds.length-1){
						sbRefs.append('.');
					}
					if (j > 0) {
						refSrc = refSrc.getChild(refInd);
					}
				}
				
				String refSrcStr = ref.getText();
				if (refSrcStr == null) {
					refSrcStr = refSrc.getConceptName().getMeaning();
				}
				refSrcStr = toPdfCompatibleHtml(refSrcStr);
				
				if(this.contentType == ContentType.HTML){
					sbRefs.append("\")'>" + refSrcStr + "</a>");
				} else {
					sbRefs.append("'>" + refSrcStr + "</a>");					
				}
				
				if(i<child.getReferenceCount()-1){
					sbRefs.append(", ");
				}
			}
			
			if (hasDefaultRefs) {
				sbRefs.insert(0, "<div class='r-ref'> References: ");
				sbRefs.append("</div>");
			}
			else {
				sbRefs.insert(0, "&nbsp;");
			}
		}

		this.addToTable(align, child.getKey(), child.getId(), child.getVal() + (sbRefs == null ? "" : sbRefs.toString()), child.getAddOn());
	}
	
	protected void addToTable(Align align, String key, String id, String val) {
		this.addToTable(align, key, id, val, null);
	}
	
	protected void addToTable(Align align, String key, String id, String val, String addOn) {
		LytTable table = this.addOrContinueTable();
		table.getTable().add(align, key, id, val, addOn);
	}
	
	protected LytTable addOrContinueTable() {
		LytTable table = null;
		ILayouter lastChild = this.getLastVisibleChild();
		if(lastChild != null && lastChild instanceof LytTable){
			table = (LytTable)lastChild;
			if(!table.getTable().getName().equals(this.getTableName())
			|| table.getTable().getOrientation() != this.getTableOrientation()
			|| table.getTable().getModel() != this.getTableModel()){
				table = null;
			}
		}
		
		if(table == null){
			table = this.addTable(this.getTableName(), this.getTableOrientation(), this.getTableModel());
		}
		
		this.currentTable = table;
		return table;
	}
	
	private ILayouter getLastVisibleChild(){
		if(this.childs == null){
			return null;
		}
		
		for(int i = this.childs.size()-1; i >= 0; i--){
			if(this.childs.get(i).isVisible()){
				return this.childs.get(i);
			}
		}
		return null;
	}
	
	protected LytTable addTable(String name, Orientation orientation, Model model){
		LytTable child = new LytTable(this.depth + 1, name, orientation, model);
		addChild(child);
		return child;
	}
	
	protected LytSVG addSVG(SVG svg){
		LytSVG child = new LytSVG(this.depth + 1, svg);
		addChild(child);
		return child;
	}

	
	public String getTableName() {
		return tableName;
	}

	public Orientation getTableOrientation() {
		return tableOrientation;
	}

	public Model getTableModel() {
		return tableModel;
	}

	public void setTableSettings(String tableName, Orientation tableOrientation, Model tableModel) {
		this.tableName = tableName;
		this.tableOrientation = tableOrientation;
		this.tableModel = tableModel;
	}
	
	
	public LytTable getCurrentTable() {
		return currentTable;
	}

	//---------------------
	// addXXX() Overrides
	//---------------------
	
	protected void add(LytCode child) {
		this.addChildOrTableEntry(child);
	}
	
	protected void add(LytCodeContainer child) {
		this.addChild(child);
	}		

	protected void add(LytContainer child) {
		this.addChild(child);
	}
	
	protected void add(LytDate child) {
		this.addChildOrTableEntry(child);
	}
	
	protected void add(LytDateTime child) {
		this.addChildOrTableEntry(child);
	}
	
	protected void add(LytTime child) {
		this.addChildOrTableEntry(child);
	}
	
	protected void add(LytNum child) {
		this.addChildOrTableEntry(child);
	}
		
	protected void add(LytPName child) {
		this.addChildOrTableEntry(child);
	}	

	protected void add(LytText child) {
		this.addChildOrTableEntry(child);
	}	

	protected void add(LytUidref child) {
		this.addChildOrTableEntry(child);
	}
	
	protected void add(LytTcoord child) {
		// render all simple properties into table
		this.setTableSettings("TCOORD", Orientation.HOR, Model.MULTIPLE_VALUES);

		String id = child.getId();
		this.addToTable(Align.LEFT, "Name", id, child.getName(), null);
		this.addToTable(Align.LEFT, "Temporal Type", id, child.getTemporalKey(), null);
		this.addToTable(Align.RIGHT, "Temporal Coordinate(s)", id, child.getTemporalVal(), null);
		
		for(int i = 0; i < child.getChildCount(); i++){
			ILayouter c = child.getChild(i);
			String key = c.getKey();
			if(key != null && key.length() > 0){
				this.addToTable(c);
			}
		}	
		
		// set TCOORD invisible(!) after filling the table 
		// but add child nevertheless (containing table)
		child.setVisible(false); 
		
		this.addChild(child);		
	}
	
	protected void add(LytScoord child) {
		this.addChild(child);
	}
			
	protected void add(LytImage child) {
		this.addChildOrTableEntry(child);
	}

	protected void add(LytComposite child) {
		this.addChildOrTableEntry(child);
	}	

	protected void add(LytWaveform child) {
		this.addChildOrTableEntry(child);
	}
	
	protected void add(LytTemplate child) {
		this.addChild(child);
	}	
	
	
	//-----------------------
	// References
	//-----------------------	
	
	@Override
	public void addReference(Reference node) {
		if(this.refs == null){
			this.refs = new ArrayList<Reference>();
		}
		
		this.refs.add(node);
	}
	
	@Override
	public int getReferenceCount(){
		if(this.refs == null){
			return 0;
		}
		
		return this.refs.size();
	}
	
	@Override
	public Reference getReference(int index){
		return this.refs.get(index);
	}
	
	
	//-----------------
	// toHtml()
	//-----------------	
	
	@Override 
	public String getId(){
		if(this.node == null){
			return "n/a";			
		}
		return toPdfCompatibleHtml(this.node.getId());
	}
	
	@Override 
	public String getName(){
		return this.node.getConceptName().getMeaning();	
	}
	
	
	@Override
	public String getMod(){
		return parseConceptMod(this.node.getChildren());
	}
		
	
	@Override 
	public String getKey() {
		String mod = this.getMod();
		String s = this.getName() + (mod.length()>0 ? " " + mod : "");
		s = toPdfCompatibleHtml(s);
		return s;
	}
	
	@Override
	public abstract String getVal();
	
	@Override
	public String[] getStyleResourceNames() {
		return this.styleResourceNames;
	}
	
	@Override
	public void setStyleResourceNames(String[] styleResourceNames) {
		this.styleResourceNames = styleResourceNames;
	}
	
	@Override
	public void toHtml(StringBuilder sb) {
		this.headerToHtml(sb);
		this.contentToHtml(sb);
		this.childsToHtml(sb);
	}
	
	protected void headerToHtml(StringBuilder sb) {
		String id = this.getId();
		sb.append("<div id='" + id + "'>");
		sb.append(this.getDebugInfo());
		sb.append(this.getClass().getSimpleName()); 
		sb.append("</div>");	
	}
	
	protected void contentToHtml(StringBuilder sb) {		
		// do nothing, should be overriden
	}

	protected void childsToHtml(StringBuilder sb) {
		if(this.childs == null){
			return;
		}
		
		for(int i = 0; i < this.childs.size(); i++){
			ILayouter child = this.childs.get(i);
			
			if(DebugHtml || DebugHtmlTreeOnly || child.isVisible()){
				this.childs.get(i).toHtml(sb);
			}	
		}		
	}
		
	
	/**
	 * for Debug only
	 */
	protected String getDebugInfo(){
		return "";
	}
	
	//-----------------------
	// Helpers
	//-----------------------
	
	// parse Concept Mod
	protected String parseConceptMod(Iterator<Node> itrNode){
		StringBuilder buf = new StringBuilder();
		
		boolean bracketsApplied = false;		
		while(itrNode.hasNext()){
			Node node = itrNode.next();
			if(!"HAS CONCEPT MOD".equals(node.getRelationshipType())){
				continue;
			}
			
			if(!bracketsApplied){
				buf.append("(");
				bracketsApplied = true;
			} else {
				buf.append(", ");
			}
			
			String nam = node.getConceptName().getMeaning();
			String cod = node instanceof Code ? ((Code)node).getCodeMeaning() : null;
			
			if(nam != null){
				buf.append(nam);				
			}
			if(nam != null && cod != null){
				buf.append(" ");
			}
			if(cod != null){
				buf.append(cod);
			}
		}
		
		if(bracketsApplied){
			buf.append(")");
		}
		
		return buf.toString();
	}	
	
	protected void log(Object o){
		System.out.println(this.getClass().getSimpleName() + ": " + o);
	}
	
	//--------------------
	// Static Helpers
	//--------------------
	
	protected static final boolean contains(String[] a, String s){
		if(a == null){
			return false;
		}
		
		for(int i = 0; i < a.length; i++){
			if(a[i].equals(s)){
				return true;
			}
		}
		return false;
	}

	protected static final String toPdfCompatibleHtml(String s){
		if(s==null){
			return s;
		}
		
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;"); 
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&#39;");
		
		s = s.replace("\n\r", "<br/>");
		s = s.replace("\r\n", "<br/>");
		s = s.replace("\n", "<br/>");
		s = s.replace("\r", "<br/>");
		
		int ind = s.indexOf('\u0007');
		if(ind != -1){
			s = s.substring(0,ind) + "&#8226;" + s.substring(ind+1);
		}

		return s;
	}	
	
}
