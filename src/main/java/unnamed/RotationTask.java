/*
 * Timer task that moves the results panel's cursor to the next page, wrapping from the last page
 * to 0, then repaints; with no pages, only the repaint happens.
 */
package unnamed;

import java.util.TimerTask;

public final class RotationTask extends TimerTask {
    private final ResultsPanel owner;

    public RotationTask(ResultsPanel owner) {
        this.owner = owner;
    }

    public final void run() {
        if ((ResultsPanel.getPages(this.owner) != null) && (ResultsPanel.getPages(this.owner).size()>0)){
            ResultsPanel.setCursor(this.owner,ResultsPanel.getCursor(this.owner) < ResultsPanel.getPages(this.owner).size() - 1 ? ResultsPanel.getCursor(this.owner) + 1: 0);
        }
        this.owner.paintBounds();
    }
}
