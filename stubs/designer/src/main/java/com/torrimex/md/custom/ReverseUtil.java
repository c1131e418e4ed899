/*
 * Stand-in for the designer's reverse utilities: the reverse method of a node's technology, and
 * the incremental reverse, which merges what the reverse finds into the existing nodes.
 */
package com.torrimex.md.custom;

import com.torrimex.md.MdNode;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;

public final class ReverseUtil {

	private static final IncrementalReverser.IReverseMatchingStrategy SAME_NAME = (existing, reversed) -> existing.getName()
			.equals(reversed.getName());

	private ReverseUtil() {
	}

	public static MdReverse retrieveMethod(final MdNode node) {
		return new MdReverse();
	}

	/**
	 * Reverses the given children of the parent: the nodes found are added, existing ones keep
	 * their place and take the type found, and, when the reverse's deleteUnexistentColumn is true
	 * and incrementalDelete allows it for their type, existing ones no longer found are removed.
	 */
	public static void incrementalReverse(final MdNode parent, final MdReverse reverse, final Connection connection, final Object[] nodes,
			final Map<String, Boolean> incrementalDelete, final Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode)
			throws SQLException {
		reverse.setConnection(connection);
		for (final Object node : nodes) {
			if (parent.getNode().contains(node)) {
				merge((MdNode) node, reverse.reverseColumn((MdNode) node), reverse, incrementalDelete, reverseMode);
			}
		}
	}

	private static void merge(final MdNode existing, final MdNode reversed, final MdReverse reverse, final Map<String, Boolean> incrementalDelete,
			final Map<String, IncrementalReverser.IReverseMatchingStrategy> reverseMode) {
		final boolean delete = "true".equals(reverse.getProperty("deleteUnexistentColumn")); //$NON-NLS-1$ //$NON-NLS-2$
		for (final MdNode child : new ArrayList<>(existing.getNode())) {
			final IncrementalReverser.IReverseMatchingStrategy strategy = reverseMode.getOrDefault(child.getDefType(), SAME_NAME);
			if (reversed.getNode().stream().noneMatch(found -> strategy.matches(child, found)) && delete
					&& incrementalDelete.getOrDefault(child.getDefType(), false)) {
				existing.getNode().remove(child);
			}
		}
		for (final MdNode found : new ArrayList<>(reversed.getNode())) {
			final IncrementalReverser.IReverseMatchingStrategy strategy = reverseMode.getOrDefault(found.getDefType(), SAME_NAME);
			final MdNode match = existing.getNode().stream().filter(child -> strategy.matches(child, found)).findFirst().orElse(null);
			if (match == null) {
				existing.getNode().add(found);
			} else {
				match.setProperty("TYPE_NAME", found.getProperty("TYPE_NAME")); //$NON-NLS-1$ //$NON-NLS-2$
				merge(match, found, reverse, incrementalDelete, reverseMode);
			}
		}
	}
}
