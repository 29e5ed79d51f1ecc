/*
 * Renders a report container as HTML in three steps: header, the visible child layouters, then a
 * two-column table. The table rows come from the node's children with code "111022". Each such
 * child is a Code whose meaning fills the first cell, and its Text children fill the second.
 * childsToHtml skips child layouters whose node has that concept code, so those groups appear only
 * as table rows and not a second time as ordinary children.
 */
package com.dalvelia.renderer.sr.layouter.layouts.neuro;

import com.dalvelia.renderer.sr.layouter.ILayouter;
import com.dalvelia.renderer.sr.layouter.layouts.LytContainer;
import com.dalvelia.sr.tree.Code;
import com.dalvelia.sr.tree.Node;
import com.dalvelia.sr.tree.Text;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LytContainerSummaryDetections        extends LytContainer
{
  public LytContainerSummaryDetections()
  {
    super();
  }


// ================================================================================================
// ========== Interface ILayouter
// ================================================================================================


//=================================================================================================
// getInstance
//=================================================================================================

  @Override
  public ILayouter  getInstance ()
  {
    // Each call returns a new, empty layouter; nothing of this instance's state is carried over.
    return new LytContainerSummaryDetections ();
  }


//=================================================================================================
// toHtml
//=================================================================================================

  @Override
  public void  toHtml (StringBuilder sb)
  {
    // The order fixes the page layout: the other children come first and the detections table
    // always comes last.
    headerToHtml (sb);
    childsToHtml (sb);
    contentToHtml (sb);
  }


// ------------------------------------------------------------------------------------------------
// Helper Classes
// ------------------------------------------------------------------------------------------------

//=================================================================================================
// DetectionsEntry
//=================================================================================================

  protected static class DetectionsEntry
  {
    /**
     * Both values have already been passed through toPdfCompatibleHtml when they are stored, so
     * appendEntry appends them without further escaping.
     */
    protected String  method;
    protected String  algorithm;

    public void
    appendEntry (StringBuilder sb)
    {
      // Writes one table row per entry, with the method in the first cell and the algorithm in the
      // second.
      sb.append ("  <tr>");

      sb.append ("    <td class=\"r-td-ver\">");
      sb.append (method);
      sb.append ("    </td>");

      sb.append ("    <td class=\"r-td-ver\">");
      sb.append (algorithm);
      sb.append ("    </td>");

      sb.append ("  </tr>");
    } // DetectionsEntry.appendEntry ()

  } // class DetectionsEntry


// ------------------------------------------------------------------------------------------------
// HTML Content
// ------------------------------------------------------------------------------------------------

//=================================================================================================
// contentToHtml
//=================================================================================================

  @Override
  protected void  contentToHtml (StringBuilder  sb)
  {
    // All entries are collected before any markup is written, so the table opens only once the
    // node's children have been read.
    List <DetectionsEntry>  entries = new ArrayList <DetectionsEntry> ();

    Iterator <Node>   itrGrp = node.getChildren ("111022");
    while (itrGrp.hasNext ())
    {
      // The cast assumes every "111022" child is a Code; any other node type there throws a
      // ClassCastException.
      Code  grp = (Code) itrGrp.next ();

      DetectionsEntry entry = new DetectionsEntry ();
      entry.method = toPdfCompatibleHtml (grp.getCodeMeaning ());

      Iterator <Node>   itrEle = grp.getChildren ();
      // Each Text child overwrites the previous value, so with three Text children only the last
      // one is kept; with none, algorithm stays null and appendEntry writes "null".
      while (itrEle.hasNext ())
      {
        Text    ele = (Text) itrEle.next ();
        entry.algorithm = toPdfCompatibleHtml (ele.getText ());
      }

      entries.add (entry);
    }

    // The table is written even when there are no entries, and then holds only the empty header
    // cell.
    sb.append ("<table class=\"r-table-ver\">");

    sb.append ("  <th>");
    sb.append ("  </th>");


    for (int i = 0; i < entries.size (); i ++)
      entries.get (i).appendEntry (sb);

    sb.append ("</table>");
  } // contentToHtml ()


//=================================================================================================
// childsToHtml
//
// .- ToDo: This is not generic because of the node check below!
//    Maybe we need an anker here: the node should be this or on of its childs!!!
//
//=================================================================================================

  @Override
  protected void  childsToHtml (StringBuilder sb)
  {
    // A container without a child list renders nothing here.
    if (childs == null)
      return;

    for (int i = 0; i < childs.size (); i ++)
    {
      ILayouter child = childs.get (i);

      if (!child.isVisible ())
        continue;

      // This local node is the child's node and hides the container's own node field.
      Node    node = child.getNode ();

      // Children without a node are always rendered; children whose concept code is "111022" are
      // left out because contentToHtml already shows them as table rows.
      if  ( (node == null)
         || !"111022".equals (node.getConceptName ().getCode ())
          )
        child.toHtml (sb);
    }
  } // childsToHtml ()

} // class LytContainerSummaryDetections
