/**
 * First in, first out list of objects, linked through Node.
 */
final class ObjectQueue
{
	private Node head;
	private Node tail;

	final void enqueue(Object value)
	{
		Node node = new Node(this);
		node.value = value;
		if (tail == null)
			head = node;
		else
			tail.next = node;
		tail = node;
	}

	final Object dequeue()
	{
		Node node = head;
		head = node.next;
		if (head == null)
			tail = null;
		return node.value;
	}

	final boolean isEmpty()
	{
		return head == null;
	}
}
