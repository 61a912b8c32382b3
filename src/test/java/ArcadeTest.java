import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Arcade mode: a round won through the heat gauge, a stage ended into the shop, items. */
public class ArcadeTest
{
    private static int total() throws Exception
    {
        return (Integer) Midlet.get("GameCore", "totalScore");
    }

    private static int[] slots() throws Exception
    {
        return (int[]) Midlet.get("GameCore", "levelStats");
    }

    /** Fills the gauge with cheat 7822 and empties the board. */
    private static void winRound() throws Exception
    {
        final Object menu = Midlet.menu();
        Midlet.cheat("7822");
        assertEquals(true, Midlet.get(menu, "gaugeFull"));
        for (Object cell : (Object[]) Midlet.get(Midlet.get(menu, "board"), "cells"))
        {
            Midlet.call(cell, "reset");
        }
        Midlet.waitUntil("the drain", () -> (Integer) Midlet.get(menu, "phase") == 2);
    }

    @Test
    public void gaugeWinsRoundsAStageEndsInTheShopAndItemsArePlayed() throws Exception
    {
        Midlet.start();
        Midlet.toMainMenu();
        Midlet.choose(0);
        Midlet.choose(2);
        Midlet.choose(0);
        Midlet.waitUntil("the game", () -> Midlet.state() == 0);
        assertEquals(2, Midlet.get(Midlet.menu(), "mode"));

        winRound();
        Midlet.waitUntil("round 2", () -> (Integer) Midlet.get("GameCore", "arcadeRound") == 1
                && (Integer) Midlet.get(Midlet.menu(), "phase") == 0);
        assertEquals(65, total());
        assertEquals(1, Midlet.get("GameCore", "bonusCoins"));

        // the fifth round ends the stage: the shop opens
        Midlet.set("GameCore", "arcadeRound", 4);
        Midlet.set("GameCore", "bonusCoins", 4);
        winRound();
        Midlet.waitUntil("the shop", () -> Midlet.screen() == 20);
        Midlet.frames(5);
        assertEquals(1, Midlet.get("GameCore", "arcadeStage"));
        assertEquals(0, Midlet.get("GameCore", "arcadeRound"));
        Midlet.paint();

        // buy the bomb (300) and the row blast (400), then money runs short
        Midlet.set("GameCore", "totalScore", 700);
        Midlet.key(Midlet.FIRE);
        assertEquals("flags " + Midlet.get(Midlet.scene(), "flags"), 21, Midlet.screen());
        Midlet.paint();
        Midlet.key(Midlet.FIRE);
        assertEquals(20, Midlet.screen());
        assertEquals(24, slots()[0]);
        assertEquals(400, total());
        Midlet.key(Midlet.RIGHT);
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        assertEquals(15, slots()[1]);
        assertEquals(0, total());
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        assertEquals(23, Midlet.screen());
        Midlet.key(Midlet.SOFT_RIGHT);

        // with every slot taken the shop refuses
        Midlet.set("GameCore", "totalScore", 5000);
        slots()[2] = 9;
        Midlet.key(Midlet.FIRE);
        Midlet.key(Midlet.FIRE);
        assertEquals(24, Midlet.screen());
        Midlet.key(Midlet.SOFT_RIGHT);
        assertEquals(20, Midlet.screen());

        // sell the bomb from the slot row
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.DOWN);
        Midlet.key(Midlet.FIRE);
        assertEquals(21, Midlet.screen());
        Midlet.key(Midlet.FIRE);
        assertEquals(0, slots()[0]);
        assertEquals(5300, total());
        assertEquals(0, ((int[]) Midlet.get("GameCore", "levelStatsAlt"))[0]);

        // back to play on stage 2; item 2 turns the next bubble into a row blast
        Midlet.key(Midlet.SOFT_RIGHT);
        Midlet.waitUntil("stage 2", () -> Midlet.state() == 0 && (Integer) Midlet.get(Midlet.menu(), "phase") == 0);
        Object next = ((Object[]) Midlet.get(Midlet.menu(), "launchQueue"))[0];
        // items replace a coloured bubble only; the launcher may hold a special one
        Midlet.call(next, "setType", 1);
        Midlet.key('3');
        assertEquals(15, Midlet.get(next, "kind"));
        assertEquals(0, slots()[1]);

        // the last round of stage 10 leads to the ending
        Midlet.set("GameCore", "arcadeStage", 9);
        Midlet.set("GameCore", "arcadeRound", 4);
        Midlet.set("GameCore", "bonusCoins", 49);
        winRound();
        Midlet.waitUntil("the ending", () -> Midlet.screen() == 29);
        Midlet.key(Midlet.SOFT_LEFT);
        assertEquals(15, Midlet.screen());

        // a full board with no life left: game over, the run reset, the stages still open
        Midlet.choose(2);
        Midlet.choose(0);
        Midlet.waitUntil("the game", () -> Midlet.state() == 0 && (Integer) Midlet.get(Midlet.menu(), "phase") == 0);
        Midlet.set("GameCore", "maxLives", 0);
        Midlet.overflow(Midlet.menu());
        Midlet.waitUntil("the stage list", () -> Midlet.screen() == 22);
        assertEquals(0, total());
        assertEquals(5, Midlet.get("GameCore", "maxLives"));
        assertEquals(50, Midlet.get("GameCore", "bonusCoins"));
    }
}
