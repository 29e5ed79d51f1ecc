/*
 * Contract for a sorting method driven by JSON tokens, stored per index, that can reorder a given
 * widget.
 */
package com.dalvelia.ui.layout;

import com.dalvelia.ui.IWidget;

import org.json.JSONObject;

public interface ISorting
{

    public void token(JSONObject json_token);

    public void clear();

    public void add(int i, JSONObject json_token);

    public void del(int i);

    public void reorder(IWidget widget);

    public String getMethod();

}
