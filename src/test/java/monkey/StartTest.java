package monkey;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import Coral.Engine;
import Coral.Util.TextTable;

public class StartTest {
    @Test
    public void startShowsPromptSplashLoadingTitleAndMenu() throws Exception {
        Phone.start();
        assertEquals(240, Phone.screen.getWidth());
        assertEquals(320, Phone.screen.getHeight());
        assertTrue(Phone.waitState(3, 3000));
        Phone.soft(1);
        assertTrue(Phone.waitState(6, 2000));
        assertTrue(Phone.waitFor(() -> Phone.screen.menu.phase == 1, 5000));
        assertTrue(Phone.waitState(14, 5000));
        assertTrue(Phone.waitState(7, 15000));
        assertEquals(100, Engine.resources.getProgress());
        assertNotNull(TextTable.strings[96]);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitState(8, 2000));
        assertEquals(-16, Phone.row());

        // Progress is saved on exit and read again when the game starts anew.
        Phone.screen.playCounts[2] = 4321;
        Phone.screen.shutdown();
        Phone.screen.playCounts[2] = 0;
        Phone.toMainMenu(true);
        assertEquals(4321, Phone.screen.playCounts[2]);

        // A record that cannot be read is replaced by fresh progress.
        RecordStore store = RecordStore.openRecordStore("a", false);
        store.setRecord(1, new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        Phone.screen.loadProgress();
        assertEquals(0, Phone.screen.playCounts[2]);
        assertEquals(300000, Phone.screen.unlockedLevels[0][0]);
        assertTrue(Phone.record().length > 3);
    }
}
