package app.display;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.MidpTestSupport;

/** B14: with ms-upSell 1 and a URL, game B (in Italian) lists the upsell entry first and shows its text; back and OK lead to the main menu. */
public class UpsellTest {

    @Test
    public void upsellEntryShowsItsText() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.props.put("b-ms-upSell", "1");
        MidpTestSupport.props.put("b-ms-upSellUrl", "http://localhost/full");
        String[] t = GameB.start(2);
        // The upsell entry comes before all other main menu entries.
        assertEquals(t[276], Engine.mainMenu.values[0]);
        GameB.select(t[276]);
        GameB.shows(t[276], t[278]);
        GameB.key(GameB.RIGHT);
        GameB.screen(t[2]);
        GameB.select(t[276]);
        // With ms-upSell 1, OK only returns to the main menu and makes no platform request.
        GameB.key(GameB.LEFT);
        GameB.screen(t[2]);
        assertEquals(0, MidpTestSupport.platformRequests.size());
    }
}
