/*
 * Stand-in for the designer's incremental reverser (see ReverseUtil).
 */
package com.torrimex.md.custom;

import com.torrimex.md.MdNode;

public final class IncrementalReverser {

	private IncrementalReverser() {
	}

	/**
	 * Tells whether a node found by the reverse is an existing node; by default nodes of the same
	 * name match.
	 */
	public interface IReverseMatchingStrategy {
		boolean matches(MdNode existing, MdNode reversed);
	}
}
