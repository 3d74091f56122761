/*
 * An Actor that can briefly face a given direction and later put back what it had before. turnTo
 * saves its facing, wandering flag, state and two ByteUtil values, then turns, stops wandering and
 * zeroes the state. resetState restores exactly that saved set, so it must follow turnTo. Both
 * methods do nothing while the unit is disabled.
 */
import java.io.DataInputStream;

public final class CharacterUnit extends Actor
{
	// 构造函数
	public CharacterUnit(String name, int id, byte type, byte tx, byte ty,
			byte dir, boolean movable, boolean isGood)
	{
		super(id, name, type, tx, ty, dir, (byte) 1, true);
		this.canWander = movable;
		this.speed = 2;
	}

	public final void readType(DataInputStream in)
	{
	}

	private int savedDirection;
	private int savedValue;
	private int savedFlag;
	private boolean savedCanWander;
	private byte savedState;

	// 保存当前状态并转向
	public final void turnTo(int sourceDir)
	{
		if (!this.enabled)
			return;

		int targetDir = 0;
		// Each direction maps to its partner (0 to 1, 2 to 3, and back), and any other value
		// leaves targetDir at 0.
		switch (sourceDir)
		{
		case 0:
			targetDir = 1;
			break;
		case 1:
			targetDir = 0;
			break;
		case 2:
			targetDir = 3;
			break;
		case 3:
			targetDir = 2;
			break;
		}

		// Saved before changing anything, so resetState can restore every field in one step.
		this.savedDirection = this.direction;
		this.savedValue = ByteUtil.getValue();
		this.savedFlag = ByteUtil.value;
		this.savedCanWander = this.canWander;
		this.savedState = this.state;
		setDirection(targetDir);
		this.canWander = false;
		this.state = 0;
	}

	public final void resetState()
	{
		if (!this.enabled)
			return;

		setDirection(this.savedDirection);
		ByteUtil.setValue((byte) this.savedValue);
		ByteUtil.value = (byte) this.savedFlag;
		this.canWander = this.savedCanWander;
		this.state = this.savedState;
	}
}
