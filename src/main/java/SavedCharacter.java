import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A party member. A new one starts at level 1 with the stats and skill of its role table's first
 * record; a saved one is read back from its record. Only the leader loads the map sprites.
 */
final class SavedCharacter extends Actor
{
	boolean walking;
	Vector path;

	SavedCharacter(byte id, String name, byte type, byte[] data, boolean leader)
	{
		super(id, name, type, (byte) 0, (byte) 0, (byte) 2, (byte) 0, leader);
		this.level = 1;
		this.face = id;
		this.skillIds = new byte[10];
		addStats(data);
		addSkill(data[5]);
		refreshMax();
	}

	SavedCharacter(DataInputStream in, boolean leader) throws IOException
	{
		super(in, (byte) 0, leader);
		refreshMax();
	}

	final void readType(DataInputStream in) throws IOException
	{
		load(in);
	}
}
