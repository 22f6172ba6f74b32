/*
 * Holds the demo, message and connection that an SMS sending thread reads and writes, and answers
 * the Done command by showing the listener's user list.
 */
package quameNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;

public final class SmsController implements CommandListener {

  // Attributes
  private Command doneCommand = new Command("Done", Command.OK, 0);
  private UserIdForm listener;

  private MessageConnection connection;
  private String message;
  private SpaceRocketDemo demo;


  public SmsController(SpaceRocketDemo demo) {

    // A null demo leaves the field null.
    if (demo != null) {
      this.demo = demo;
    }
  }

  // sends in a separate thread
  public final boolean sendSms(String phoneNumber) {
    // Sending happens on the new thread, so true only means the thread was started.
    SmsSendThread ss = new SmsSendThread(this, phoneNumber);
    ss.start();
    return true; 
  }

  public final synchronized void setListener(UserIdForm f) {
    listener = f;
  }

  public final void commandAction(Command c, Displayable d) {

    if (c == doneCommand) {
      // setListener must have been called before Done is pressed.
      listener.showUserList();
    }
  }

  final void setMessage(String message) {
    this.message = message;
  }

  final void setConnection(MessageConnection connection) {
    this.connection = connection;
  }

  final String getMessage() {
    return message;
  }

  final SpaceRocketDemo getDemo() {
    return demo;
  }

  final MessageConnection getConnection() {
    return connection;
  }

  final Command getDoneCommand() {
    return doneCommand;
  }
}
