/*
 * Creates the browser's shared soft-key commands and picks each command's type and priority from
 * BrowserCanvas.deviceMaker and deviceModel. By default the first group uses BACK with priorities
 * 0 to 6. Some makers and models swap OK and BACK, move commands to SCREEN, or shift the base
 * priority of the exit, menu, help and about group. initCommands fills the static fields, so it
 * must run after Strings, the device fields and the running MIDlet are ready.
 */
package unnamed;

import com.velvavio.j2me.browser.nWeb;

import javax.microedition.lcdui.Command;

public final class CommandSet {

    public static Command cancelCommand, okCommand;
    public static Command menuCommand, exitCommand;
    public static Command helpCommand, closeCommand;
    public static Command aboutCommand, primaryCommand;
    public static Command secondaryCommand, tertiaryCommand;

    public static final void initCommands() {
        new Command(Strings.get(117), Command.BACK, 0);
        new Command(Strings.get(186), Command.OK, 0);
        // slot is the type for primary and ok, primary the type for the rest; secondary, tertiary
        // and weight are priorities, and level is the base priority of the exit/menu/help/about
        // group.
        int slot = Command.BACK, primary = Command.OK, secondary = 0, tertiary = 2, weight = 6, level = 0;
        // These devices swap the types: slot becomes OK, primary becomes BACK, and secondary
        // becomes 1. This covers maker 1 below model 100, every maker 3, and maker 2 models whose
        // remainder mod 5 is 1, such as 6 or 11.
        if (BrowserCanvas.deviceMaker == 1 && BrowserCanvas.deviceModel < 100 || (BrowserCanvas.deviceMaker == 3) || (BrowserCanvas.deviceMaker == 2 && BrowserCanvas.deviceModel % 5 == 1)) {
            slot = Command.OK; primary = Command.BACK; secondary = 1;
        }
        // Maker 1 model 25 also matched the swap above, since 25 < 100, and is overridden here to
        // SCREEN with level 2.
        if (BrowserCanvas.deviceMaker == 1 && BrowserCanvas.deviceModel == 25) {
            primary = Command.SCREEN; slot = Command.SCREEN; secondary = 1; weight = 0; tertiary = 0; level = 2;
        }

        primaryCommand = new Command(Strings.get(122), slot, secondary);
        secondaryCommand = new Command(Strings.get(33), primary, tertiary);
        cancelCommand = new Command(Strings.get(23), primary, weight);
        okCommand = new Command(Strings.get(120), slot, secondary);
        closeCommand = new Command(Strings.get(52), primary, 0);
        // After the swap, maker 3 has secondary 1, so this gives priority 0.
        if (BrowserCanvas.deviceMaker == 3) tertiaryCommand = new Command(Strings.get(52), Command.OK, secondary - 1);
        else tertiaryCommand = new Command(Strings.get(52), Command.OK, secondary);
        // secondary ^ 1 flips 1 to 0 or 0 to 1, so here secondaryCommand and cancelCommand are
        // rebuilt with the flipped priority.
        if ((BrowserCanvas.deviceMaker == 1 && BrowserCanvas.deviceModel % 2 == 0) || (BrowserCanvas.deviceMaker == 3)) {
            secondaryCommand = new Command(Strings.get(33), primary, secondary ^ 1);
            cancelCommand = new Command(Strings.get(23), primary, secondary ^ 1);
            // Models other than 7 and 11 move the menu group to SCREEN. Models 7 and 11 keep
            // primary and start the group at level 1.
            if (BrowserCanvas.deviceModel != 7 && BrowserCanvas.deviceModel != 11) {
                primary = Command.SCREEN;
            } else {
                new Command(Strings.get(120), primary, secondary ^ 1);
                level = 1;
            }
        }

        new Command(Strings.get(136), primary, level);
        exitCommand = new Command(Strings.get(150), primary, level);
        menuCommand = new Command(Strings.get(151), primary, level + 1);
        helpCommand = new Command(Strings.get(134), primary, level + 2);
        aboutCommand = new Command(new StringBuffer().append(nWeb.instance.getAppProperty("MIDlet-Name")).append(" ").append(Strings.get(73)).toString(), primary, level + 3);

        // For makers other than 5, and other than maker 2 models with remainder 1 mod 5, a level
        // of 0 or less drops by one. For example level 0 becomes -1, so the four commands below
        // get priorities 0 to 3. This affects only commands built after this point.
        if (BrowserCanvas.deviceMaker != 5 && (BrowserCanvas.deviceMaker != 2 || BrowserCanvas.deviceModel % 5 != 1)) {
            if (level <= 0) {
                --level;
            }
        } else {
            new Command(Strings.get(120), primary, level);
        }

        new Command(Strings.get(116), primary, level + 1);
        new Command(Strings.get(137), primary, level + 2);
        new Command(Strings.get(153), primary, level + 3);
        new Command(Strings.get(43), primary, level + 4);
    }
}
