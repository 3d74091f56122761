final class Node
{
	Object value;
	Node next;

	Node(NodeList list)
	{
	}
}
