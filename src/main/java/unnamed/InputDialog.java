/*
 * Shows a modal Form as a message, confirmation, text prompt or login prompt, and blocks the
 * calling thread until OK or Cancel is chosen. show builds the form for the chosen mode and then
 * polls the done flag every 200 ms. commandAction reads the fields for that mode, stores the
 * answer in the static confirmed or result field and sets done, which lets show restore the
 * previous screen and the public method return that answer. All state is static and shared by
 * every call.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Modal form dialogs for messages, confirmations, text and login prompts
 */
public final class InputDialog
implements CommandListener {
  /**
   * Cleared by show and set by commandAction; the polling loop in show waits on it.
   */
  private static boolean done;
  private static InputDialog instance = new InputDialog();
  private static Form form;
  private static TextField textField;

  private static TextField userField, passwordField;
  /**
   * Mode 0 is a message, 1 a confirmation, 2 a text prompt and 3 a login prompt; commandAction
   * uses it to decide which fields to read.
   */
  private static int mode;

  /**
   * defaultValue must be set before show so the mode 2 field starts with it; result is reset to
   * null on each show and stays null on Cancel.
   */
  private static String defaultValue, result;
  /**
   * show does not reset this; only modes 0 and 1 set it, to true on OK.
   */
  private static boolean confirmed;

  private InputDialog() {
  }

  public static final void showMessage(String title) {
    instance.show(0, title);
  }

  public static final boolean confirm(String title) {
    instance.show(1, title);
    return confirmed;
  }

  public static final String prompt(String title, String value) {
    defaultValue = value;
    instance.show(2, title);
    return result;
  }

  /**
   * Returns the Base64 form of "user:password", or null on Cancel.
   */
  public static final String promptLogin(String uri) {
    instance.show(3, uri);
    return result;
  }

  private void show(int type, String title) {
    mode = type;

    form = new Form("");
    result = null;
    done = false;

    form.append(title);

    if (mode == 2) {
      textField = new TextField("", defaultValue, 1024,
      TextField.NON_PREDICTIVE);
      form.append(textField);
    } else if (mode == 3) {
      userField = new TextField(Strings.get(89), "", 1024, TextField.NON_PREDICTIVE);
      passwordField = new TextField(Strings.get(88), "", 1024, TextField.NON_PREDICTIVE | TextField.PASSWORD);
      form.append(userField);
      form.append(passwordField);
    }

    form.addCommand(CommandSet.okCommand);
    // A message gets OK only; every other mode can also be cancelled.
    if(mode != 0) form.addCommand(CommandSet.cancelCommand);
    form.setCommandListener(this);

    BrowserCanvas.beginPrompt();
    BrowserCanvas.showDisplayable(form);
    // block until a command was chosen
    while (!done)
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
      }

    // Runs only after commandAction has set done.
    BrowserCanvas.restoreScreen();
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == CommandSet.okCommand || c == CommandSet.cancelCommand) {
      String tmp, tmp2;

      switch (mode) {
      case 0:
        // message, falls through
      case 1:
        // confirm
        confirmed = c == CommandSet.okCommand;
        break;
      case 2:
        tmp = textField.getString();

        // On deviceMaker 1, one leading space is removed, so " abc" becomes "abc".
        if(BrowserCanvas.deviceMaker == 1
          && tmp != null
          && tmp.length() > 0
          && tmp.charAt(0) == ' '
        ) tmp = tmp.substring(1,tmp.length());

        result = (c == CommandSet.okCommand) ? tmp : null;
        break;
      case 3:
        tmp = userField.getString();

        if(BrowserCanvas.deviceMaker == 1
          && tmp != null
          && tmp.length() > 0
          && tmp.charAt(0) == ' '
        ) tmp = tmp.substring(1,tmp.length());

        tmp2 = passwordField.getString();

        if(BrowserCanvas.deviceMaker == 1
          && tmp2 != null
          && tmp2.length() > 0
          && tmp2.charAt(0) == ' '
        ) tmp2 = tmp2.substring(1,tmp2.length());

        // User "a" and password "b" are joined as "a:b" before encoding.
        result = (c == CommandSet.okCommand) ? StringUtil.toBase64(
          tmp + ':' + tmp2
        ) : null;
        break;
      }

      // Other commands leave done false, so the dialog stays open.
      done = true;
    }
  }
}
