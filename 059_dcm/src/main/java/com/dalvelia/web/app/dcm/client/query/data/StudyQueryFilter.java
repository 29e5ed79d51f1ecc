/*
 * Row of filter controls for a study's series query. It takes a parameter list from the
 * SeriesParamsFactory singleton and adds one QueryParam control for each entry. It also adds a
 * button that opens a chooser over the same list, and getParams exposes that list.
 */
package com.dalvelia.web.app.dcm.client.query.data;

import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.dalvelia.web.app.dcm.client.query.IReqParam;
import com.dalvelia.web.app.dcm.client.query.QueryParam;
import com.dalvelia.web.app.dcm.client.query.params.SeriesParamsFactory;

import java.util.List;

public class StudyQueryFilter extends HorizontalPanel
{
    private List<IReqParam>    params;
    
    protected HorizontalPanel header = new HorizontalPanel();
    
    public StudyQueryFilter(RequestAndPendingCallback callback, String styUid, String aet)
    {
        super();
        
        setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);
        header.setVerticalAlignment(HasVerticalAlignment.ALIGN_MIDDLE);    

        params = SeriesParamsFactory.getInstance().rePersist();
        for (int i = 0; i < params.size(); i++)
        {
            header.add(new QueryParam(params, callback, params.get(i), styUid, aet));
        }
        
        add(header);

        add(new StudyQueryFilterBtn(params));
    }
    
    /**
     * Returns the list itself, so callers share it with the controls and the chooser button.
     */
    public List<IReqParam> getParams()
    {
        return params;
    }    
}
