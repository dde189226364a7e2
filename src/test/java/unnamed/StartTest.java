package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The phone starts MyMIDlet; three logos show about a second each, then the title menu. */
public class StartTest {
    @Test
    public void threeLogosThenTheTitleMenu() {
        long started = System.currentTimeMillis();
        Phone.boot();
        List<Integer> logos = new ArrayList<Integer>();
        Phone.waitFor("the title menu", () -> {
            if (Phone.screen() instanceof SplashScreen) {
                // Between logoIndex++ and the switch, update reads 3 for an instant.
                Integer logo = Phone.getInt(Phone.screen(), "logoIndex");
                if (!logos.contains(logo) && logo < 3) {
                    logos.add(logo);
                }
            }
            return Phone.screen() instanceof MenuScreen;
        }, 10000);
        assertEquals("[0, 1, 2]", logos.toString());
        assertTrue(System.currentTimeMillis() - started >= 2500);
    }
}
