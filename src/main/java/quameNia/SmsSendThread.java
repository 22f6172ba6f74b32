package quameNia;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the invitation to play as an SMS, then shows the outcome with the controller's Done
 * command, which leads on to the other player's ID.
 */
final class SmsSendThread extends Thread {

  private final SmsController controller;
  private final String phoneNumber;

  SmsSendThread(SmsController controller, String phoneNumber) {
    this.controller = controller;
    this.phoneNumber = phoneNumber;
  }

  public final void run() {
    SpaceRocketDemo demo = SmsController.getDemo(controller);
    SmsController.setMessage(controller, "Let's play SpaceRocket together! My user name is " + demo.getName());
    Form resultForm = new Form("Invitation");
    try {
      MessageConnection connection = SmsController.setConnection(controller, (MessageConnection) Connector.open("sms://" + phoneNumber));
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(SmsController.getMessage(controller));
      connection.send(message);
      SmsController.getConnection(controller).close();
      resultForm.append("Invitation sent to " + phoneNumber);
    } catch (Exception e) {
      resultForm.append("Could not send the invitation: " + e.getMessage());
    }
    resultForm.addCommand(SmsController.getDoneCommand(controller));
    resultForm.setCommandListener(controller);
    Display.getDisplay(demo).setCurrent(resultForm);
  }
}
