/*
 * Shows movies in a one-row drop-down kept in step with capture notifications, registering itself
 * with EventComm when built. notifyMovieUpdate stores or blanks a movie by its index, then
 * rebuilds every row. Choosing a row sends that movie's fields back through EventComm as JSON. The
 * movies and visible lists are the shared state linking these steps.
 */
package com.dalvelia.web.app.capture.client.movies;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.json.client.JSONNumber;
import com.google.gwt.json.client.JSONObject;
import com.google.gwt.json.client.JSONString;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.ListBox;
import com.dalvelia.web.app.capture.client.EventComm;
import com.dalvelia.web.app.capture.client.ICaptureHandler;

import java.util.ArrayList;
import java.util.List;

public class MovieList extends ListBox implements ICaptureHandler,
		ChangeHandler {

	/**
	 * Indexed by movie index, with null in any slot not yet given a movie or since removed.
	 */
	protected List<Movie> movies = new ArrayList<Movie>();

	/**
	 * Parallel to the rows: row i shows visible.get(i), because both are filled in the same loop.
	 */
	protected List<Movie> visible = new ArrayList<Movie>();

	public MovieList() {
		super();

		setVisibleItemCount(1);

		addChangeHandler(this);

		EventComm.registerCaptureHandler(this);
	}

	/**
	 * Frame-level notifications do not affect this list.
	 */
	@Override
	public void notifyCaptureAvailable(int mov, int fraId, Image image,
			String docUid) {
	}

	@Override
	public void notifyCapturesReordered(int mov, int[] fraIds) {
	}

	@Override
	public synchronized void notifyMovieUpdate(int mov, String name, int hDim,
			int vDim, int nrOfFrames, int fps) {
		// a null name removes the movie at index mov
		if (name != null) {
			// pad with empty slots so that index mov exists
			while (movies.size() <= mov) {
				// For example, mov 3 on an empty list adds four nulls so that set(3, ...) is in
				// range.
				movies.add(null);
			}

			movies.set(mov, new Movie(mov, name, hDim, vDim, nrOfFrames, fps));
		} else {
			// An index past the end is ignored, though the rows are still rebuilt.
			if (movies.size() > mov) {
				movies.set(mov, null);
			}
		}

		// For example, with movies [A, null, B] and mov 2, the rows become A and B and row 1 is
		// selected.
		clear();
		visible.clear();

		for (int i = 0; i < movies.size(); i++) {
			Movie m = movies.get(i);

			if (m != null) {
				addItem(m.getName());
				visible.add(m);
				
				if (m.getIdx() == mov) {
					// The row just added is the last one; when mov was removed, no row matches and
					// nothing is selected here.
					setSelectedIndex(getItemCount() - 1);
				}
			}
		}
	}

	@Override
	public void onChange(ChangeEvent event) {
		int currSel = getSelectedIndex();
		Movie m = visible.get(currSel);

		// The keys match the parameter names of notifyMovieUpdate.
		JSONObject obj = new JSONObject();
		obj.put("mov", new JSONNumber(m.getIdx()));
		obj.put("name", new JSONString(m.getName()));
		obj.put("hDim", new JSONNumber(m.getHori()));
		obj.put("vDim", new JSONNumber(m.getVert()));
		obj.put("nrOfFrames", new JSONNumber(m.getNrOfFrames()));
		obj.put("fps", new JSONNumber(m.getFps()));

		EventComm.sendNewMovieEvent(obj);
	}
}
