/*
 * Polls the server until a multiplayer game can start or the wait must end. Each round opens a
 * connection, posts a check request and reads the full reply. In coop mode "1" starts the game and
 * "0" waits 5 seconds. In random-player mode two waiting messages keep the search going and any
 * other reply is applied as server info. Break flags set by the game, the no-servers message or a
 * rejected reply end the loop. An exception restores the main commands and shows the contact list.
 */
package quameNia;

import javax.microedition.lcdui.Display;

final class PlayerCheckThread extends Thread {

  private final SessionForm owner;

  PlayerCheckThread(SessionForm owner) {
    this.owner = owner;
  }

  public final void run() {
    try {
    do {

      // Each round opens a fresh connection.
      owner.runConnect();

      synchronized (this) {

        String response = "", request = "username=" + SessionForm.formEncode(owner.getGame().getName()) + "&password=" + SessionForm.formEncode(owner.getGame().getPassword()) + "&check=1" + "&PPC=" + (owner.getGame().getPlayRandomPlayer() ? "1" : "0") + "&beta=1";
        int ch;

        owner.setOutputStream(owner.getConnection().openDataOutputStream());
        owner.getOutputStream().write(request.getBytes());
        owner.getOutputStream().flush();

        owner.setInputStream(owner.getConnection().openDataInputStream());
        while ((ch = owner.getInputStream().read()) != -1) {
          response += (char) ch;
        }

        if (!owner.getGame().getPlayRandomPlayer()) {
          // "0" means the chosen player is not connected yet.
          if (response.equalsIgnoreCase("0")) {
            // not logged in

            if (owner.getGame().isBreakFromEnterID()) { // breaking from creating a new session / no more waiting
              // Break flags are read only on a "0" reply and cleared when used, so each one ends a
              // single check loop.
              owner.getGame().setBreakFromEnterID(false);
              break;
            }
            if(owner.getGame().isBreakFromCheckCoop()) {
              owner.getGame().setBreakFromCheckCoop(false);
              break;
            }

            owner.showAlert("Selected player not yet connected. Waiting...", 1000);

            // wait five seconds to connect
            try {
              // The pause runs before this round's streams and connection are closed.
              Thread.sleep(5000);
            } catch (InterruptedException e) {}

          } else if (response.equalsIgnoreCase("1")) {

            // can connect

            owner.addSendCommands();

            // Breaking skips the per-round close; the close after the loop handles it.
            owner.getGame().beginMPGame();
            break;

          } else if (response.equalsIgnoreCase(owner.getNoServersMessage())) {
            owner.showAlert(response, 3000);
            break;
          } else { // unrecognized server output
              // Any other reply is shown and the request repeats at once, without the 5-second
              // pause.
              owner.showAlert(response, 3000);
          }
        } else { // random player mode must handle differently

          // In random-player mode the flag is checked before the reply is looked at.
          if(owner.getGame().isBreakFromCheckCoop()) {
              owner.getGame().setBreakFromCheckCoop(false);
              break;
          }
          if(response.equalsIgnoreCase("ppc set")) {
            owner.showAlert("Random player mode active. Waiting for another player", 3000);
          } else if(response.equalsIgnoreCase("no ppc at this moment")) {
            owner.showAlert("No player found yet. Continuing search...", 3000);
          } else { // begin game
            // When the reply cannot be applied, the loop ends after an alert.
            if(owner.applyServerInfo(response)) {
              owner.addSendCommands();
              owner.getGame().beginMPGame();
              break;
            } else {
                if(response.equalsIgnoreCase(owner.getNoServersMessage())) {
                    owner.showAlert(response, 3000);
                    break;
                } else {
                    owner.showAlert("Server error "+response, 3000);
                    break;
                }
            }

          }

          // wait five seconds to connect
          try {
            Thread.sleep(5000);
          } catch (InterruptedException e) {}

        }
      }

      // Reached only when the round did not break.
      owner.getOutputStream().close();
      owner.getInputStream().close();
      owner.getConnection().close();

    } while (true);

    owner.getOutputStream().close();
    owner.getInputStream().close();
    owner.getConnection().close();
    } catch(Exception e) { // connection timeout

      // Closes the connection, reports a timeout, and after 3 seconds swaps ReturnToMainCommand
      // for ExitCommand on the canvas.
      owner.closeConnection();
      owner.getGame().errorMsg("Connection timeout!");

      try {
        Thread.sleep(3000);
      } catch (InterruptedException e1) {}

      owner.removeSendCommands();
      owner.addMainCommands();
      owner.getGame().getSpaceCanvas().removeCommand(owner.getGame().ReturnToMainCommand);
      owner.getGame().getSpaceCanvas().addCommand(owner.getGame().ExitCommand);

      owner.getGame().getPIMList().populateList();
      Display.getDisplay(owner.getGame()).setCurrent(owner.getGame().getPIMList().getContactList());

    }
  }
}
