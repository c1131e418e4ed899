/*
 * Stand-in for the md model's version of a node's format (see MdPackage).
 */
package com.torrimex.md;

import org.eclipse.emf.common.util.Enumerator;

public enum Version implements Enumerator {
	V100(0, "V100", "1.0.0"); //$NON-NLS-1$ //$NON-NLS-2$

	private final int value;
	private final String name;
	private final String literal;

	Version(final int value, final String name, final String literal) {
		this.value = value;
		this.name = name;
		this.literal = literal;
	}

	@Override
	public int getValue() {
		return this.value;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getLiteral() {
		return this.literal;
	}
}
