/*
 * Stand-in for the SMS billing library's result callback, which no registry serves: the one
 * member SaveState implements. It is called once for every message sent.
 */
package sms.billing.lib.core;

public interface SmsResultListener {
  void onSmsResult(String from, String addr, String text, boolean ok);
}
