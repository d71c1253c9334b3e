import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    static GameText util;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "AppHolder"});
        for (int i = 0; i < 100 && (AppHolder.midlet == null || GameScreen.util == null || GameScreen.util.activeScreen == null); ++i) {
            Thread.sleep(50);
        }
        AppHolder.midlet.destroyApp(true);
        Thread.sleep(200);
        util = GameScreen.util;
        game = util.activeScreen;
    }

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; ++i) {
            util.step();
        }
    }

    static void press(int bit) throws Exception {
        util.keys |= bit;
        util.typed.addElement(new Integer(bit));
        ticks(1);
    }

    @Test
    public void smoke() throws Exception {
        ticks(80);
        assertEquals(2, game.introPhase);
        press(16);
        assertEquals(1, game.effects.size());
        press(16);
        ticks(40);
        System.out.println("state " + game.state + " mode " + game.screenMode + " units " + game.units.size() + " effects " + game.effects.size());
    }
}
