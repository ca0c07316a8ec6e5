package unnamed;

import java.util.TimerTask;

public final class RefreshTask2 extends TimerTask {
    
    private final TextEntryForm owner;


    public RefreshTask2(TextEntryForm owner) {
        this.owner = owner;
    }

    public final void run() {
        TextEntryForm.refreshHints(owner, TextEntryForm.getLastText(owner), TextEntryForm.getOptions(owner));
    }
}
