/*
 * After Emulator.home the browser must hold only the start tab, titled with the localised
 * start-page string and holding content, with commands 87 and 109 on the soft keys once
 * buildMenuItems has run.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void startOpensTheStartTabWithMenuAndBookmarkKeys() throws Exception {
        BrowserPage page = Emulator.home();
        assertEquals(1, page.tabCount());
        assertEquals(Strings.get("qtj_browser_start_page"), page.currentPage().getTitle());
        page.buildMenuItems();
        assertEquals(87, page.leftSoftKey.command);
        assertEquals(109, page.rightSoftKey.command);
        assertNotNull(page.currentPage().content);
    }
}
