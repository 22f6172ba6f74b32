package quameNia;

import java.io.IOException;

final class LoginThread extends Thread {

  private final SessionForm f;

  LoginThread(SessionForm owner) {
    this.f = owner;
  }

  public final void run() {
    try {
      if (!SessionForm.getGame(f).getPlayRandomPlayer()) {
        synchronized (this) {
          while (!SessionForm.getSession(f).isReady()) {
            try { // wait a while for the request to finish
              Thread.sleep(50L);
            } catch (java.lang.InterruptedException e) {}
          }
        }
      }

      f.startLogin();
      SessionForm.getGame(f).waitForResetDB();
      SessionForm.runConnect(f);

      String temp = "";
      String serverInfo = "";

      synchronized (this) {
          String inData = "username=" + SessionForm.formEncode(SessionForm.getGame(f).getName()) + "&password=" + SessionForm.formEncode(SessionForm.getGame(f).getPassword()) + "&coop=" + SessionForm.formEncode(SessionForm.getGame(f).getSelectedUserID()) + "&PPC=" + (SessionForm.getGame(f).getPlayRandomPlayer() ? "1" : "0") + "&beta=1";
          int ch;

          SessionForm.getGame(f).setOpenConnectionComplete(false);
          SessionForm.setOutputStream(f, SessionForm.getConnection(f).openDataOutputStream());
          SessionForm.getOutputStream(f).write(inData.getBytes());
          SessionForm.getOutputStream(f).flush();

          SessionForm.setInputStream(f, SessionForm.getConnection(f).openDataInputStream());
          while ((ch = SessionForm.getInputStream(f).read()) != -1) {
              temp += (char) ch;
          }
          serverInfo = temp;

          if (temp.equalsIgnoreCase("Internal fatal error. Try again later!")) {
              f.showAlert("Internal fatal error. Try again later!", 3000);
          } else if (temp.equalsIgnoreCase("User already in game! Please select another user.")) {
              f.showAlert("User already in game! Please select another user.", 3000);
          } else if (temp.equalsIgnoreCase("Should not get in PPC")) {
              f.showAlert("Should not get in PPC", 3000);
          } else if (temp.equalsIgnoreCase("Incorrect password!")) {
              f.showAlert("Incorrect password!", 3000);
          } else if (temp.equalsIgnoreCase("error : Could not retrieve your account! Try creating a new one")) {
              f.showAlert("error : Could not retrieve your account! Try creating a new one", 3000);
          } else if (temp.equalsIgnoreCase("The selected Coop does not exist!")) {
              f.showAlert("The selected Coop does not exist!", 3000);
          } else if (temp.equalsIgnoreCase("error : Could not create session!")) {
              f.showAlert("error : Could not create session!", 3000);
          } else if (temp.equalsIgnoreCase(SessionForm.getNoServersMessage(f))) {
              f.showAlert(SessionForm.getNoServersMessage(f), 3000);
          }

          SessionForm.getOutputStream(f).close();
          SessionForm.getInputStream(f).close();
          SessionForm.getConnection(f).close();
      }

      if (SessionForm.getGame(f).getPlayRandomPlayer() && serverInfo.equalsIgnoreCase("no PPC")) {

          f.showAlert("No other waiting player at this time. Retry later", 3000);
          synchronized (this) {
            try {
              Thread.sleep(3000);
            } catch (java.lang.InterruptedException e) {}
          }

          javax.microedition.lcdui.Display.getDisplay(SessionForm.getGame(f)).setCurrent(SessionForm.getGame(f).getSpaceCanvas());

        } else if (!SessionForm.applyServerInfo(f, serverInfo)) {

          javax.microedition.lcdui.Form formError;
          (formError = new javax.microedition.lcdui.Form("Result read is:")).append(serverInfo);
          formError.addCommand(SessionForm.getGame(f).ErrorCommand);
          formError.setCommandListener(SessionForm.getGame(f));
          javax.microedition.lcdui.Display.getDisplay(SessionForm.getGame(f)).setCurrent(formError);

        } else {

          f.showReturnToMainCommands();
          javax.microedition.lcdui.Display.getDisplay(SessionForm.getGame(f)).setCurrent(SessionForm.getGame(f).getSpaceCanvas());
          f.startSessionCheck();
        }

    } catch (Exception e) {
      f.closeConnection();

      SessionForm.getGame(f).errorMsg("Connection timeout!");

      try {
        Thread.sleep(3000);
      } catch (InterruptedException e1) {}

      SessionForm.getGame(f).getPIMList().populateList();
      javax.microedition.lcdui.Display.getDisplay(SessionForm.getGame(f)).setCurrent(SessionForm.getGame(f).getPIMList().getContactList());
    }
  }
}
