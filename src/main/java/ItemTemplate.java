import java.io.DataInputStream;

/**
 * A monster in battle, built from its entry in the monster table data ("/monster.dat", ByteUtil
 * format, key = monster id): name, sprite type ("/sprite/r<type>.png"), level, hp, mp, attack,
 * agility, defense, luck, speed, experience, the level it takes to flee from it, attack type
 * (0 with attack, else with spirit), four skill ids and three drop item ids (0 for none).
 */
final class ItemTemplate extends Actor
{
	static ByteUtil data;

	byte[] drops;

	ItemTemplate(byte id, String[] values, byte x, byte y, boolean player)
	{
		super(id, values[0], Byte.parseByte(values[1]), x, y, (byte) 0, (byte) 2, player);
		this.level = Byte.parseByte(values[2]);
		this.hp = Short.parseShort(values[3]);
		this.maxHpBase = this.hp;
		this.mp = Short.parseShort(values[4]);
		this.maxMpBase = this.mp;
		this.attack = Short.parseShort(values[5]);
		this.agility = Short.parseShort(values[6]);
		this.defense = Short.parseShort(values[7]);
		this.luck = Short.parseShort(values[8]);
		this.baseSpeed = Short.parseShort(values[9]);
		this.exp = Short.parseShort(values[10]);
		this.fleeLevel = Short.parseShort(values[11]);
		this.attackType = Byte.parseByte(values[12]);
		this.skillIds = new byte[4];
		for (int i = 0; i < 4; i++)
			this.skillIds[i] = Byte.parseByte(values[13 + i]);
		this.drops = new byte[3];
		for (int i = 0; i < 3; i++)
			this.drops[i] = Byte.parseByte(values[17 + i]);
		refreshMax();
	}

	final void readType(DataInputStream in)
	{
	}
}
