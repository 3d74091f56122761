/*
 * Chooses title entry 5 twice: dismissed with the right soft key, its widget leaves the game
 * running; confirmed with fire, the running flag turns false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
	@Test
	public void exitAsksFirstAndThenEndsTheMidlet() throws Exception
	{
		Driver.start();
		Driver.chooseTitleEntry(5);
		// await hands back the lambda's result once it is non-null, here the widget layer that
		// entry 5 opens.
		assertNotNull(Driver.await(() -> GameScreen.screen.getWidgetLayer()));
		Driver.press(Driver.SOFT_RIGHT);
		assertNull(GameScreen.screen.getWidgetLayer());
		assertEquals(Boolean.TRUE, Driver.get(GameScreen.screen, "running"));

		Driver.chooseTitleEntry(5);
		Driver.press(Driver.FIRE);
		Driver.await(() -> Driver.get(GameScreen.screen, "running").equals(Boolean.FALSE));
	}
}
