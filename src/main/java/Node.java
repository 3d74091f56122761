/**
 * Singly linked queue cell holding a value and its successor node.
 */
final class Node
{
	Object value;
	Node next;

	Node(ObjectQueue list)
	{
	}
}
