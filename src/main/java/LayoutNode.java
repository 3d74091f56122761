/**
 * A tile in TileMap.findPath's search: cost so far, estimate to the goal, their sum (total), and
 * the node it was reached from (next).
 */
final class LayoutNode
{
	int x;
	int y;
	int cost;
	int estimate;
	int total;
	LayoutNode next;

	LayoutNode(TileMap map, int x, int y, int cost, int estimate)
	{
		this.x = x;
		this.y = y;
		this.cost = cost;
		this.estimate = estimate;
		this.total = cost + estimate;
	}
}
