/*
 * Checks that fire moves the title to phase 2 and that the menu index wraps over six entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
	@Test
	public void titleMenuShowsOnAKeyAndCycles() throws Exception
	{
		Driver.start();
		assertTrue(Driver.current() == GameScreen.screen);
		TitleScreen title = (TitleScreen) GameScreen.screen.scene;
		Driver.press(Driver.FIRE);
		assertEquals((byte) 2, Driver.get(title, "phase"));
		int first = ((Integer) Driver.get(TitleScreen.class, "menuIndex")).intValue();
		for (int i = 0; i < 6; i++)
			Driver.press(Driver.RIGHT);
		assertEquals(first, Driver.get(TitleScreen.class, "menuIndex"));
		Driver.press(Driver.LEFT);
		// Left from first wraps backwards: first 0 gives (0 + 5) % 6 = 5.
		assertEquals((first + 5) % 6, Driver.get(TitleScreen.class, "menuIndex"));
	}
}
