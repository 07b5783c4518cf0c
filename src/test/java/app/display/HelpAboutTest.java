/*
 * Selects each help topic title from a table that pairs it with its expected text, checks that
 * text, and returns to the help menu before the next one; then it checks About.
 */
package app.display;

import org.junit.Test;

/** B11: in Spanish the four help topics and the About screen show their texts, and back returns. */
public class HelpAboutTest {

    @Test
    public void showsEachHelpTopicAndAbout() throws Exception {
        String[] t = GameB.start(4);
        GameB.select(t[4]);
        String[][] topics = {
            {t[25], Engine.formatText(26, new String[] {t[90], t[91]})},
            {t[27], t[28]},
            {t[29], Engine.formatText(30, new String[] {t[71], t[72], t[73]})},
            {t[31], t[32]}};
        for (String[] topic : topics) {
            GameB.select(topic[0]);
            GameB.shows(topic[0], topic[1]);
            GameB.key(GameB.RIGHT);
            GameB.screen(t[4]);
        }
        // The right soft key backs out of the help menu so that About can be selected.
        GameB.key(GameB.RIGHT);
        GameB.select(t[7]);
        GameB.shows(t[83], Engine.formatText(84, new String[] {t[1], Engine.getSetting("MIDlet-Version")}));
        GameB.key(GameB.RIGHT);
        GameB.screen(t[2]);
    }
}
