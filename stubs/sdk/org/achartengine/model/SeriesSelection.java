// Stand-in for achartengine's series selection, written from the app's calls.
package org.achartengine.model;

public class SeriesSelection {

	private final int pointIndex;

	public SeriesSelection(int pointIndex) {
		this.pointIndex = pointIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
