/*
 * Builds the invitation with the player's name and keeps it on the controller, sends it by SMS to
 * phoneNumber, then always ends on a result form. The opened connection is also kept on the
 * controller, which handles the form's commands.
 */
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
    SpaceRocketDemo demo = controller.getDemo();
    controller.setMessage("Let's play SpaceRocket together! My user name is " + demo.getName());
    Form resultForm = new Form("Invitation");
    try {
      // A failure at any step, from opening the connection through closing it, lands in the catch,
      // so the form shows the exception's message instead of the success line.
      MessageConnection connection = (MessageConnection) Connector.open("sms://" + phoneNumber);
      controller.setConnection(connection);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(controller.getMessage());
      connection.send(message);
      controller.getConnection().close();
      resultForm.append("Invitation sent to " + phoneNumber);
    } catch (Exception e) {
      resultForm.append("Could not send the invitation: " + e.getMessage());
    }
    // Both outcomes reach this point, so the controller's Done command is offered whether the send
    // worked or not.
    resultForm.addCommand(controller.getDoneCommand());
    resultForm.setCommandListener(controller);
    Display.getDisplay(demo).setCurrent(resultForm);
  }
}
