/*
 * Stand-in for the SMS billing library's connection, which no registry serves. This is a billing
 * service, so it sends nothing and charges nothing: every send is answered at once as unpaid
 * (ok = false), and no purchase is ever granted.
 */
package sms.billing.lib.core;

public class SmsConnection {
  protected final SmsResultListener listener;
  protected String address;

  public SmsConnection(SmsResultListener listener) throws ClassNotFoundException {
    this.listener = listener;
  }

  public void open(String address) {
    this.address = address;
  }

  public void send(String number, String text, Object extra) {
    listener.onSmsResult(address, number, text, false);
  }
}
