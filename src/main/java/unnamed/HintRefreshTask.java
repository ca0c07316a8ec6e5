/*
 * Timer task that refreshes the owner form's hints from its last text and options each time it
 * fires.
 */
package unnamed;

import java.util.TimerTask;

public final class HintRefreshTask extends TimerTask {
    
    private final TextEntryForm owner;


    public HintRefreshTask(TextEntryForm owner) {
        this.owner = owner;
    }

    public final void run() {
        TextEntryForm.refreshHints(owner, TextEntryForm.getLastText(owner), TextEntryForm.getOptions(owner));
    }
}
