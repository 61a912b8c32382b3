/*
 * Checks that progress written to a file-backed record store comes back after a restart. The store
 * lives under a fresh temporary user.home, so the first start finds none and writes GAMEDATA.
 * Fields are then set directly, leaving the options writes them, and restart reads them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** Saved progress: written on leaving the options, read back at the next start. */
public class ProgressTest
{
    @Test
    public void progressSurvivesARestart() throws Exception
    {
        System.setProperty("user.home", Files.createTempDirectory("incaq").toString());
        Midlet.rms = "file";
        Midlet.start();
        // with no store the defaults are written at once
        assertTrue(Arrays.asList((String[]) Midlet.call("javax.microedition.rms.RecordStore", "listRecordStores")).contains("GAMEDATA"));
        Midlet.toMainMenu();

        Midlet.set("GameCore", "worldIndex", 3);
        ((boolean[]) Midlet.get("GameCore", "unlockedFlags"))[2] = true;
        Midlet.set("GameCore", "coins", 2);
        Midlet.set("GameCore", "bonusCoins", 11);
        Midlet.set("GameCore", "unlockedMax", 7);
        Midlet.set("GameCore", "maxLives", 4);
        Midlet.set("GameCore", "totalScore", 1234);
        int[] items = (int[]) Midlet.get("GameCore", "levelStats");
        // Only slots 0 and 2 are set, so slot 1 reading 0 after the restart shows the default
        // kept.
        items[0] = 24;
        items[2] = 15;
        Midlet.set("GameCore", "statA", 100);
        Midlet.set("GameCore", "statB", 200);
        Midlet.set("GameCore", "statC", 300);
        // Choosing entry 1 in the options moves aim speed from 1 to 2, which is why statD reads 2
        // at the end; the right soft key leaves the options and writes the store.
        Midlet.choose(2);
        Midlet.choose(1);
        Midlet.key(Midlet.SOFT_RIGHT);

        Midlet.restart();
        assertEquals(3, Midlet.get("GameCore", "worldIndex"));
        assertEquals(true, ((boolean[]) Midlet.get("GameCore", "unlockedFlags"))[2]);
        assertEquals(2, Midlet.get("GameCore", "coins"));
        assertEquals(11, Midlet.get("GameCore", "bonusCoins"));
        assertEquals(7, Midlet.get("GameCore", "unlockedMax"));
        assertEquals(4, Midlet.get("GameCore", "maxLives"));
        assertEquals(1234, Midlet.get("GameCore", "totalScore"));
        assertArrayEquals(new int[] {24, 0, 15}, (int[]) Midlet.get("GameCore", "levelStats"));
        assertEquals(100, Midlet.get("GameCore", "statA"));
        assertEquals(200, Midlet.get("GameCore", "statB"));
        assertEquals(300, Midlet.get("GameCore", "statC"));
        assertEquals(2, Midlet.get("GameCore", "statD"));
    }
}
