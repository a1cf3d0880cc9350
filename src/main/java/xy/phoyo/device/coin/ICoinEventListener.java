package xy.phoyo.device.coin;

public interface ICoinEventListener {
	/**
	 * Called when a {@link CoinAcceptor}&nbsp;receives a coin of the specified value
	 * @param coinChannel Internal device channel number which is acceptable and depends on the type of coins
	 */
	public void handleCoinReceived(int coinChannel);

	/**
	 * Receives protocol errors such as illegal header bytes or unexpected field values.
	 */
	public void handleError(Exception exception);
}
