/**
 * A tile in TileMap.findPath's search: cost so far (start), estimate to the goal (length), their
 * sum (end), and the node it was reached from (next).
 */
final class LayoutNode
{
	int x;
	int y;
	int start;
	int length;
	int end;
	LayoutNode next;

	LayoutNode(TileMap map, int x, int y, int start, int length)
	{
		this.x = x;
		this.y = y;
		this.start = start;
		this.length = length;
		this.end = start + length;
	}
}
