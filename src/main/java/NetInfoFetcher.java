/**
 * Requests fee information from the server through Dispatcher, then blocks the constructing
 * thread, polling every 500 ms, until onResult clears the waiting flag. onResult hands the entries
 * to PaymentCanvas and sets a state chosen by the result.
 */
final class NetInfoFetcher
  implements ResultListener
{
  private boolean waiting = true;

  public NetInfoFetcher(PaymentCanvas paymentCanvas)
  {
    Dispatcher.requestInfo(PaymentCanvas.getServerAddress(), PaymentCanvas.getRequestData(), this);

    // Block until onResult has been called.
    while (waiting) {
      try {
        Thread.sleep(500L);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  public final void onResult(NetInfo[] infos) {
    // Cleared first so the constructor's loop ends on every path, including the failure returns.
    waiting = false;
    if (infos != null) {
      int count = infos.length;
      if (count == 0) {
        PaymentCanvas.changeState((byte)3);
        System.out.println("连网获取信息失败");
        return;
      }
      PaymentCanvas.setFeeInfos(infos);
      // Only the first entry's status is checked, and state 7 is also chosen when a charge has
      // already been made.
      if ((infos[0].getStatus() != 0) || (PaymentCanvas.isCharged())) {
         PaymentCanvas.changeState((byte)7);
      }
      else {
         PaymentCanvas.changeState((byte)4);
         for (int j = 0; j < count; j++)
           System.out.println(new StringBuffer().append(infos[j].getAddress()).append(",").append(infos[j].getDescription()).append(",").append(infos[j].getStatus()).append(",").append(infos[j].getFee()).toString());
      }
    }
    else
    {
      PaymentCanvas.changeState((byte)3);
      System.out.println("连网获取信息失败");
      return;
    }

    PaymentCanvas.refresh();
  }
}
