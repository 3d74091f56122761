/**
 * STAND-IN for the fee-info server (billing, which is not rebuilt). The payment module asked a
 * server for the fee points of its pay code; no server is reached here, so the answer is null,
 * "server not reached". Only a test's own call to answerWith hands over fee points.
 */
final class Dispatcher
{
	private static NetInfo[] answer;

	static void answerWith(NetInfo[] infos)
	{
		answer = infos;
	}

	static void requestInfo(String address, int data, ResultListener listener)
	{
		listener.onResult(answer);
	}
}
