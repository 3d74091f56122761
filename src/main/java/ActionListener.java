/**
 * Hears what a widget's soft keys and taps decide: confirm, cancel, or a result chosen by a tap.
 */
public interface ActionListener
{
	public void onWidgetConfirmed(Widget widget);

	public void onWidgetClosed(Widget widget);

	public void onWidgetChanged(Widget widget);
}
