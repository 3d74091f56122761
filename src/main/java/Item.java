import java.util.Hashtable;

/**
 * An item of the item table "/item.dat" (ByteUtil format, key = item id 1..127; id 0 is the
 * gold, which has no entry): name, kind (0 used up, 1 weapon, 2 armour, 3 accessory), price,
 * level needed to equip, drop rate in percent, effect (5 revives), hp and mp restored, the
 * bonuses to max hp, max mp, attack, agility, defense, luck, speed, spirit, strength and
 * vitality, and the description.
 */
final class Item
{
	private static Hashtable items = new Hashtable();

	byte id;
	String name;
	byte kind;
	int price;
	private byte level;
	byte dropRate;
	byte effect;
	short hpRestore;
	short mpRestore;
	private short[] bonuses = new short[7];
	short bonusLuck;
	short bonusAttack;
	short bonusAgility;
	String description;

	private Item(byte id, String[] values)
	{
		this.id = id;
		name = values[0];
		kind = Byte.parseByte(values[1]);
		price = Integer.parseInt(values[2]);
		level = Byte.parseByte(values[3]);
		dropRate = Byte.parseByte(values[4]);
		effect = Byte.parseByte(values[5]);
		hpRestore = Short.parseShort(values[6]);
		mpRestore = Short.parseShort(values[7]);
		for (int i = 0; i < bonuses.length; i++)
			bonuses[i] = Short.parseShort(values[8 + i]);
		bonusLuck = Short.parseShort(values[15]);
		bonusAttack = Short.parseShort(values[16]);
		bonusAgility = Short.parseShort(values[17]);
		description = values[18];
	}

	/** The item, or null for an id without entry (0, an empty slot). */
	static Item get(byte id)
	{
		return (Item) items.get(new Byte(id));
	}

	static int count()
	{
		return items.size();
	}

	static void loadAll()
	{
		try
		{
			ByteUtil table = new ByteUtil("/item.dat");
			for (byte id = 1; id > 0; id++)
			{
				String[] values = table.get(String.valueOf(id));
				if (values != null)
					items.put(new Byte(id), new Item(id, values));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Gear needs the actor to have reached the item's level. */
	final boolean canEquip(Actor actor)
	{
		return actor.level >= level;
	}

	final short getMaxHpBonus()
	{
		return bonuses[0];
	}

	final short getMaxMpBonus()
	{
		return bonuses[1];
	}

	final short getAttackBonus()
	{
		return bonuses[2];
	}

	final short getAgilityBonus()
	{
		return bonuses[3];
	}

	final short getDefenseBonus()
	{
		return bonuses[4];
	}

	final short getLuckBonus()
	{
		return bonuses[5];
	}

	final short getSpeedBonus()
	{
		return bonuses[6];
	}
}
