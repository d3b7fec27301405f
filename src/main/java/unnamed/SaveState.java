/*
 * Sends SMS messages through an SmsConnection opened at construction and routes each result back
 * to the canvas world. sendSms picks a code segment by groupIndex and countryIndex and appends the
 * palnum application property. onSmsResult records sendResult and either processes the purchase or
 * updates the message. sentFlags keeps one bit per message type through setFlag and isFlagClear.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

import sms.billing.lib.core.SmsConnection;
import sms.billing.lib.core.SmsResultListener;

public class SaveState implements SmsResultListener {
  SmsConnection connection = null;
  byte[] sentCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  byte maxSends = 5;
  GameCanvas canvas;

  /** Index into SMS group arrays. */
  byte groupIndex;
  /** Index within the current group's suffix array. */
  byte countryIndex;
  /** Currently unused, always 0. */
  byte unusedByte;
  /** Bit flags for sent SMS types (bit N set = type N sent). */
  byte sentFlags;
  /** Last SMS result code (3=sent OK, 4=send failed). */
  byte sendResult;

  String[] numbers;

  public SaveState(GameCanvas c) {
    canvas = c;
    try {
      connection = new SmsConnection(this);
      connection.open("sms://");
    } catch (ClassNotFoundException e) {
    }
  }

  /**
   * A successful send sets sendResult to 3 before processPurchase runs, so that code can read the
   * new result.
   */
  public void onSmsResult(String from, String addr, String text, boolean ok) {
    if (ok) {
      sendResult = 3;
      canvas.world.processPurchase();
    } else {
      sendResult = 4;
      canvas.world.updateSmsMessage();
    }
  }

  void sendSms(byte type) {
    String[][] numbers = {
      {"01"}, {"02"}, {"03"}, {"04"}, {"05"},
      {"06"}, {"07"}, {"08"}, {"09"},
      {"10","11","12","13","14"}
    };
    // Only group 9 has more than one segment, so every other group resets countryIndex to 0 to
    // keep the lookup in range.
    if (groupIndex != 9) {
      countryIndex = 0;
    }
    String palnum = ((MIDlet) canvas.midlet).getAppProperty("palnum");
    if (type == 1) {
      connection.send("10661098",
          "37301bjhy001019" + numbers[groupIndex][countryIndex] + palnum, null);
    } else if (type == 2) {
      connection.send("10668001",
          "LSTPZSHWS0350019" + numbers[groupIndex][countryIndex] + palnum, null);
    }
  }

  /**
   * Tests bit type of sentFlags, for example type 2 checks mask 4.
   */
  boolean isFlagClear(byte type) {
    if ((sentFlags & (1 << type)) == 0) {
      return true;
    }
    return false;
  }

  void setFlag(byte type) {
    sentFlags |= (1 << type);
  }
}
