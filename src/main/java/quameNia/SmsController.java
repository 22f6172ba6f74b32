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

    if (demo != null) {
      this.demo = demo;
    }
  }

  // sends in a separate thread
  public final boolean sendSms(String phoneNumber) {
    SmsSendThread ss = new SmsSendThread(this, phoneNumber);
    ss.start();
    return true; 
  }

  public final synchronized void setListener(UserIdForm f) {
    listener = f;
  }

  public final void commandAction(Command c, Displayable d) {

    if (c == doneCommand) {
      listener.showUserList();
    }
  }

  static String setMessage(SmsController controller, String message) {
    controller.message = message;
    return message;
  }

  static MessageConnection setConnection(SmsController controller, MessageConnection connection) {
    controller.connection = connection;
    return connection;
  }

  static String getMessage(SmsController controller) {
    return controller.message;
  }

  static SpaceRocketDemo getDemo(SmsController controller) {
    return controller.demo;
  }

  static MessageConnection getConnection(SmsController controller) {
    return controller.connection;
  }

  static Command getDoneCommand(SmsController controller) {
    return controller.doneCommand;
  }
}
