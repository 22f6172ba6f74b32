package quameNia;

final class ResetDBThread extends Thread {

  private final SessionForm f;

  ResetDBThread(SessionForm owner) {
    this.f = owner;
  }

  public final void run() {
    try {
      SessionForm.runConnect(f);

      synchronized (this) {

        String temp = "", inData = "username=" + SessionForm.formEncode(SessionForm.getGame(f).getName()) + "&password=" + SessionForm.formEncode(SessionForm.getGame(f).getPassword()) + "&reset=1&beta=1";
        int ch;

        SessionForm.setOutputStream(f, SessionForm.getConnection(f).openDataOutputStream());
        SessionForm.getOutputStream(f).write(inData.getBytes());
        SessionForm.getOutputStream(f).flush();

        SessionForm.setInputStream(f, SessionForm.getConnection(f).openDataInputStream());
        while ((ch = SessionForm.getInputStream(f).read()) != -1) {
          temp += (char) ch;
        }

        SessionForm.getOutputStream(f).close();
        SessionForm.getInputStream(f).close();
        SessionForm.getConnection(f).close();

        SessionForm.markReady(f, true);
      }
    } catch (Exception e) { // some reason - data cannot be found or transmitted
        f.closeConnection();
        SessionForm.markReady(f, true);
    }
  }
}
