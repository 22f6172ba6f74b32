/*
 * Runs the login exchange off the UI thread. It waits for the session to be ready (unless
 * random-player mode is on), runs the reset step, then posts the credentials, chosen coop and mode
 * flag, and reads the whole reply. The reply decides the screen shown next: a retry notice, an
 * error form with the raw text, or the space canvas with session checks started. Any exception
 * sends the player back to the contact list.
 */
package quameNia;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

final class LoginThread extends Thread {

  private final SessionForm owner;

  LoginThread(SessionForm owner) {
    this.owner = owner;
  }

  public final void run() {
    try {
      if (!owner.getGame().getPlayRandomPlayer()) {
        synchronized (this) {
          // Polls every 50 ms with no timeout; the loop ends only once isReady() turns true.
          while (!owner.getSession().isReady()) {
            try { // wait a while for the request to finish
              Thread.sleep(50L);
            } catch (InterruptedException e) {}
          }
        }
      }

      // The reset step is started and awaited before runConnect opens the connection this request
      // uses.
      owner.startResetDB();
      owner.getGame().waitForResetDB();
      owner.runConnect();

      String response = "";
      String serverInfo = "";

      synchronized (this) {
          // Every field goes through formEncode; PPC is 1 in random-player mode and 0 otherwise.
          String request = "username=" + SessionForm.formEncode(owner.getGame().getName()) + "&password=" + SessionForm.formEncode(owner.getGame().getPassword()) + "&coop=" + SessionForm.formEncode(owner.getGame().getSelectedUserID()) + "&PPC=" + (owner.getGame().getPlayRandomPlayer() ? "1" : "0") + "&beta=1";
          int ch;

          owner.getGame().setOpenConnectionComplete(false);
          owner.setOutputStream(owner.getConnection().openDataOutputStream());
          owner.getOutputStream().write(request.getBytes());
          owner.getOutputStream().flush();

          owner.setInputStream(owner.getConnection().openDataInputStream());
          // Each byte becomes one char and reading stops only at end of stream.
          while ((ch = owner.getInputStream().read()) != -1) {
              response += (char) ch;
          }
          serverInfo = response;

          // Known error replies, matched ignoring case, only raise a 3-second alert; the same
          // reply still goes through the checks after the streams close.
          if (response.equalsIgnoreCase("Internal fatal error. Try again later!")) {
              owner.showAlert("Internal fatal error. Try again later!", 3000);
          } else if (response.equalsIgnoreCase("User already in game! Please select another user.")) {
              owner.showAlert("User already in game! Please select another user.", 3000);
          } else if (response.equalsIgnoreCase("Should not get in PPC")) {
              owner.showAlert("Should not get in PPC", 3000);
          } else if (response.equalsIgnoreCase("Incorrect password!")) {
              owner.showAlert("Incorrect password!", 3000);
          } else if (response.equalsIgnoreCase("error : Could not retrieve your account! Try creating a new one")) {
              owner.showAlert("error : Could not retrieve your account! Try creating a new one", 3000);
          } else if (response.equalsIgnoreCase("The selected Coop does not exist!")) {
              owner.showAlert("The selected Coop does not exist!", 3000);
          } else if (response.equalsIgnoreCase("error : Could not create session!")) {
              owner.showAlert("error : Could not create session!", 3000);
          } else if (response.equalsIgnoreCase(owner.getNoServersMessage())) {
              owner.showAlert(owner.getNoServersMessage(), 3000);
          }

          // A close that throws lands in the catch below, which treats it as a timeout.
          owner.getOutputStream().close();
          owner.getInputStream().close();
          owner.getConnection().close();
      }

      // "no PPC" counts only in random-player mode; the thread pauses 3 seconds before showing the
      // space canvas.
      if (owner.getGame().getPlayRandomPlayer() && serverInfo.equalsIgnoreCase("no PPC")) {

          owner.showAlert("No other waiting player at this time. Retry later", 3000);
          synchronized (this) {
            try {
              Thread.sleep(3000);
            } catch (InterruptedException e) {}
          }

          Display.getDisplay(owner.getGame()).setCurrent(owner.getGame().getSpaceCanvas());

        } else if (!owner.applyServerInfo(serverInfo)) {

          // applyServerInfo rejected the reply, so the raw text is shown with ErrorCommand,
          // handled by the game.
          Form formError = new Form("Result read is:");
          formError.append(serverInfo);
          formError.addCommand(owner.getGame().ErrorCommand);
          formError.setCommandListener(owner.getGame());
          Display.getDisplay(owner.getGame()).setCurrent(formError);

        } else {

          owner.showReturnToMainCommands();
          Display.getDisplay(owner.getGame()).setCurrent(owner.getGame().getSpaceCanvas());
          owner.startSessionCheck();
        }

    } catch (Exception e) {
      // Any exception in the whole flow ends here: the connection is closed, the message shown,
      // and after 3 seconds the contact list is rebuilt and displayed.
      owner.closeConnection();

      owner.getGame().errorMsg("Connection timeout!");

      try {
        Thread.sleep(3000);
      } catch (InterruptedException e1) {}

      owner.getGame().getPIMList().populateList();
      Display.getDisplay(owner.getGame()).setCurrent(owner.getGame().getPIMList().getContactList());
    }
  }
}
