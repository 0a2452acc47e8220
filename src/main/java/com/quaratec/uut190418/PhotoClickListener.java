package com.quaratec.uut190418;

/**
 * Receives a tap on the photo at an adapter position.
 */
public interface PhotoClickListener {

	void openPhoto(int index);
}
