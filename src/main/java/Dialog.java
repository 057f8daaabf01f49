import java.util.Vector;

import engine.logic.script.EventTable;
import engine.world.Actor;

/**
 * The dialog box, which shows a script entry a page at a time, and the one-line hint.
 */
public class Dialog {
    public boolean active;
    public String hintText = "";
    public boolean hintVisible;
    public int hintTicks;

    String[] script = new String[0];
    Vector pages = new Vector();
    public int page;
    /** The event that closing this dialog finishes, or -1. */
    public int eventRow = -1;
    String nextScript;

    public void loadScript(String name) {
        script = Actor.readLines("/scripts/" + name + ".txt");
    }

    /** Opens the box at the entry's current event page, or page 0. */
    public void showEntry(String entry) {
        pages.removeAllElements();
        boolean inEntry = false;
        for (int i = 0; i < script.length; i++) {
            if (script[i].startsWith("[")) {
                inEntry = script[i].equals("[" + entry + "]");
            } else if (inEntry) {
                pages.addElement(script[i]);
            }
        }
        page = EventTable.getPage();
        eventRow = -1;
        active = page < pages.size();
    }

    /** Runs the first entry of a script. */
    public void startEvent(String name) {
        loadScript(name);
        EventTable.current = -1;
        showEntry(script.length > 0 ? script[0].substring(1, script[0].length() - 1) : "");
    }

    /** Runs that script when the open one closes. */
    public void endEvent(String name) {
        nextScript = name;
    }

    public String getPage() {
        return active ? (String) pages.elementAt(page) : "";
    }

    /** A key while the box is open: the next page, or close. */
    public void next() {
        if (++page < pages.size()) {
            return;
        }
        active = false;
        if (eventRow >= 0) {
            EventTable.status[eventRow] = 1;
        }
        if (nextScript != null) {
            String name = nextScript;
            nextScript = null;
            startEvent(name);
        }
    }
}
