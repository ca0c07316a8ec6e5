/*
 * Builds and shows an LCDUI Form holding one TextField followed by suggestion StringItems that
 * HostSuggester produces for the current text. Each change to the text restarts a 500 ms Timer
 * whose HintRefreshTask is given this form, and rebuildHints replaces the suggestion items.
 * Choosing a suggestion, or firing the default command on the field, stores the text in the
 * browser page's pendingText and forwards the command to the listener passed to show.
 */
package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class TextEntryForm implements Palette, ItemCommandListener,
		ItemStateListener {

	public Form form;
	public TextField textField;
	private StringBuffer text;
	private int maxLength;
	private int extraLength;
	private String options[];
	/**
	 * Last text seen in the field; itemStateChanged compares against it so only real changes
	 * schedule a refresh.
	 */
	private String lastText;
	private int flags;
	private Timer debounceTimer;
	private CommandListener listener;
	private Command defaultCommand;
	public boolean wrapText;

	public TextEntryForm() {
		text = new StringBuffer();
		maxLength = 0x7fffffff;
		extraLength = -1;
		options = null;
		lastText = "";
		flags = 0;
		debounceTimer = null;
		wrapText = false;
	}

	public final void show(String suggestions[], int constraints, int maxSize, String label, String initialText,
			CommandListener commandListener, Command commands[], Ticker ticker,
			String formTitle, Item items[]) {
		options = suggestions;
		listener = commandListener;
		// commands needs at least one entry; the first becomes the field's default command and the
		// rest are added to the form.
		defaultCommand = commands[0];
		if (initialText != null) {
			lastText = initialText;
			// text is appended to, not replaced, so repeated show calls on one instance accumulate
			// initial text.
			text.append(initialText);
		}
		textField = new TextField(null, null, maxSize, constraints);
		textField.setLabel("Enter text:");
		// A Button listener is given a reference to the new field.
		if (commandListener instanceof Button)
			((Button) commandListener).textField = textField;
		form = new Form(formTitle);
		form.append(textField);
		rebuildHints("", suggestions);
		form.setItemStateListener(this);
		form.setTicker(null);
		for (int k = 0; k < commands.length; k++)
			if (commands[k] == defaultCommand) {
				textField.setDefaultCommand(commands[k]);
				textField.setItemCommandListener(this);
			} else {
				form.addCommand(commands[k]);
			}

		form.setCommandListener(commandListener);
		int length = text.length();
		// When extraLength is non-negative, only that many characters are preloaded, and the
		// field's max size becomes the remaining room capped at Button.maxLength.
		if (extraLength >= 0) {
			length = extraLength;
			textField.setMaxSize(Math.min(maxLength - text.length() + extraLength, Button.maxLength));
		}
		char chars[] = new char[length];
		text.getChars(0, length, chars, 0);
		textField.setChars(chars, 0, length);
		BrowserCanvas.showDisplayable(form);
	}

	private void rebuildHints(String prefix, String suggestions[]) {
		Vector vector = null;
		String entry = null;
		boolean flag = false;
		HostSuggester suggester = new HostSuggester(suggestions, wrapText);
		ItemList itemList = suggester.suggest(prefix);
		for (int k = 0; k < form.size(); k++)
			if (form.get(k) instanceof StringItem) {
				// delete shifts later items down, so k steps back to recheck the same position;
				// only the TextField survives.
				form.delete(k);
				k--;
			}

		if (itemList != null && (vector = itemList.items) != null) {
			int count = vector.size();
			for (int n = 0; n < count; n++) {
				entry = (String) vector.elementAt(n);
				flag = false;
				// a trailing \036 marks an entry shown in the large font
				if (entry.indexOf('\036') >= 0) {
					// The marked entry loses its last character and uses the large font, while
					// other entries use the small font.
					entry = entry.substring(0, entry.length() - 1);
					flag = true;
				}
				// Each suggestion gets a trailing newline, which commandAction strips before using
				// the text.
				StringItem stringItem = new StringItem("", (new StringBuffer(String.valueOf(entry))).append("\n")
										.toString(), 1);
				Item item = stringItem;
				// When deviceMaker is 3, the tertiary command is the item's default and the
				// default command is added as an extra. Otherwise the roles are reversed, and the
				// tertiary command is added only when the default is not the primary command.
				if (BrowserCanvas.deviceMaker == 3) {
					item.setDefaultCommand(CommandSet.tertiaryCommand);
					item.addCommand(defaultCommand);
				} else {
					item.setDefaultCommand(defaultCommand);
					if (defaultCommand != CommandSet.primaryCommand)
						item.addCommand(CommandSet.tertiaryCommand);
				}
				item.setItemCommandListener(this);
				if (flag == true)
					stringItem.setFont(BrowserCanvas.getLargeFont());
				else
					stringItem.setFont(BrowserCanvas.getSmallFont());
				form.append(stringItem);
			}

		}
	}

	public final void itemStateChanged(Item item) {
		if (item == textField
				&& !textField.getString().equals(lastText)) {
			// Cancelling the pending timer means only the last edit within 500 ms refreshes the
			// hints.
			if (debounceTimer != null)
				debounceTimer.cancel();
			lastText = textField.getString();
			debounceTimer = new Timer();
			HintRefreshTask refreshTask = new HintRefreshTask(this);
			debounceTimer.schedule(refreshTask, 500L);
		}
	}

	public final void commandAction(Command command, Item item) {
		if ((command == CommandSet.tertiaryCommand || command == defaultCommand)
				&& (item instanceof StringItem)) {
			StringItem stringItem = (StringItem) item;
			textField.setString(stringItem.getText().substring(0, stringItem.getText()
											.length() - 1));
			// The tertiary command only copies the suggestion into the field and focuses it,
			// whereas the default command also submits it.
			if (command == CommandSet.tertiaryCommand) {
				ScreenCanvas.getInstance().showItem(textField);
				return;
			}
			BrowserCanvas.getInstance().page.pendingText = stringItem.getText()
					.substring(0, stringItem.getText().length() - 1);
			listener.commandAction(command, form);
		} else if (command == defaultCommand && item == textField) {
			BrowserCanvas.getInstance().page.pendingText = textField.getString();
			listener.commandAction(command, form);
		}
	}

	public static final String getLastText(TextEntryForm textEntryForm) {
		return textEntryForm.lastText;
	}

	public static final String[] getOptions(TextEntryForm textEntryForm) {
		return textEntryForm.options;
	}

	public static final void refreshHints(TextEntryForm textEntryForm,
			String prefix, String suggestions[]) {
		textEntryForm.rebuildHints(prefix, suggestions);
	}
}
