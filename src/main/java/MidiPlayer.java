/*
 * Plays one MIDI resource at a time through static state that every call shares. play fades out
 * and closes any current player, then creates, starts and stores a new one along with its volume
 * control. fadeOut lowers the volume step by step before closing and clearing that state. pause
 * and resume stop or restart the stored player and do nothing when there is none. One listener
 * instance is created on first use and reused, and its callback ignores every event.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer implements PlayerListener
{
	private static Player player = null;
	private static VolumeControl volumeControl;
	private static PlayerListener listener;

	public final void playerUpdate(Player p, String event, Object eventData)
	{
		
	}

	public static void play(String uri, int loop)
	{
		if (player != null)
		{
			fadeOut();
		}

		try
		{
			Thread.sleep(50);
			player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream(uri), "audio/midi");
			if (listener == null)
			{
				listener = new MidiPlayer();
			}
			player.addPlayerListener(listener);
			player.setLoopCount(loop);
			player.start();
			// If the player offers no volume control this is null, and fadeOut then closes the
			// player without fading.
			volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
		}
		catch (Exception e)
		{
			System.out.println("sound id:" + uri);
			e.printStackTrace();
		}
	}

	public static void fadeOut()
	{
		try
		{
			if (player != null)
			{
				// A null control gives a level of 0, so the loop is skipped. Otherwise the level
				// drops by 100 every 5 ms and is clamped at 0; for example 250 goes to 150, 50, 0.
				int vl = volumeControl != null ? volumeControl.getLevel() : 0;
				while (vl > 0)
				{
					vl -= 100;
					if (vl < 0)
					{
						vl = 0;
					}
					volumeControl.setLevel(vl);
					try
					{
						Thread.sleep(5);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				player.removePlayerListener(listener);
				player.close();
				player = null;
				volumeControl = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void pause()
	{
		try
		{
			if (player == null)
			{
				return;
			}
			player.stop();
		}
		catch (Exception e)
		{

		}
	}

	public static void resume()
	{
		try
		{
			if (player == null)
			{
				return;
			}
			player.start();
		}
		catch (Exception e)
		{

		}
	}

}
