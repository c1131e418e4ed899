/*
 * Drives the property row's "..." dialog end to end on a real SWT display. Rows are built on one
 * host shell shared by both tests. A task queued with asyncExec fills in and presses the dialog's
 * widgets once the modal dialog is open. The assertions then check the footer text, whether OK was
 * enabled, the row's value afterwards and that no workspace file was left. The temporary workspace
 * is published through a system property before any row exists.
 */
package com.zenriza.addons.snowflake.reverse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenriza.ui.custom.out.common.properties.UIControl;
import com.zenriza.ui.custom.out.common.properties.UIControlDescriptor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The "..." button of a property row, pressed as the user would, the dialog driven from the
 * display's queue.
 */
class JsonStructureControlFactoryTest {

	private static Display display;
	private static Shell host;
	private static Path workspace;

	@BeforeAll
	static void openHost() throws Exception {
		workspace = Files.createTempDirectory("workspace");
		// The workspace property points at a fresh temporary directory, so the file checks at the
		// end of each test see only this run's output.
		System.setProperty("designer.workspace", workspace.toString());
		display = Display.getDefault();
		host = new Shell(display);
		PlatformUI.setHostShell(host);
	}

	@AfterAll
	static void closeHost() {
		host.dispose();
	}

	@SuppressWarnings("unchecked")
	private static <T extends Control> T find(final Composite parent, final Class<T> type, final Predicate<T> test) {
		for (final Control child : parent.getChildren()) {
			if (type.isInstance(child) && test.test((T) child)) {
				return (T) child;
			}
			if (child instanceof Composite composite) {
				final T found = find(composite, type, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void press(final Button button) {
		// Calls the Selection listeners directly with an empty Event, as a click would, whether or
		// not the button is visible or focused.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * Presses "..." on a row, pastes the sample and reverses it, then presses the closing button;
	 * gives back the footer's text and whether OK was enabled before closing.
	 */
	private static List<Object> pressDots(final UIControl row, final String sample, final String closingButton) {
		final List<Object> seen = new ArrayList<>();
		// Queued before "..." is pressed, because that press blocks in the dialog's modal loop.
		// The task runs from that loop with the dialog as the active shell. Its closing press ends
		// the loop, so seen is filled by the time pressDots returns.
		display.asyncExec(() -> {
			final Shell dialog = display.getActiveShell();
			// The first editable Text takes the sample; the read-only Text found after Reverse is
			// the footer.
			find(dialog, Text.class, text -> text.getEditable()).setText(sample);
			press(find(dialog, Button.class, button -> "Reverse".equals(button.getText())));
			// Read after Reverse and before the closing button, so it records what the user would
			// see before closing.
			seen.add(find(dialog, Text.class, text -> !text.getEditable()).getText());
			seen.add(find(dialog, Button.class, button -> "OK".equals(button.getText())).getEnabled());
			press(find(dialog, Button.class, button -> closingButton.equals(button.getText())));
		});
		press(find(row.getAdditionalControlComposite(), Button.class, button -> "...".equals(button.getText())));
		return seen;
	}

	@Test
	void sampleJsonBecomesTheSchemaOfTheProperty() {
		final UIControl row = new UIControl(host, new UIControlDescriptor("dataStructure", new JsonStructureControlFactory()), null);
		// The sample covers each JSON kind: a string, a number (3 gives "number"), a boolean, an
		// array whose single string element sets its items type, and a nested object.
		final List<Object> seen = pressDots(row, "{\"name\":\"a\",\"age\":3,\"ok\":true,\"tags\":[\"x\"],\"address\":{\"city\":\"c\"}}", "OK");
		final String schema = "{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"},\"age\":{\"type\":\"number\"},"
				+ "\"ok\":{\"type\":\"boolean\"},\"tags\":{\"type\":\"array\",\"items\":{\"type\":\"string\"}},"
				+ "\"address\":{\"type\":\"object\",\"properties\":{\"city\":{\"type\":\"string\"}}}}}";
		// The footer shows the schema text itself and OK is enabled once the sample parses;
		// pressing OK then stores that same text as the row's value.
		assertEquals(List.of(schema, true), seen);
		assertEquals(schema, row.getValue());
		// Reversing from the dialog must not leave __reverseJsonStructure.md behind in the
		// workspace.
		assertFalse(Files.exists(workspace.resolve("global/__reverseJsonStructure.md")));
	}

	@Test
	void invalidJsonShowsItsErrorAndCancelLeavesNull() {
		final UIControl row = new UIControl(host, new UIControlDescriptor("dataStructure", new JsonStructureControlFactory()), "previous");
		// Truncated JSON that ends right after a colon.
		final List<Object> seen = pressDots(row, "{\"name\":", "Cancel");
		// The footer carries the parser's message, which names end-of-input; the message is also
		// passed as the assertion's failure text.
		assertTrue(((String) seen.get(0)).contains("end-of-input"), (String) seen.get(0));
		assertEquals(false, seen.get(1));
		// Cancel does not restore "previous": the row's value ends up null.
		assertNull(row.getValue());
		assertFalse(Files.exists(workspace.resolve("global/__reverseJsonStructure.md")));
	}
}
