package com.zennolor.toughpad.android.api.smartcard;

/**
 * Handle to one smart card reader exposed by the service. In the binder-backed implementation, a
 * failed binder call comes back as RuntimeException and not as SmartCardException. getProtocol,
 * getReaderName and isEnabled declare no checked exception, so their failures are only ever
 * unchecked. Only connect can report a missing card through SmartCardNotPresentException, and
 * enable and disable reject a reader that is already in the requested state.
 */
public interface SmartCardReader {
  /**
   * Connects to the card currently present in the reader.
   * @param protocol    Transport method to use to communicate with the card.
   * @return    ATR of the card
   * @throws SmartCardException - Cannot connect to the reader or other unexpected condition
   * @throws SmartCardNotPresentException - The currently present card could not be connected to
   */
  public byte[] connect(String protocol) throws SmartCardException, SmartCardNotPresentException ;

  /**
   * Disconnects from the smart card.
   * @param reset    True to reset the card
   * @throws SmartCardException - Cannot disconnect
   */
  public void disconnect(boolean reset) throws SmartCardException;

  /**
   * Asks the service if any card is present in the reader and returns the result.
   * @return    Whether or not a card is present in the reader
   * @throws SmartCardException - Error communicating with reader
   */
  public boolean isCardPresent() throws SmartCardException;

  /**
   * Queries the service for the protocol currently used.
   * @return    The transport method used to communicate with the card.
   */
  public String getProtocol();

  /**
   * Sends the data stored in the buffer {@code sendBuffer} to the smart card.
   * @param sendBuffer    The buffer to send as the command
   * @return    The data received from the smart card
   * @throws SmartCardException - Error transmitting data
   */
  public byte[] transmit(byte[] sendBuffer) throws SmartCardException;

  /**
   * Requests exclusive access from the service.
   * @throws SmartCardException - Error communicating with service
   */
  public void beginExclusive() throws SmartCardException;

  /**
   * Ends the exclusive access held by the API.
   * @throws SmartCardException - Error communicating with service
   */
  public void endExclusive() throws SmartCardException;

  /**
   * Enables this smart card reader.
   * @throws SmartCardException - Exception communicating with the smart card reader service
   * @throws IllegalStateException - The smart card reader was already enabled
   */
  public void enable() throws SmartCardException;

  /**
   * Disables this smart card reader.
   * @throws SmartCardException - Exception communicating with the smart card reader service
   * @throws IllegalStateException - The smart card reader was already disabled
   */
  public void disable() throws SmartCardException;

  /**
   * Returns the device name of the smart card reader.
   * @return The {@code String} name of the smart card reader device.
   */
  public String getReaderName();

  /**
   * @return {@code true} if this smart card reader is enabled
   */
  public boolean isEnabled();
}
