package app.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.MidpTestSupport;

/** B14: with ms-upSell 2, the upsell entry (here in French) opens ms-upSellUrl and the game exits. */
public class UpsellUrlTest {

    @Test
    public void upsellEntryOpensTheUrlAndExits() throws Exception {
        MidpTestSupport.init();
        MidpTestSupport.props.put("b-ms-upSell", "2");
        MidpTestSupport.props.put("b-ms-upSellUrl", "http://localhost/full");
        // Language 1 is French.
        String[] t = GameB.start(1);
        GameB.select(t[276]);
        // The URL request and the exit happen off the key thread, so the test waits for destroyed.
        assertTrue(GameB.until(() -> MidpTestSupport.destroyed));
        // Exactly one request is made, with the configured URL.
        assertEquals(Arrays.asList("http://localhost/full"), MidpTestSupport.platformRequests);
    }
}
