/**
 * Callback interface that receives a NetInfo array through onResult.
 */
public interface ResultListener
{
	public void onResult(NetInfo[] data);
}
