/*
 * Contract for layout strategies: a name, a mode-string setter, fill to place widgets from an
 * insertion index, and two resolvers that return adjusted DICOM object lists for navigation and
 * sync links.
 */
package com.dalvelia.ui.layout;

import com.dalvelia.ui.IWidget;

import java.util.List;

import org.dcm4che2.data.DicomObject;

public interface IFillStrategy
{

    public void mode(String filter); //can store last set parameters

    public String getName();

    public void fill(List<? extends IWidget> views, int index_to_insert);

    //returns adjusted link list
    public List<DicomObject> resolveNaviLinks(List<? extends IWidget> views, List<DicomObject> info_list, int offset, int mode);
    public List<DicomObject> resolveSyncLinks(List<? extends IWidget> views, List<DicomObject> info_list, int offset);

}
