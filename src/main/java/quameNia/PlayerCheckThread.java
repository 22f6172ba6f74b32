package quameNia;

final class PlayerCheckThread extends Thread {

  private final SessionForm f;

  PlayerCheckThread(SessionForm owner) {
    this.f = owner;
  }

  public final void run() {
    try {
    do {

      SessionForm.runConnect(f);

      synchronized (this) {

        String temp = "", inData = "username=" + SessionForm.formEncode(SessionForm.getGame(f).getName()) + "&password=" + SessionForm.formEncode(SessionForm.getGame(f).getPassword()) + "&check=1" + "&PPC=" + (SessionForm.getGame(f).getPlayRandomPlayer() ? "1" : "0") + "&beta=1";
        int ch;

        SessionForm.setOutputStream(f, SessionForm.getConnection(f).openDataOutputStream());
        SessionForm.getOutputStream(f).write(inData.getBytes());
        SessionForm.getOutputStream(f).flush();

        SessionForm.setInputStream(f, SessionForm.getConnection(f).openDataInputStream());
        while ((ch = SessionForm.getInputStream(f).read()) != -1) {
          temp += (char) ch;
        }

        if (!SessionForm.getGame(f).getPlayRandomPlayer()) {
          if (temp.equalsIgnoreCase("0")) {
            // not logged in

            if (SessionForm.getGame(f).isBreakFromEnterID()) { // breaking from creating a new session / no more waiting
              SessionForm.getGame(f).setBreakFromEnterID(false);
              break;
            }
            if(SessionForm.getGame(f).isBreakFromCheckCoop()) {
              SessionForm.getGame(f).setBreakFromCheckCoop(false);
              break;
            }

            f.showAlert("Selected player not yet connected. Waiting...", 1000);

            // wait five seconds to connect
            try {
              Thread.sleep(5000);
            } catch (InterruptedException e) {}

          } else if (temp.equalsIgnoreCase("1")) {

            // can connect

            f.addSendCommands();

            SessionForm.getGame(f).beginMPGame();
            break;

          } else if (temp.equalsIgnoreCase(SessionForm.getNoServersMessage(f))) {
            f.showAlert(temp, 3000);
            break;
          } else { // unrecognized server output
              f.showAlert(temp, 3000);
          }
        } else { // random player mode must handle differently

          if(SessionForm.getGame(f).isBreakFromCheckCoop()) {
              SessionForm.getGame(f).setBreakFromCheckCoop(false);
              break;
          }
          if(temp.equalsIgnoreCase("ppc set")) {
            f.showAlert("Random player mode active. Waiting for another player", 3000);
          } else if(temp.equalsIgnoreCase("no ppc at this moment")) {
            f.showAlert("No player found yet. Continuing search...", 3000);
          } else { // begin game
            if(SessionForm.applyServerInfo(f, temp)) {
              f.addSendCommands();
              SessionForm.getGame(f).beginMPGame();
              break;
            } else {
                if(temp.equalsIgnoreCase(SessionForm.getNoServersMessage(f))) {
                    f.showAlert(temp, 3000);
                    break;
                } else {
                    f.showAlert("Server error "+temp, 3000);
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

      SessionForm.getOutputStream(f).close();
      SessionForm.getInputStream(f).close();
      SessionForm.getConnection(f).close();

    } while (true);

    SessionForm.getOutputStream(f).close();
    SessionForm.getInputStream(f).close();
    SessionForm.getConnection(f).close();
    } catch(Exception e) { // connection timeout

      f.closeConnection();
      SessionForm.getGame(f).errorMsg("Connection timeout!");

      try {
        Thread.sleep(3000);
      } catch (InterruptedException e1) {}

      f.removeSendCommands();
      f.addMainCommands();
      SessionForm.getGame(f).getSpaceCanvas().removeCommand(SessionForm.getGame(f).ReturnToMainCommand);
      SessionForm.getGame(f).getSpaceCanvas().addCommand(SessionForm.getGame(f).ExitCommand);

      SessionForm.getGame(f).getPIMList().populateList();
      javax.microedition.lcdui.Display.getDisplay(SessionForm.getGame(f)).setCurrent(SessionForm.getGame(f).getPIMList().getContactList());

    }
  }
}
